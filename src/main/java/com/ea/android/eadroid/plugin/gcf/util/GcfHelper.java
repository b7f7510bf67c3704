package com.ea.android.eadroid.plugin.gcf.util;

import android.telephony.gsm.SmsMessage;

/**
 * Receives a short message that arrived on the device.
 */
public interface GcfHelper {
    /**
     * Called once for each short message in a received broadcast.
     */
    void onMessageReceived(SmsMessage message);
}
