package com.ea.android.eadroid.plugin.gcf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import java.io.InterruptedIOException;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.plugin.gcf.util.GcfHelper;
import com.ea.android.eadroid.plugin.gcf.util.SmsInfo;
import com.ea.android.eadroid.plugin.gcf.util.SmsPayload;

import unnamed.NamedPayload;
import com.ea.android.eadroid.plugin.gcf.util.Entity;
import unnamed.PacketChannel;
import unnamed.Named;

public class AndroidMessageConnection extends BroadcastReceiver implements GcfHelper, PacketChannel {

    // 0 = pending, 1 = sent, 2 = failed
    private int sendStatus = 0;
    // 0 = pending, 1 = confirmed, 2 = cancelled
    public static int dialogResult = 0;
    /**
     * While false, sendPacket skips the dialog and sends at once; it is only read in this class.
     */
    private static boolean confirmRequired = false;
    /**
     * Broadcast the platform fires for each sent part, with the SMS_SENT action that onReceive
     * matches.
     */
    private PendingIntent sentIntent;
    private SmsMessage message;
    private String address;

    /**
     * Registers this instance as AppManager's GCF helper and keeps uri as the default address for
     * packets built by getPacket.
     */
    public AndroidMessageConnection(String uri) {
        AppManager.getInstance().setGcfHelper(this);
        address = uri;
    }

    /**
     * Sends text s1 to address s, split by divideMessage into parts that each fit one SMS. Every
     * part reports to the same intent, so sendPacket stops waiting at the first report that
     * arrives.
     */
    private static void sendSms(String s, String s1, PendingIntent pendingintent) {
        SmsManager smsmanager = SmsManager.getDefault();
        for (String s2 : smsmanager.divideMessage(s1)) {
            smsmanager.sendTextMessage(s, null, s2, pendingintent, null);
            Log.d("WMA", "Send " + s2 + " to " + s);
        }
    }

    @Override
    public final Entity getPacket(String mesageType) {
        Entity entity = null;

        // Only "text" and "binary" are accepted; any other type throws IllegalArgumentException,
        // and a null type throws NullPointerException from equals.
        if (mesageType.equals("text")) {
            entity = new SmsInfo();
        } else if (mesageType.equals("binary")) {
            entity = new SmsPayload();
        } else {
            throw new IllegalArgumentException(mesageType);
        }

        // A null connection address leaves the entity's own address unchanged.
        if (address != null) {
            entity.setAddress(address);
        }

        return entity;
    }

    @Override
    public final void close() {
    }

    @Override
    public final void onMessageReceived(SmsMessage message) {
        this.message = message;
    }

    @Override
    public final void sendPacket(Entity packet) throws InterruptedIOException {
        if (confirmRequired) {
            // The dialog runs on the UI thread while this thread waits on its own monitor. The
            // listeners set dialogResult and notify, and the 200 ms timeout re-checks the flag
            // even if a notify arrives before the wait starts.
            synchronized (this) {
                AppManager.getInstance().getHost().getHandler().post(new SmsDialogTask(this));

                while (dialogResult == 0) {
                    try {
                        wait(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A cancel, stored as 2, aborts the send with an InterruptedIOException before
                // anything is sent.
                if (dialogResult != 1) {
                    throw new InterruptedIOException();
                }
            }
        }

        
        Activity activity = AppManager.getInstance().getHost().getActivity();
        // Reset before sending so that a status left by an earlier send cannot end the wait below.
        sendStatus = 0;

        sentIntent = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_SENT"), 0);
        // onReceive only receives SMS_SENT after this registration, so it must come before the
        // send.
        activity.registerReceiver(this, new IntentFilter("SMS_SENT"));

        if ((packet != null) && (packet.getAddress().startsWith("sms://"))) {
            packet.setAddress(packet.getAddress().substring(6));
        } else {
            Log.w("WMA", "Send invalid sms " + packet.getAddress() + " .");
        }

        if (packet instanceof SmsInfo) {
            Named info = (Named) packet;
            sendSms(info.getAddress(), info.getName(), sentIntent);
        } else if (packet instanceof SmsPayload) {
            NamedPayload payload = (NamedPayload) packet;
            // the port follows the last part of the address after ':'
            String uri = payload.getAddress();
            // Example: "5550100:5000" gives PID 5000 and destination "5550100"; without a colon
            // the port stays 0. Short.parseShort throws NumberFormatException for a port that is
            // not numeric or is above 32767.
            int pos = uri.indexOf(":");
            short PID = 0;
            if (pos != -1) {
                PID = Short.parseShort(uri.substring(pos + 1));
                // The address without the ":port" suffix is passed as the destination.
                uri = uri.substring(0, pos);
            }

            byte[] data = payload.getData();

            PendingIntent pendingintent = sentIntent;
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendDataMessage(uri, null, PID, data, pendingintent, null);
            Log.d("WMA", "Send " + data + " to " + uri);
        }
        
        // Polls every 200 ms until onReceive sets the status, for at most 30 s; no result is a failure.
        synchronized (this) {
            for (int waited = 0; sendStatus == 0 && waited < 30000; waited += 200) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both a failure report (2) and the 30 s timeout with the status still 0 end up here.
        if (sendStatus != 1) {
            throw new InterruptedIOException();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored and leaves sendStatus as it was.
        if (intent.getAction().equals("SMS_SENT")) {
            if (getResultCode() == Activity.RESULT_OK) {
                sendStatus = 1;
                Log.d("WMA", "Send success.");
            } else {
                sendStatus = 2;
                Log.d("WMA", "Send fail code " + getResultCode());
            }
        }
    }
}
