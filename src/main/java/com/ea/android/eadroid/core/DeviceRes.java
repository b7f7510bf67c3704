/*
 * Holds one fixed integer resource identifier named device.
 */
package com.ea.android.eadroid.core;

public final class DeviceRes {
    public static final int device = 0x7f040000;
}
