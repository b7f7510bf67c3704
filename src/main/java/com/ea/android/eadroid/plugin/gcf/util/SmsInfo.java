package com.ea.android.eadroid.plugin.gcf.util;

import unnamed.Named;

/**
 * A received message: getName and setName carry the sender, getBody and setBody the message text.
 */
public final class SmsInfo implements Named {
	private String sender;
	private String body;

	@Override
	public final String getName() {
		return sender;
	}

	@Override
	public final void setBody(String s) {
		body = s;
	}

	@Override
	public final void setName(String s) {
		sender = s;
	}

	@Override
	public final String getBody() {
		return body;
	}
}
