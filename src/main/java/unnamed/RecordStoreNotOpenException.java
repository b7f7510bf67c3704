/*
 * A StoreException; RecordEnumeratorImpl catches it and lists no records.
 */
package unnamed;

public final class RecordStoreNotOpenException extends StoreException {
	
    public RecordStoreNotOpenException() {
        super();
    }
    
} // RecordStoreNotOpenException
