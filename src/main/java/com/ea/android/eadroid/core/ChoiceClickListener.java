/*
 * Handles a pick in a MIDlet choice dialog. The clicked index selects a name in midletArray, and
 * that name's entry in the manager's midlets map becomes mainClassName, which is loaded at once
 * only when auto-start is on.
 */
package com.ea.android.eadroid.core;

import android.content.DialogInterface;

final class ChoiceClickListener implements DialogInterface.OnClickListener{
    private AppManager me;
    private String[] midletArray;
     
    ChoiceClickListener(AppManager manager, String[] array) {
        this.me = manager;
        this.midletArray = array;
    }
     
    @Override
    public final void onClick(DialogInterface di, int which) {
        this.me.mainClassName = (String) this.me.midlets.get(this.midletArray[which]);
 
        if(this.me.isAutoStart()) {
            this.me.loadMidlet(this.me.mainClassName);
        }
    }
}
