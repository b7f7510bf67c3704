package unnamed;

import android.app.Activity;

import com.ea.android.eadroid.core.ConnectionBase;

/**
 * A record store: numbered byte records kept in the application's private storage. Stores are
 * opened (and created when missing) by name through the manager that init sets up.
 */
public abstract class RecordStore2 {
    /**
     * The manager is null until init runs, so openStore and deleteStore called before init throw
     * NullPointerException.
     */
    private static ConnectionBase manager;

    /**
     * init must run before any store is opened; a second call replaces the manager.
     */
    public static void init(Activity activity) {
        manager = new ConnectionBase(activity);
    }

    /**
     * Opens the store, creating it when it does not exist.
     */
    public static RecordStore2 openStore(String name) throws StoreException {
        return manager.openStore(name);
    }

    public static void deleteStore(String name) throws StoreException {
        manager.deleteStore(name);
    }

    public abstract int getRecordSize(int recordId) throws RecordNotFoundException, RecordStoreNotOpenException;

    public abstract int readRecord(int recordId, byte[] buffer) throws RecordNotFoundException, RecordStoreNotOpenException;

    public abstract int addRecord(byte[] data, int length) throws StoreException;

    public abstract void addListener(Lifecycle listener);

    public abstract void close() throws RecordStoreNotOpenException;

    public abstract void setRecord(byte[] data, int length) throws StoreException;

    public abstract byte[] getRecord(int recordId) throws RecordNotFoundException, RecordStoreNotOpenException;

    public abstract String getName() throws RecordStoreNotOpenException;

    public abstract int getNumRecords() throws RecordStoreNotOpenException;

    /**
     * RecordEnumeratorImpl scans ids 1 up to this value minus one, so every record id must be
     * below it.
     */
    public abstract int nextRecordId() throws RecordStoreNotOpenException;

    public abstract Cursor enumerate() throws RecordStoreNotOpenException;
}
