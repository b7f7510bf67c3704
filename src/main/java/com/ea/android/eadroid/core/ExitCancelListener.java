package com.ea.android.eadroid.core;

import android.content.DialogInterface;

/**
 * "No" in the exit dialog: the MIDlet, paused while the dialog showed, goes on.
 */
final class ExitCancelListener implements DialogInterface.OnClickListener {
    private final EaActivity activity;

    ExitCancelListener(EaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is gone, so the flag is cleared before the MIDlet resumes.
        activity.exitDialogShowing = false;
        activity.appManager.resumeMidlet();
    }
}
