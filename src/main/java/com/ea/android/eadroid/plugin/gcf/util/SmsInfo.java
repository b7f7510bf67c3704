package com.ea.android.eadroid.plugin.gcf.util;

import unnamed.Named;

/**
 * A text message: getName and setName carry the message text, getAddress and setAddress the address.
 */
public final class SmsInfo implements Named {
	private String sender;
	private String body;

	@Override
	public final String getName() {
		return sender;
	}

	@Override
	public final void setAddress(String s) {
		body = s;
	}

	@Override
	public final void setName(String s) {
		sender = s;
	}

	@Override
	public final String getAddress() {
		return body;
	}
}
