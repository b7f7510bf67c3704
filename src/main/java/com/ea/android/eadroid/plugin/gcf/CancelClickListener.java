/*
 * Handles the dialog's negative button: it stores cancellation (2) in the shared dialogResult,
 * wakes the thread waiting in sendPacket, and dismisses the dialog.
 */
package com.ea.android.eadroid.plugin.gcf;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    private SmsDialogTask task;

    CancelClickListener(SmsDialogTask smsdialogtask) {
        task = smsdialogtask;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        synchronized (task.connection) {
            AndroidMessageConnection.dialogResult = 2;
            task.connection.notify();
        }
        dialoginterface.dismiss();
    }
}
