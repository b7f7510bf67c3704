package unnamed;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writes text in one of the encodings TextLineReader reads back: utf8, unicode (UTF-16, big-endian)
 * or iso8859_1, named in any case.
 */
public final class EncodingWriter extends OutputStreamWriter {
    public EncodingWriter(OutputStream output, String encodingName) throws UnsupportedEncodingException {
        super(output, charset(encodingName));
    }

    private static String charset(String encodingName) throws UnsupportedEncodingException {
        // Lower-casing first lets names like UTF8, Unicode or ISO8859_1 match too. A null name
        // throws NullPointerException here.
        String name = encodingName.toLowerCase();
        if ("utf8".equals(name)) {
            return "UTF-8";
        } else if ("unicode".equals(name)) {
            return "UTF-16BE";
        } else if ("iso8859_1".equals(name)) {
            return "ISO-8859-1";
        }
        // Any name outside the three fails here, before the writer is built.
        throw new UnsupportedEncodingException(encodingName);
    }
}
