package unnamed;

/**
 * Asks the network for the handset's phone number.
 */
public final class NetworkClient {

	/**
	 * Only the static lookup is used, so no instance is ever made.
	 */
	private NetworkClient() {
	}

	/**
	 * The number comes from the operator's gateway, which a handset outside that network does
	 * not reach, so it stays unknown: "".
	 */
	public static String fetchPhoneNumber(final int configId, final MainCanvas canvas) {
		return "";
	}
}
