/*
 * Runs without end once KeyListener starts it, sharing that listener's pendingKeyCode and
 * lastUpTime and the keyDown table. Because it polls every 40 ms, a key lifted at uptime 1000 is
 * released at the first check at or after 1120, so 120 to 160 ms later; clearing pendingKeyCode
 * afterwards stops a second release.
 */
package com.ea.android.eadroid.plugin.vd;

import android.os.SystemClock;
import android.util.Log;

import com.ea.android.eadroid.core.DeviceManager;

/**
 * Polls the key listener and releases the pending key once 120 ms
 * have passed since its up event.
 */
final class KeyReleaseThread extends Thread {
	private KeyListener keyHandler;

    KeyReleaseThread(final KeyListener listener) {
    	keyHandler = listener;
    }

    @Override
    public final void run() {
        while (true) {
            if (DefaultVirtualDevice.keyDown[Math.abs(keyHandler.pendingKeyCode)]
                    && keyHandler.pendingKeyCode != 0
                    && SystemClock.uptimeMillis() - keyHandler.lastUpTime >= 120) {
            	DeviceManager.deviceInstance.releaseKey(keyHandler.pendingKeyCode);
                Log.d("VirtualDevice", "Dispatch physical key event type: UP [" + keyHandler.pendingKeyCode + "]");
                DefaultVirtualDevice.keyDown[Math.abs(keyHandler.pendingKeyCode)] = false;
                keyHandler.pendingKeyCode = 0;
            }
            SystemClock.sleep(40);
        }
    }
}
