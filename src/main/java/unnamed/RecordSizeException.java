/*
 * Thrown by RecordStore when a record exceeds its size limit.
 */
package unnamed;

public final class RecordSizeException extends StoreException {
}
