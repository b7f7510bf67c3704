/*
 * Handles the dialog's positive button by storing 1 in dialogResult and notifying the waiting
 * sending thread under the connection's monitor, so sendPacket can proceed.
 */
package com.ea.android.eadroid.plugin.gcf;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

    private SmsDialogTask task;

    ConfirmClickListener(SmsDialogTask smsdialogtask) {
        task = smsdialogtask;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Other button codes leave dialogResult unchanged.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            synchronized (task.connection) {
                AndroidMessageConnection.dialogResult = 1;
                task.connection.notify();
            }
        }
    }

}
