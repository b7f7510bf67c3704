/*
 * Builds and shows an alert dialog with the given title and view when run, and is meant to be
 * posted to the host's handler. It stores the dialog in slot 0 of the shared array so that a later
 * task holding the same array can reach it.
 */
package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;
import android.view.View;

import unnamed.SystemServices;

final class DialogShowTask implements Runnable {
    private AlertDialog[] dialogs;
    private SystemServices host;
    private String title;
    private View view;

    DialogShowTask(AlertDialog[] dialogs, SystemServices host, String title, View view) {
        this.dialogs = dialogs;
        this.host = host;
        this.title = title;
        this.view = view;
    }

    @Override
    public final void run() {
        dialogs[0] = new AlertDialog.Builder(host.getActivity()).create();
        dialogs[0].setTitle(title);
        dialogs[0].setView(view);
        dialogs[0].show();
    }
}
