/*
 * Checks RecordStore2 and RecordProperties persistence under Robolectric. Before each test a fresh
 * Activity is built and passed to RecordStore2.init. Properties saved under a name and encoding
 * are read back after a new init. Records get ascending ids and survive closing and a new init. A
 * closed store and a missing record both throw, and deleting a store leaves it empty when
 * reopened.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    private Activity activity;

    @Before
    public void initStorage() {
        // Robolectric builds and creates a plain Activity whose context backs the storage.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        RecordStore2.init(activity);
    }

    @Test
    public void propertiesAreSavedClosedReopenedAndReadBack() throws Exception {
        RecordProperties settings = new RecordProperties("THOL", "utf8");
        settings.put("account", "英雄");
        settings.put("line", "2");
        settings.save();

        RecordStore2.init(activity); // a new manager: nothing is cached
        RecordProperties loaded = new RecordProperties("THOL", "utf8");
        loaded.load();
        assertEquals("英雄", loaded.getProperty("account", null));
        assertEquals("2", loaded.getProperty("line", null));
        // Exactly the two keys put before saving are loaded, with no extra entries.
        assertEquals(2, loaded.size());
    }

    @Test
    public void recordsGetAscendingIdsAndSurviveReopening() throws Exception {
        RecordStore2 store = RecordStore2.openStore("blocks");
        // Ids start at 1 and rise by one per add. An add with null data and count 0 still takes id
        // 2.
        assertEquals(1, store.addRecord(new byte[] {1, 2}, 2));
        assertEquals(2, store.addRecord(null, 0));
        assertEquals(3, store.addRecord(new byte[] {7, 8, 9}, 1));
        // Record 3 reads back as {7}, so only the first byte of {7, 8, 9} is kept for a count of
        // 1. After this setRecord, record 1 reads back {5}.
        store.setRecord(new byte[] {5}, 1);
        store.close();
        // Any call on a closed store must throw RecordStoreNotOpenException.
        try {
            store.getNumRecords();
            fail("closed store answered");
        } catch (RecordStoreNotOpenException expected) {
        }

        RecordStore2.init(activity);
        RecordStore2 reopened = RecordStore2.openStore("blocks");
        assertEquals(3, reopened.getNumRecords());
        // The next id is 4, one past the highest id, after reopening.
        assertEquals(4, reopened.nextRecordId());
        // The cursor reports position 3 before reading, then yields 1, 2 and 3 in order and has
        // nothing left.
        Cursor ids = reopened.enumerate();
        assertEquals(3, ids.getPosition());
        assertEquals(1, ids.readNext());
        assertEquals(2, ids.readNext());
        assertEquals(3, ids.readNext());
        assertFalse(ids.hasNext());
        assertArrayEquals(new byte[] {5}, reopened.getRecord(1));
        assertNull(reopened.getRecord(2));
        assertArrayEquals(new byte[] {7}, reopened.getRecord(3));
        try {
            // Id 4 was never added, so reading it throws RecordNotFoundException.
            reopened.getRecord(4);
            fail("missing record answered");
        } catch (RecordNotFoundException expected) {
        }

        // Deleting the store and opening it by the same name gives an empty store.
        RecordStore2.deleteStore("blocks");
        assertEquals(0, RecordStore2.openStore("blocks").getNumRecords());
    }
}
