/*
 * Holds a count and a byte array given at construction.
 */
package unnamed;

final class Segment {

    int count;

    private byte data[];

    Segment(final int count, final byte data[]) {

        this.count = count;
        this.data = data;
    } // Segment(int, byte[])

} // Segment
