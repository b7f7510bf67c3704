package com.ea.android.eadroid.plugin.gcf.util;

import unnamed.NamedPayload;

/**
 * Holds a named byte payload; only the name has a setter here, so data stays null unless set
 * elsewhere.
 */
public final class SmsPayload implements NamedPayload {
	private byte[] data;
	private String name;

	@Override
	public final void setName(String s) {
		name = s;
	}

	@Override
	public final byte[] getData() {
		return data;
	}

	@Override
	public final String getName() {
		return name;
	}
}
