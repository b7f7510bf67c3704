package unnamed;

/**
 * A virtual device plugin: it registers its key, touch, motion and draw listeners when initialized
 * and drops them when disposed.
 */
public interface VirtualDevice {
    void initialize();

    /**
     * Removes what initialize registered; call it after initialize.
     */
    void dispose();
}
