package unnamed;

/**
 * Goes through the ids of a store's records in ascending order. The ids are collected on first use,
 * because the store's nextRecordId itself creates an enumerator.
 */
final class RecordEnumeratorImpl implements Cursor {
    private final RecordStore store;
    private int[] ids;
    private int index;

    RecordEnumeratorImpl(RecordStore store) {
        this.store = store;
    }

    private int[] ids() {
        // The ids are collected once, so records added or deleted afterwards are not seen.
        if (ids == null) {
            int[] found = new int[0];
            try {
                // Ids start at 1, and nextRecordId - 1 is the highest id the store may hold. An
                // empty store gives 1 - 1 = 0 and an empty array.
                int last = store.nextRecordId() - 1;
                found = new int[last];
                int count = 0;
                for (int id = 1; id <= last; id++) {
                    try {
                        // getRecordSize is used only to test that the record exists; a deleted id
                        // throws and is skipped.
                        store.getRecordSize(id);
                        found[count++] = id;
                    } catch (RecordNotFoundException e) {
                        // no record with this id
                    }
                }
                int[] trimmed = new int[count];
                System.arraycopy(found, 0, trimmed, 0, count);
                found = trimmed;
            } catch (RecordStoreNotOpenException e) {
                // A closed store counts as one with no records.
                found = new int[0];
            }
            ids = found;
        }
        return ids;
    }

    /**
     * The number of records.
     */
    @Override
    public int getPosition() {
        // This is the count of records, not the position reached by readNext.
        return ids().length;
    }

    @Override
    public int readNext() throws RecordNotFoundException {
        if (!hasNext()) {
            throw new RecordNotFoundException();
        }
        // Once every id has been returned, readNext throws.
        return ids()[index++];
    }

    @Override
    public boolean hasNext() {
        return index < ids().length;
    }
}
