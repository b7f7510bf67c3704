package unnamed;

/**
 * The kind of an alert; the device closes error, info and warning alerts after their timeout.
 */
public final class DialogType {
    public static final DialogType ERROR = new DialogType();
    public static final DialogType INFO = new DialogType();
    public static final DialogType WARNING = new DialogType();

    /**
     * Private so these three constants stay the only instances, and callers can compare them by
     * identity.
     */
    private DialogType() {
    }
}
