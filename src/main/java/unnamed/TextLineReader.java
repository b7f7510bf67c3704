/*
 * Reads a whole stream as text in one of three encodings and serves it line by line or as chars.
 * Nothing is read until the first readLine or read call, which drains the stream into memory and
 * decodes it once. Both calls then advance the same position in that text, so they can be mixed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public final class TextLineReader extends Reader {
    /**
     * 0 for ISO-8859-1, 10 for UTF-8, 20 for 16-bit Unicode with byte order detection.
     */
    private int encoding;
    /**
     * Next unread char in text, shared by readLine and read.
     */
    private int position = 0;
    private String text;
    private InputStream input;

    /**
     * Names match without regard to case but otherwise exactly: "UTF8" is accepted, while "utf-8"
     * throws UnsupportedEncodingException.
     */
    public TextLineReader(InputStream input, String encodingName) throws UnsupportedEncodingException {
        this.input = input;
        encodingName = encodingName.toLowerCase();
        if ("utf8".equals(encodingName)) {
            this.encoding = 10;
        } else if ("unicode".equals(encodingName)) {
            this.encoding = 20;
        } else {
            if (!"iso8859_1".equals(encodingName)) {
                throw new UnsupportedEncodingException(encodingName);
            }

            this.encoding = 0;
        }

    }

    /**
     * Reads the stream in 4096-byte chunks until a read returns 0 or less, then decodes the whole
     * buffer once into text.
     */
    private void decode() throws IOException {
        byte[] chunk = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Two leading bytes reserved for the UTF length prefix
        output.write(0);
        output.write(0);

        for(int read = this.input.read(chunk); read > 0; read = this.input.read(chunk)) {
            output.write(chunk, 0, read);
        }

        output.close();
        byte[] data = output.toByteArray();
        switch (this.encoding) {
            case 0:
                this.text = new String(data, 2, data.length - 2, "ISO8859_1");
                break;
            case 10:
                // The two reserved bytes are skipped, so UTF-8 text starts at offset 2.
                this.text = new String(data, 2, data.length - 2, "UTF-8");
                // Drops a leading U+FEFF byte order mark.
                if (this.text.length() > 0 && 65279 == this.text.charAt(0)) {
                    this.text = this.text.substring(1);
                }
                break;
            case 20:
                StringBuffer buffer = new StringBuffer();
                // Reads the first UTF-16 unit big-endian to detect a byte order mark; with fewer
                // than 4 bytes there is no complete unit, so the text is empty.
                if (data.length < 4) {
                    this.text = "";
                    break;
                }
                // Example: bytes FF FE give 0xFFFE, which the switch below reads as little-endian
                // order.
                char first = (char)((data[2] << 8) & '\uff00' | data[3] & 255);
                int lowOffset;
                int highOffset;
                // With no mark, the first unit is kept as a character and big-endian order is
                // assumed.
                switch (first) {
                    case '\ufeff':
                        lowOffset = 1;
                        highOffset = 0;
                        break;
                    case '\ufffe':
                        lowOffset = 0;
                        highOffset = 1;
                        break;
                    default:
                        buffer.append(first);
                        lowOffset = 1;
                        highOffset = 0;
                }

                // Example: little-endian FF FE 41 00 yields "A".
                for(int offset = 4; offset < data.length; offset += 2) {
                    buffer.append((char)(((data[offset + highOffset] << 8) & '\uff00') | data[offset + lowOffset] & 255));
                }

                this.text = buffer.toString();
            default:
        }
    }

    /**
     * Splits at '\n' and drops one trailing '\r'; the last piece is returned even without a
     * newline, then null. Example: "a\r\nb" gives "a", then "b", then null.
     */
    public final String readLine() throws IOException {
        String line;
        if (this.text == null) {
            this.decode();
        }

        if (this.position >= this.text.length()) {
            line = null;
        } else {
            int newline;
            if ((newline = this.text.indexOf(10, this.position)) == -1) {
                line = this.text.substring(this.position);
                this.position = this.text.length();
            } else {
                line = this.text.substring(this.position, newline);
                this.position = newline + 1;
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
            }
        }

        return line;
    }

    @Override
    public final void close() throws IOException {
        // Closes only the stream; text already decoded can still be read.
        if (this.input != null) {
            this.input.close();
        }

    }

    @Override
    public final int read(char[] buffer, int offset, int length) throws IOException {
        if (this.text == null) {
            this.decode();
        }

        // Returns -1 at end of text; otherwise clamps the request to what remains.
        if (length > 0 && this.position >= this.text.length()) {
            return -1;
        }
        if (length > this.text.length() - this.position) {
            length = this.text.length() - this.position;
        }

        this.text.getChars(this.position, this.position + length, buffer, offset);
        this.position += length;
        return length;
    }
}
