/*
 * Maps touches inside the scaled view area back to bitmap pixels and passes them to the device:
 * down goes to setViewport, up to setDimensions, move to setBounds.
 */
package com.ea.android.eadroid.plugin.vd;

import android.util.Log;
import android.view.MotionEvent;

import com.ea.android.eadroid.core.DeviceManager;

import unnamed.TouchListener2;

final class TouchListener implements TouchListener2 {
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		final int eventType = event.getAction();
		int rawX = (int)event.getX();
		int rawY = (int)event.getY();

		boolean done = false;

		if (DefaultVirtualDevice.viewRect.contains(rawX, rawY)) {
			rawX -= DefaultVirtualDevice.offsetX;
			rawY -= DefaultVirtualDevice.offsetY;

			// Dividing by the scale reverses the stretch and truncates to int: with scales 2 and
			// 2.5, a touch at (100,250) becomes (50,100).
			rawX /= DefaultVirtualDevice.scaleX;
			rawY /= DefaultVirtualDevice.scaleY;
			switch (eventType) {
				case MotionEvent.ACTION_DOWN:
					DeviceManager.deviceInstance.setViewport(rawX, rawY);
					break;
				case MotionEvent.ACTION_UP:
					DeviceManager.deviceInstance.setDimensions(rawX, rawY);
					break;
				case MotionEvent.ACTION_MOVE:
					DeviceManager.deviceInstance.setBounds(rawX, rawY);
					break;
				default:
					Log.d("VirtualDevice", "Unkown pointer event type:" + eventType + "[" + rawX + "][" + rawY + "]");
			}
			// Any event inside the view counts as handled, even an unknown type.
			done = true;
		}
		return done;
	}
}
