package unnamed;

/**
 * A record store operation failed.
 */
public class StoreException extends Exception {
    /**
     * Without a message, getMessage() returns null.
     */
    public StoreException() {
        super();
    }

    public StoreException(String message) {
        super(message);
    }
}
