package unnamed;

/**
 * Waits for a fling on the device view; returns whether it took the fling.
 */
public interface PendingItem {
    boolean handle();
}
