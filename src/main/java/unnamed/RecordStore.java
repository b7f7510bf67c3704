/*
 * Keeps byte-array records in memory keyed by integer id, loading missing ones through the owning
 * ConnectionBase and passing each change back to it to save. A store must be marked open with
 * setOpen first; record access, naming, counting and closing throw RecordStoreNotOpenException
 * otherwise. writeHeader and writeRecord produce a binary form that readHeader and readRecordEntry
 * read back in the same field order. Listeners get start after an add and pause after a set.
 */
package unnamed;

import com.ea.android.eadroid.core.ConnectionBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordStore extends RecordStore2 {
    // Tag written at the start of every serialized store header.
    private static final byte[] magic = {'M', 'I', 'D', 'R', 'M', 'S'};
    /**
     * Largest id seen; new ids are maxId + 1, and readRecordEntry raises it to any higher id it
     * loads.
     */
    private int maxId = 0;
    private int numRecords = 0;
    /**
     * Record bytes keyed by Integer id; a missing key means the record is not loaded or does not
     * exist.
     */
    private Hashtable records = new Hashtable();
    private int revision = 0;
    private long lastModified = 0;
    /**
     * Cleared on close; addListener skips duplicates.
     */
    private transient Vector listeners = new Vector();
    private transient ConnectionBase owner;
    private String name;
    private transient boolean open;

    public RecordStore(ConnectionBase base) {
        this.owner = base;
    }

    /**
     * Names longer than 32 characters are cut, so a 40-character name keeps its first 32. The
     * store starts closed.
     */
    public RecordStore(ConnectionBase base, String storeName) {
        this.owner = base;
        if (storeName.length() <= 32) {
            this.name = storeName;
        } else {
            this.name = storeName.substring(0, 32);
        }

        this.open = false;
    }

    /**
     * Maps event codes to callbacks: 1 to start, 3 to pause, 4 to stop. Other codes, such as the 2
     * sent by readRecord, call nothing, and SilentRecordListener instances are skipped.
     */
    private void notifyListeners(int event) {
        System.currentTimeMillis();
        if (this.listeners != null) {
            Enumeration elements = this.listeners.elements();
            while (elements.hasMoreElements()) {
                Lifecycle listener = (Lifecycle) elements.nextElement();
                if (listener instanceof SilentRecordListener) {
                    continue;
                }

                switch (event) {
                    case 1:
                        listener.start();
                        break;
                    case 3:
                        listener.pause();
                        break;
                    case 4:
                        listener.stop();
                        break;
                }
            }
        }
    }

    @Override
    public final int getRecordSize(int recordId) throws RecordNotFoundException, RecordStoreNotOpenException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        synchronized (this) {
            byte[] data = (byte[]) this.records.get(new Integer(recordId));
            if (data == null) {
                this.owner.loadRecord(this, recordId);
                data = (byte[]) this.records.get(new Integer(recordId));
                if (data == null) {
                    throw new RecordNotFoundException();
                }
            }

            return data.length;
        }
    }

    @Override
    public final int readRecord(int recordId, byte[] buffer) throws RecordNotFoundException, RecordStoreNotOpenException {
        int size;
        synchronized (this) {
            size = this.getRecordSize(recordId);
            // The size lookup and the copy share one lock, so addRecord and setRecord cannot swap
            // the record between them; buffer must hold at least size bytes or the copy throws
            // IndexOutOfBoundsException.
            System.arraycopy(this.records.get(new Integer(recordId)), 0, buffer, 0, size);
        }

        this.notifyListeners(2);
        return size;
    }

    /**
     * Reads a six-byte tag, three skipped bytes, the name, modification time, revision, an ignored
     * int and byte, then the record count, which it returns. A tag mismatch throws IOException.
     */
    public final int readHeader(DataInputStream stream) throws IOException {
        int index = 0;
        while (index < magic.length) {
            if (stream.read() != magic[index]) {
                throw new IOException();
            }

            ++index;
        }

        stream.read();
        stream.read();
        stream.read();
        this.name = stream.readUTF();
        this.lastModified = stream.readLong();
        this.revision = stream.readInt();
        stream.readInt();
        stream.readByte();
        this.numRecords = stream.readInt();
        return this.numRecords;
    }

    @Override
    public final int addRecord(byte[] data, int length) throws StoreException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        if (data == null && length > 0) {
            throw new NullPointerException();
        }

        if (length > 1048576) {
            throw new RecordSizeException();
        }

        this.enumerate();
        byte[] copy = new byte[length];
        if (data != null) {
            System.arraycopy(data, 0, copy, 0, length);
        }

        // For example, maxId 4 gives id 5, and the increment below leaves maxId at 5.
        int recordId = this.nextRecordId();
        synchronized (this) {
            this.records.put(new Integer(recordId), copy);
            ++this.revision;
            this.lastModified = System.currentTimeMillis();
            ++this.maxId;
            ++this.numRecords;
        }

        // Saving and notifying run outside the lock, after the record is stored.
        this.owner.saveRecord(this, recordId);
        this.notifyListeners(1);
        return recordId;
    }

    @Override
    public final void addListener(Lifecycle listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    /**
     * The field order must match readHeader, which skips the three single bytes after the tag.
     */
    public final void writeHeader(DataOutputStream stream) throws IOException {
        stream.write(magic);
        stream.write(3);
        stream.write(0);
        stream.write(0);
        stream.writeUTF(this.name);
        stream.writeLong(this.lastModified);
        stream.writeInt(this.revision);
        stream.writeInt(0);
        stream.writeByte(0);
        stream.writeInt(this.numRecords);
    }

    /**
     * Writes id, a zero int, the length and the bytes, which is the layout readRecordEntry reads.
     * An empty record is written with length 0 because getRecord returns null for it, and store
     * errors become IOException.
     */
    public final void writeRecord(DataOutputStream stream, int recordId) throws IOException {
        stream.writeInt(recordId);
        stream.writeInt(0);
        try {
            byte[] data = this.getRecord(recordId);
            if (data == null) {
                stream.writeInt(0);
            } else {
                stream.writeInt(data.length);
                stream.write(data);
            }
        } catch (StoreException e) {
            throw new IOException();
        }
    }

    public final void setOpen(boolean isOpen) {
        this.open = isOpen;
    }

    public final boolean isOpen() {
        return this.open;
    }

    @Override
    public final void close() throws RecordStoreNotOpenException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        if (this.listeners != null) {
            this.listeners.removeAllElements();
        }

        ConnectionBase base = this.owner;
        this.getName();
        base.release();
        this.open = false;
    }

    public final void readRecordEntry(DataInputStream stream) throws IOException {
        int recordId = stream.readInt();
        // Raising maxId here keeps nextRecordId from handing out an id that is already loaded.
        if (recordId > this.maxId) {
            this.maxId = recordId;
        }

        stream.readInt();
        byte[] data = new byte[stream.readInt()];
        stream.read(data, 0, data.length);
        this.records.put(new Integer(recordId), data);
    }

    @Override
    public final void setRecord(byte[] data, int length) throws StoreException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        if (length > 1048576) {
            throw new RecordSizeException();
        }

        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        synchronized (this) {
            this.getRecord(1);
            this.records.put(new Integer(1), copy);
            ++this.revision;
            this.lastModified = System.currentTimeMillis();
        }

        this.owner.saveRecord(this, 1);
        this.notifyListeners(3);
    }

    @Override
    public final byte[] getRecord(int recordId) throws RecordNotFoundException, RecordStoreNotOpenException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        byte[] data;
        synchronized (this) {
            data = new byte[this.getRecordSize(recordId)];
            this.readRecord(recordId, data);
        }

        // Zero-length records come back as null rather than as an empty array.
        return data.length > 0 ? data : null;
    }

    @Override
    public final String getName() throws RecordStoreNotOpenException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        return this.name;
    }

    @Override
    public final int getNumRecords() throws RecordStoreNotOpenException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        return this.numRecords;
    }

    @Override
    public final int nextRecordId() throws RecordStoreNotOpenException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        // The cursor that enumerate returns is discarded here.
        this.enumerate();
        synchronized (this) {
            return this.maxId + 1;
        }
    }

    @Override
    public final Cursor enumerate() throws RecordStoreNotOpenException {
        if (!this.open) {
            throw new RecordStoreNotOpenException();
        }

        // Each call builds a fresh cursor over this store.
        RecordEnumeratorImpl cursor = new RecordEnumeratorImpl(this);
        return cursor;
    }
}
