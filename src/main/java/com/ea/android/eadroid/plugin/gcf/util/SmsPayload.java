package com.ea.android.eadroid.plugin.gcf.util;

import unnamed.NamedPayload;

/**
 * A binary message; only the address has a setter here, so data stays null unless set
 * elsewhere.
 */
public final class SmsPayload implements NamedPayload {
	private byte[] data;
	private String name;

	@Override
	public final void setAddress(String s) {
		name = s;
	}

	@Override
	public final byte[] getData() {
		return data;
	}

	@Override
	public final String getAddress() {
		return name;
	}
}
