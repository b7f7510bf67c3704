/*
 * Sets up the static screen, scale and input state that the virtual device's listeners share, then
 * registers those listeners. initialize reads the renderer bitmap's size, derives scales and
 * rectangles for the host display, and adds the key, trackball and draw listeners, plus the touch
 * listener on touch screens. ScreenRenderer, TouchListener, KeyListener and KeyReleaseThread all
 * read these fields, so initialize must run before events or draws arrive.
 */
package com.ea.android.eadroid.plugin.vd;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DeviceManager;
import com.ea.android.eadroid.core.VirtualDeviceManager;

import unnamed.DrawListener;
import unnamed.KeyHandler;
import unnamed.TouchListener2;
import unnamed.VirtualDevice;

public class DefaultVirtualDevice implements VirtualDevice {
	public static int offsetX, offsetY;
	public static float scaleX, scaleY;
	private static int sourceWidth, sourceHeight;

	static Bitmap screenBitmap;

	public static final Rect screenRect = new Rect(), viewRect = new Rect();

	static final Paint paint = new Paint();
	/**
	 * Pressed state per key index, where the index is the absolute mapped key code; KeyListener
	 * and KeyReleaseThread share it, and codes whose absolute value is 64 or more are ignored.
	 */
	static final boolean[] keyDown = new boolean[64];

	private static KeyHandler keyListener = new KeyListener();
	private static TouchListener2 touchListener = new TouchListener();
	private static unnamed.TouchListener trackballListener =
			new TrackballListener();
	private static DrawListener drawListener = new ScreenRenderer();

	private static String[] actionNames = { "DOWN", "UP" };

	public static boolean smoothScale = false;

	/** Update the scale factor of the device */
	private static void updateScale(final int width, final int height) {
		screenRect.right = width;
		screenRect.bottom = height;

		viewRect.left = offsetX;
		viewRect.top = offsetY;
		viewRect.right = offsetX + width;
		viewRect.bottom = offsetY + height;

		// Sizes within 10 pixels of the source count as unscaled, so a display a few pixels off
		// draws 1:1; otherwise a 240x320 source on a 480x800 display gives scaleX 2.0 and scaleY
		// 2.5.
		if (Math.abs(sourceWidth - width) < 10
				&& Math.abs(sourceHeight - height) < 10) {
			scaleX = 1.f;
			scaleY = 1.f;
		} else {
			scaleX = (float) width / sourceWidth;
			scaleY = (float) height / sourceHeight;
		}
		// This method only turns smoothScale on; a later call that yields scale 1 does not turn it
		// off.
		if (scaleX != 1 || scaleY != 1) {
			smoothScale = true;
		}
		Log.d("VirtualDevice", "Scale Screen width is " + scaleX + " and height is " + scaleY + ", smooth scale is " + smoothScale);
	}

	@Override
	public final void initialize() {
		offsetX = 0;
		offsetY = 0;

		screenBitmap = DeviceManager.deviceInstance.getRenderer().getBitmap();
		sourceWidth = screenBitmap.getWidth();
		sourceHeight = screenBitmap.getHeight();
		updateScale(sourceWidth, sourceHeight);
		paint.setFilterBitmap(true);

		// this gets the size of the touch screen area to translate the coordinates correctly
		updateScale(AppManager.getInstance().getHost().getActivity().getWindowManager().getDefaultDisplay().getWidth(),
				AppManager.getInstance().getHost().getActivity().getWindowManager().getDefaultDisplay().getHeight());

		VirtualDeviceManager.addKeyListener(keyListener);
		final boolean useInputDevice = DeviceManager.deviceInstance.hasTouchScreen();
		if (useInputDevice) {
			VirtualDeviceManager.addTouchListener(touchListener);
		}
		VirtualDeviceManager.addMotionListener(trackballListener);
		VirtualDeviceManager.addDrawListener(drawListener);
		Log.d("VirtualDevice", "Device properties loading complete . Screen width is " + screenRect.width() + " and height is " + screenRect.height());
	}

	@Override
	public final void dispose() {
		VirtualDeviceManager.recycle();
	}
}
