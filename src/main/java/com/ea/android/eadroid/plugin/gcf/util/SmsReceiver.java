package com.ea.android.eadroid.plugin.gcf.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the SMS_RECEIVED broadcast (declared in the manifest) and hands it to
 * SmsReceiverService, which passes the messages on to the open message connection.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A copy of the broadcast, keeping its pdus extra, is sent on to the service so the
        // receiver returns at once.
        context.startService(new Intent(intent).setClass(context, SmsReceiverService.class));
    }
}
