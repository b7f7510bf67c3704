package unnamed;

import java.util.Vector;

/**
 * Keeps the server's scene events (group 31) that arrive while a map is shown; leaving the map
 * drops them. No screen of this client reads their content.
 */
final class EventManager {
    private static EventManager instance;
    private final Vector events = new Vector();

    /**
     * The single instance is created on the first call.
     */
    static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Called on leaving the map; every kept event is dropped.
     */
    void reset() {
        this.events.removeAllElements();
    }

    void readPacket(Packet packet) {
        // Packets are kept whole and in arrival order.
        this.events.addElement(packet);
    }
}
