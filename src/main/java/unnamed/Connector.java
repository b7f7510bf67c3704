package unnamed;

import com.ea.android.eadroid.core.DeviceManager;

import java.io.IOException;

/**
 * Opens a connection from its URL (socket://, http://, sms:, file:) through the device.
 */
public final class Connector {

	/**
	 * No instances are made; only the static open is used.
	 */
	private Connector() {
	}

	public static ConnectionBase open(final String url) throws IOException {
		// The URL is passed to the device's resource loader as it is.
		return DeviceManager.deviceInstance.loadResource(url);
	}
}
