/*
 * Shows a dialog with the update message whenever run; the confirm button hands this object itself
 * to DownloadConfirmListener, and cancel only closes the dialog.
 */
package com.ea.android.eadroid.core;

import android.app.AlertDialog;

import com.ea.product.tyol240.R;

import java.util.HashMap;

/**
 * Offers a found update; confirming starts the download of the new package.
 */
final class UpdateDialog implements Runnable {
    final UpdateChecker checker;
    final EaActivity activity;
    final String message;
    final HashMap params;

    UpdateDialog(UpdateChecker checker, EaActivity activity, String message, HashMap params) {
        this.checker = checker;
        this.activity = activity;
        this.message = message;
        this.params = params;
    }

    /**
     * The dialog is built with the activity as its context, so this must run on the activity's UI
     * thread.
     */
    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm, new DownloadConfirmListener(this));
        // A null listener still closes the dialog on cancel.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
