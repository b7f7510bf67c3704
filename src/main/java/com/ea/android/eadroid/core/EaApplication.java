/*
 * Binds to EaService when the application process starts and unbinds on terminate;
 * BIND_AUTO_CREATE creates the service for the binding. Creating that service also creates the
 * AppManager singleton.
 */
package com.ea.android.eadroid.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

public class EaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("EaApplication", "onCreate.");

        bindService(new Intent(this, EaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("EaApplication", "onTerminate.");

        unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new EaServiceConnection(this);

}
