/*
 * Tracks the single Node currently shown on the device and repaints it. Creating the singleton
 * also creates the shared Repainter, which install registers as the screen of the application's
 * handler. setCurrent moves the focus link from the old node to the new one, calls showNotify, and
 * hands the node to the device. A node whose order is 5 is handed to the device without becoming
 * current.
 */
package unnamed;

import android.util.Log;

public final class SceneManager {
	static Node currentView = null;

	private boolean painting;

	private static Repainter repainter = null;

	final static SceneManager INSTANCE = new SceneManager();

	private SceneManager() {
		repainter = new Repainter(this);
	}

	public static SceneManager install(Application2 ma) {
		ma.getHandler().setScreen(repainter);
		return INSTANCE;
	}

	public static Node getCurrent() {
		return currentView;
	}

	public static ControlView getRepainter() {
		return repainter;
	}

	static boolean isCurrent(Node gd) {
		return currentView != null && currentView == gd;
	}

	public final void setCurrentDisplay(InfoPanel display) {
		SceneManager.this.setCurrent((Node) display);
	}

	public final void setCurrent(Node gd) {
		// Passing null or the node already current does nothing at all, not even a device update.
		if (gd != currentView && gd != null) {
			if (gd.getOrder() != 5) {
				if ((currentView != null) && (currentView.canFocus())) {
					currentView.focus = null;
				}
				currentView = gd;
				gd.focus = this;

				currentView.showNotify();
			}
			com.ea.android.eadroid.core.DeviceManager.deviceInstance.setScreen(gd);
		}
	}

	protected final void repaint(Slot slot) {
		// Only the current node is drawn, and only once a device instance exists.
		if ((slot == SceneManager.currentView)
				&& (com.ea.android.eadroid.core.DeviceManager.deviceInstance != null) && (!painting)) {
			com.ea.android.eadroid.core.DeviceManager.deviceInstance.getGraphics().flush();
			// The painting flag makes a repaint requested during paint a no-op. Exceptions from
			// paint are logged instead of propagated, so the flag is reset and the device still
			// updates.
			painting = true;
			try {
				slot.paint(com.ea.android.eadroid.core.DeviceManager.deviceInstance.getGraphics());
			} catch (Exception e) {
				Log.w("Repaint", e);
			}
			painting = false;
			com.ea.android.eadroid.core.DeviceManager.deviceInstance.update();
		}
	}
}
