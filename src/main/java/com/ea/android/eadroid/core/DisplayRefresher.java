package com.ea.android.eadroid.core;

/**
 * Hook that the host calls before it builds the display (prepare), after each change of the display
 * or the MIDlet state (refresh) and when it closes (reset). Drawing itself goes through
 * SurfaceUpdater, so these steps have nothing to do.
 */
public final class DisplayRefresher {
    /**
     * Not instantiated; only the static hooks are used.
     */
    private DisplayRefresher() {
    }

    public static void prepare() {
    }

    public static void refresh() {
    }

    public static void reset() {
    }
}
