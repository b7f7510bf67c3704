package com.ea.android.eadroid.core;

import android.content.DialogInterface;

/**
 * "Yes" in the exit dialog: destroys the MIDlet and closes the host.
 */
final class ExitConfirmListener implements DialogInterface.OnClickListener {
    private final EaActivity activity;

    ExitConfirmListener(EaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.exitDialogShowing = false;
        // The MIDlet is destroyed before the host exits, so it gets its destroy call while the
        // host still runs.
        activity.appManager.destroyMidlet();
        activity.appManager.exitHost();
    }
}
