/*
 * A Runnable that sendPacket posts to the host's handler. Its run method shows an alert asking the
 * user to confirm an SMS. Both buttons get listeners that reach this task's connection and notify
 * its monitor.
 */
package com.ea.android.eadroid.plugin.gcf;

import android.app.Activity;
import android.app.AlertDialog;

import com.ea.product.tyol240.R;

final class SmsDialogTask implements Runnable {

    final AndroidMessageConnection connection;

    SmsDialogTask(AndroidMessageConnection androidmessageconnection) {
        connection = androidmessageconnection;
    }

    @Override
    public final void run() {
        Activity activity = com.ea.android.eadroid.core.AppManager.getInstance().getHost().getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert);
        builder.setMessage(R.string.smsnotify);
        builder.setPositiveButton(R.string.confirm, new ConfirmClickListener(this));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
        // Without this, the back key could close the dialog with dialogResult still 0, and
        // sendPacket would keep waiting.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
