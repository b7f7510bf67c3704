package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fetches a URL that the server pushes (1/101): each run requests it once and reads the answer
 * to its end.
 */
public final class CommandDispatcher {
	private MainCanvas listener;
	private int sourceId;
	private String message;

	public void setListener(final MainCanvas listener) {
		this.listener = listener;
	}

	public void setSourceId(final int sourceId) {
		this.sourceId = sourceId;
	}

	/** The URL to fetch. */
	public void setMessage(final String message) {
		this.message = message;
	}

	public void run() {
		try {
			// The URL must open an HttpEndpoint, or the cast throws ClassCastException.
			final HttpEndpoint link = (HttpEndpoint) Connector.open(this.message);
			link.setRequestMethod("GET");
			// The status code is read before the body stream is opened.
			link.getResponseCode();
			final DataInputStream in = link.openDataInputStream();
			// Every byte is read and thrown away. Only making the request and reading it through
			// matter.
			while (in.read() != -1) {
			}
			in.close();
			link.close();
		} catch (IOException e) {
			// Failures are only printed, so run never throws an IOException.
			e.printStackTrace();
		}
	}
}
