package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;

/**
 * Closes an alert's dialog when its time is up; the holder slot is filled by DialogShowTask.
 */
final class DialogDismissTask implements Runnable {
    private final AlertDialog[] dialogs;

    DialogDismissTask(AlertDialog[] dialogs) {
        this.dialogs = dialogs;
    }

    @Override
    public void run() {
        // The slot stays null until DialogShowTask fills it; if the dialog was never shown,
        // nothing is dismissed.
        if (dialogs[0] != null) {
            dialogs[0].dismiss();
        }
    }
}
