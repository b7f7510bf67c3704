/*
 * Lets the given EaActivity's exit dialog be shown through the ExitAction interface when executed.
 */
package com.ea.android.eadroid.core;

import unnamed.ExitAction;

final class ActivityCallback implements ExitAction {

	private EaActivity me;
	
	ActivityCallback(EaActivity activity) {
		this.me = activity;
	}
	
	@Override
	public final void execute() {		
		this.me.showExitDialog();
	}

}
