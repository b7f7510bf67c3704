package com.ea.android.eadroid.plugin.vd;

import android.util.Log;
import android.view.KeyEvent;

import com.ea.android.eadroid.core.DeviceManager;

import unnamed.KeyHandler;

/** Forwards physical key events to the device. */
final class KeyListener implements KeyHandler {
	/**
	 * Written here and read by the release thread without synchronization.
	 */
	int pendingKeyCode;
	long lastUpTime;

	// Used to release keys that were pressed after a delay.
	private final Thread releaseThread;

	KeyListener() {
		pendingKeyCode = 0;
		lastUpTime = 0;
		releaseThread = new KeyReleaseThread(this);
    }

	@Override
	public final boolean handleKey(final KeyEvent event) {
		// Started lazily on the first key; the thread never ends, so it runs only once.
		if (!releaseThread.isAlive()) {
			releaseThread.start();
			Log.d("VirtualDevice", "Dispatch physical key state daemon thread start.");
		}
		final int eventType = event.getAction();
		final int keyCode = DeviceManager.deviceInstance.mapKeyCode(event.getKeyCode());

		final long eventTime = event.getEventTime();

		final int keyIndex = Math.abs(keyCode);
		boolean result = false;

		// Code 0 means unmapped and is ignored, as are codes out of keyDown's range.
		if (keyCode != 0 && keyIndex < DefaultVirtualDevice.keyDown.length) {
			switch (eventType) {
				case KeyEvent.ACTION_DOWN:
					// Held keys produce repeated downs; only the first one is forwarded.
					if (DefaultVirtualDevice.keyDown[keyIndex]) {
						if (DeviceManager.deviceInstance.hasKeyRepeatEvents()) {
							Log.d("VirtualDevice", "Dispatch physical key event type: REPEAT [" + keyCode + "]");
						}
					} else {
						DefaultVirtualDevice.keyDown[keyIndex] = true;
						DeviceManager.deviceInstance.pressKey(keyCode);
						Log.d("VirtualDevice", "Dispatch physical key event type: DOWN [" + keyCode + "]");
					}
					result = true;
					break;

				case KeyEvent.ACTION_UP:
					// The release itself is sent later by the release thread.
					lastUpTime = eventTime;
					// Only one pending release is kept: another key still waiting for its release
					// is released now, before this one takes its place.
					if (pendingKeyCode != 0 && pendingKeyCode != keyCode && DefaultVirtualDevice.keyDown[Math.abs(pendingKeyCode)]) {
						DefaultVirtualDevice.keyDown[Math.abs(pendingKeyCode)] = false;
						DeviceManager.deviceInstance.releaseKey(pendingKeyCode);
					}
					pendingKeyCode = keyCode;
					result = true;
					break;

				default:
					Log.d("VirtualDevice", "Unkown key event type:" + eventType + "[" + keyCode + "]");
			}
		}
		return result;
	}
}
