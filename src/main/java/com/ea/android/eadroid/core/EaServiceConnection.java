/*
 * Callbacks for the application's EaService binding. Both callbacks only write a debug log under
 * the EaApplication tag, and the binder passed in is not stored anywhere.
 */
package com.ea.android.eadroid.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class EaServiceConnection implements ServiceConnection {
	private EaApplication me;
	
	EaServiceConnection(EaApplication application) {
		this.me = application;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		Log.d("EaApplication", "EaService is connected." );
    }

	@Override
	public final void onServiceDisconnected(ComponentName className) {		
		Log.d("EaApplication", "EaService is disconnected." );
	}
}
