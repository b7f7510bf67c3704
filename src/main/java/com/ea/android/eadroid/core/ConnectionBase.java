package com.ea.android.eadroid.core;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.Cursor;
import unnamed.RecordNotFoundException;
import unnamed.RecordStore;
import unnamed.StoreException;

/**
 * Keeps record stores as files in the application's private storage, one file per store: the store
 * header, then each record. A store is read whole when it is opened and written whole after each
 * change.
 */
public final class ConnectionBase {
    private final Context context;

    public ConnectionBase(Context context) {
        this.context = context;
    }

    /**
     * Each store has its own file named after it; store "scores" is kept in "scores.rs".
     */
    private static String fileName(String storeName) {
        return storeName + ".rs";
    }

    /**
     * Opens the store, creating an empty one when it has no file yet.
     */
    public RecordStore openStore(String name) throws StoreException {
        RecordStore store = new RecordStore(this, name);
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName(name))));
            try {
                // The header gives the number of record entries that follow, and each one is read
                // in turn.
                int count = store.readHeader(in);
                for (int i = 0; i < count; i++) {
                    store.readRecordEntry(in);
                }
            } finally {
                in.close();
            }
            store.setOpen(true);
        } catch (FileNotFoundException e) {
            store.setOpen(true);
            write(store, name);
        } catch (IOException e) {
            // Any other read error, including a file that ends early, fails the open rather than
            // returning a partial store.
            throw new StoreException(e.toString());
        }
        return store;
    }

    public void deleteStore(String name) throws StoreException {
        // deleteFile returns false when there is no such file, so deleting an unknown store
        // throws.
        if (!context.deleteFile(fileName(name))) {
            throw new StoreException(name);
        }
    }

    /**
     * Records are all read when the store opens, so there is nothing left to load.
     */
    public void loadRecord(RecordStore store, int recordId) {
    }

    /**
     * Writes the store after its record changed.
     */
    public void saveRecord(RecordStore store, int recordId) throws StoreException {
        write(store, store.getName());
    }

    /**
     * Called when a store closes; every change is already written.
     */
    public void release() {
    }

    private void write(RecordStore store, String name) throws StoreException {
        try {
            // MODE_PRIVATE without append replaces the old file, so every write holds the whole
            // store.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(fileName(name), Context.MODE_PRIVATE)));
            try {
                store.writeHeader(out);
                Cursor ids = store.enumerate();
                while (ids.hasNext()) {
                    // Records are written in the order the cursor gives their ids.
                    store.writeRecord(out, ids.readNext());
                }
            } finally {
                out.close();
            }
        } catch (RecordNotFoundException e) {
            // A record the cursor names but writeRecord cannot find fails the whole write.
            throw new StoreException(e.toString());
        } catch (IOException e) {
            throw new StoreException(e.toString());
        }
    }
}
