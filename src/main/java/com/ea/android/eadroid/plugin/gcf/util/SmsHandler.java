/*
 * Runs queued service requests on the given looper's thread. Each message carries a request id in
 * arg1 and an Intent in obj. Received-SMS intents are passed to SmsReceiverService.processIntent,
 * and finishRequest is then called for the id whatever the action was.
 */
package com.ea.android.eadroid.plugin.gcf.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.util.Log;

final class SmsHandler extends Handler {
	private SmsReceiverService service;

	public SmsHandler(final SmsReceiverService service, final Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(final Message msg) {
		Log.v("SMSRecv", "SMSReceiverService: handleMessage()");
		final int serviceId = msg.arg1;
		final Intent intent = (Intent) msg.obj;

		final String action = intent.getAction();
		intent.getType();

		if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
			SmsReceiverService.processIntent(intent);
		}
		SmsReceiverService.finishRequest(service, serviceId);
	}
}
