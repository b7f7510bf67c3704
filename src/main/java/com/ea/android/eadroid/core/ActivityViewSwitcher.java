/*
 * Replaces the activity's visible view with the given one. It hides the soft keyboard for every
 * tracked EditText, puts the view inside the activity's blackOverlay container, records it as
 * contentView, and sets the overlay as window content again.
 */
package com.ea.android.eadroid.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * ActivityViewSwitcher represents an object which help to switch view.
 */
final class ActivityViewSwitcher implements Runnable {

    private EaActivity activity;
    private View view;

    ActivityViewSwitcher(EaActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (EditText editText: this.activity.editTexts) {
        	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // Clearing first leaves the new view as the overlay's only child. It also detaches the
        // view if it was already there, because addView rejects a view that still has a parent.
        this.activity.blackOverlay.removeAllViews();
        this.activity.blackOverlay.addView(this.view);
        this.activity.contentView = this.view;
        DisplayRefresher.refresh();
        this.activity.getWindow().setContentView(this.activity.blackOverlay);
        DisplayRefresher.refresh();
        // Focus goes to the new view so that key input reaches it.
        this.view.requestFocus();
	}
}
