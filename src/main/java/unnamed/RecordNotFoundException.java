package unnamed;

/**
 * No record with the given id.
 */
public final class RecordNotFoundException extends StoreException {
}
