/*
 * Builds the shared graphics engine by reflection. loadDevice picks a class under the
 * plugin.device package by deviceName, which is MIDPDevice when nothing is set. It stores the
 * result in the static deviceInstance, reads the raw resource named device as Java properties and
 * passes them to configure. Other classes read deviceInstance afterwards, so loadDevice must run
 * before them.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.util.Properties;

import unnamed.GraphicsEngine;
import unnamed.ResIds;

/**
 * 
 * Loads and configures a graphics engine according to the device properties.
 * 
 */
public final class DeviceManager {

    public final static GraphicsEngine loadDevice(Activity activity) {
        if (deviceName == null) {
            deviceName = "MIDPDevice";
        }

        try {
            deviceInstance = (GraphicsEngine) Class.forName(
                    "com.ea.android.eadroid.plugin.device." + deviceName).newInstance();
        } catch (IllegalAccessException e) {
            Log.w(DeviceManager.class.getSimpleName(), e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            Log.w(DeviceManager.class.getSimpleName(), e.toString());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Log.w(DeviceManager.class.getSimpleName(), e.toString());
            e.printStackTrace();
        }

        // Reads the options of this device.
        Properties attributes = new Properties();
        try {
            // A read error is logged, and the engine is still configured with whatever properties
            // were loaded.
            attributes.load(activity.getResources().openRawResource(
                    ResIds.getRawId("device")));
        } catch (IOException e) {
            Log.w(DeviceManager.class.getSimpleName(), e.toString());
            e.printStackTrace();
        }

        // If one of the three reflection errors was caught, deviceInstance keeps its earlier
        // value, which is null on the first call.
        deviceInstance.configure(attributes);

        return deviceInstance;
    }

    public static GraphicsEngine deviceInstance;

    private static String deviceName;
}
