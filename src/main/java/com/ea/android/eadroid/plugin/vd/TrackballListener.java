/*
 * Only logs each trackball event's action and raw screen coordinates; it always returns false, so
 * the event is left unhandled.
 */
package com.ea.android.eadroid.plugin.vd;

import android.util.Log;
import android.view.MotionEvent;

final class TrackballListener implements unnamed.TouchListener {
	@Override
	public final boolean onTouch(final MotionEvent event) {
		final int eventType = event.getAction();
		final int rawX = (int) event.getRawX();
		final int rawY = (int) event.getRawY();

		final boolean done = false;
		Log.d("VirtualDevice", "Trackball event type:" + eventType + "[" + rawX + "][" + rawY + "]");
		return done;
	}
}
