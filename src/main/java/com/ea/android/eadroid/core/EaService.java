/*
 * A bound service that gives every client the same EaBinder and creates the AppManager singleton
 * in onCreate, so the singleton exists once the service is up.
 */
package com.ea.android.eadroid.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class EaService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("EaService", "OnBind: " + intent);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppManager.getInstance();
        Log.d("EaService", "OnCreate");
    }

    private final IBinder binder = new EaBinder(this);
}
