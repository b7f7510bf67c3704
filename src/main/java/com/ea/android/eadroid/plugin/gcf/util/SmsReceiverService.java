package com.ea.android.eadroid.plugin.gcf.util;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.gsm.SmsMessage;

import com.ea.android.eadroid.core.AppManager;

/**
 * Hands the short messages of a received SMS broadcast to the host's message listener. SmsReceiver
 * starts it with each SMS_RECEIVED broadcast; every start is one request that its SmsHandler runs
 * on the service's own thread and then finishes.
 */
public class SmsReceiverService extends Service {
    private HandlerThread thread;
    private SmsHandler handler;

    @Override
    public void onCreate() {
        // Messages are handled on this thread, not on the main thread.
        thread = new HandlerThread("SMSRecv");
        thread.start();
        handler = new SmsHandler(this, thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = handler.obtainMessage();
        // The start id goes with the message so that finishRequest stops the service for this
        // request only.
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        // If the process is killed, the service is not restarted unless some starts are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the looper thread; messages still in its queue are dropped.
        thread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void processIntent(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        GcfHelper listener = AppManager.getInstance().getGcfHelper();
        // With no pdus or no listener, the messages are dropped.
        if (pdus != null && listener != null) {
            for (int i = 0; i < pdus.length; i++) {
                listener.onMessageReceived(SmsMessage.createFromPdu((byte[]) pdus[i]));
            }
        }
    }

    static void finishRequest(SmsReceiverService service, int requestId) {
        // stopSelf(int) stops the service only when this is the latest start id, so a newer
        // request keeps it running.
        service.stopSelf(requestId);
    }
}
