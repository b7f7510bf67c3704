/*
 * Forward cursor contract: current position, next int value, whether more remain.
 */
package unnamed;

public interface Cursor {
    int getPosition();

    int readNext() throws RecordNotFoundException;

    boolean hasNext();
}
