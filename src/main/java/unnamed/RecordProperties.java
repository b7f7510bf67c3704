/*
 * Stores string keys and values in one record of a named record store, as text lines of the form
 * key=value. load opens the store, parses the record at the cursor's position into this table, and
 * closes the store. save writes every entry to text in memory, then opens the store, stores the
 * bytes and closes it. readFrom and writeTo both use the configured encoding.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

public final class RecordProperties extends Hashtable {
    /**
     * Open only between openStore and closeStore inside load and save.
     */
    private RecordStore2 store;
    private String encoding = "";
    private String storeName;

    public RecordProperties(String recordStoreName, String encoding) {
        this.storeName = recordStoreName;
        this.encoding = encoding;
    }

    private void openStore() throws StoreException {
        store = RecordStore2.openStore(this.storeName);
        // An empty store gets one 512-byte zero record, so there is always a record to read or
        // write.
        if (store.getNumRecords() <= 0) {
            store.addRecord(new byte[512], 512);
        }
    }

    private void closeStore() throws RecordStoreNotOpenException {
        if (store != null) {
            store.close();
        }
    }

    public final String getProperty(String key, String defaultValue) {
        // A missing key gives defaultValue; stored values are cast to String.
        Object value = get(key);
        if (value == null) {
            return defaultValue;
        } else {
            return (String) value;
        }
    }

    public final void load() throws IOException, StoreException {
        openStore();
        Cursor cursor = store.enumerate();
        // A cursor position of 0 or below reads nothing. Existing entries are kept, so load merges
        // into the table rather than replacing it.
        if (cursor.getPosition() > 0) {
            byte[] data = store.getRecord(cursor.getPosition());
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                readFrom(bais);
                bais.close();
            }
        }
        closeStore();
    }

    public final void save() throws IOException, StoreException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTo(baos);
        baos.close();
        // The text is built fully in memory before the store is opened, so an error while writing
        // leaves the store untouched.
        byte[] data = baos.toByteArray();
        openStore();
        store.setRecord(data, data.length);
        closeStore();
    }

    public final void readFrom(InputStream inputStream) throws IOException {
        TextLineReader reader = new TextLineReader(inputStream, encoding);
        String line = reader.readLine();
        while (line != null) {
            String[] keyValue = null;
            // Blank lines and lines starting with # or ! are skipped.
            if (line != null && line.trim().length() != 0) {
                String trimmed = line.trim();
                if (!trimmed.startsWith("#") && !trimmed.startsWith("!")) {
                    // Splits at the first '=' and trims both sides, so "a = b=c" gives key "a" and
                    // value "b=c". A line with no '=' becomes a key with an empty value. A
                    // repeated key keeps its last value.
                    int equalsIdx = trimmed.indexOf("=");
                    if (equalsIdx == -1) {
                        keyValue = new String[]{trimmed, ""};
                    } else {
                        keyValue = new String[]{trimmed.substring(0, equalsIdx).trim(), trimmed.substring(equalsIdx + 1).trim()};
                    }
                }
            }
            if (keyValue != null) {
                put(keyValue[0], keyValue[1]);
            }
            line = reader.readLine();
        }
    }

    /**
     * Writes each entry as key=value plus a newline, in the table's enumeration order. The flush
     * is needed so the byte array holds all of the text before save reads it.
     */
    private void writeTo(OutputStream outputStream) throws IOException {
        Writer writer = new EncodingWriter(outputStream, encoding);
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            String value = (String) get(key);
            String line = key + "=" + value + "\n";
            writer.write(line);
        }
        writer.flush();
    }
}
