/*
 * Keeps the latest items in insertion order up to a capacity, 8 by default. Adding when full first
 * drops the oldest, so itemAt(0) is the oldest item kept.
 */
package unnamed;

import java.util.Vector;

public final class BoundedHistory {
    private Vector items;

    private int capacity;

    public BoundedHistory() {
        this(8);
    }

    public BoundedHistory(int max) {
        this.capacity = max;
        items = new Vector();
    }

    public final Object itemAt(int i) {
        return items.elementAt(i);
    }

    public final void add(Object item) {
        if (items.size() >= capacity) {
            items.removeElementAt(0);
        }
        items.addElement(item);
    }

    public final Object[] toArray() {
        Object[] arr = new Object[items.size()];
        items.copyInto(arr);
        return arr;
    }

    public final int size() {
        return items.size();
    }

    public final void remove(Object item) {
        // Removes only the first equal item.
        items.removeElement(item);
    }
}
