package com.ea.android.eadroid.plugin.gcf.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.gsm.SmsMessage;

import com.ea.android.eadroid.core.AppManager;

/**
 * Hands the short messages of a received SMS broadcast to the host's message listener. The manifest
 * registers no receiver for it, so it is not started.
 */
public class SmsReceiverService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void processIntent(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        GcfHelper listener = AppManager.getInstance().getGcfHelper();
        if (pdus != null && listener != null) {
            for (int i = 0; i < pdus.length; i++) {
                listener.onMessageReceived(SmsMessage.createFromPdu((byte[]) pdus[i]));
            }
        }
    }

    static void finishRequest(SmsReceiverService service, int requestId) {
        service.stopSelf(requestId);
    }
}
