/*
 * Reads one item entry from a stream as seven ints. The stream order is type, group, index, value,
 * duration, extra, cost, so index comes before value even though the fields list value first. Any
 * short read throws IOException from readInt.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemRecord {
    public int type;
    public int group;
    public int value;
    public int index;
    public int duration;
    public int extra;
    public int cost;

    public ItemRecord(DataInputStream dis) throws IOException {
        super();
        int category = dis.readInt();
        int groupValue = dis.readInt();
        int indexValue = dis.readInt();
        int amount = dis.readInt();
        int durationValue = dis.readInt();
        int extraValue = dis.readInt();
        int costValue = dis.readInt();
        this.type = category;
        this.group = groupValue;
        this.value = amount;
        this.index = indexValue;
        this.duration = durationValue;
        this.extra = extraValue;
        this.cost = costValue;
    }
}
