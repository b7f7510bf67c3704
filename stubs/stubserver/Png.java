package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in server's pictures: an indexed image (a palette of ARGB colours, index 0
 * transparent, one byte per pixel) drawn from plain shapes, written as the client reads it: a
 * standard PNG (map tiles of 3/1 and 3/9, Image.decodeImage) or the compact form of the game's own
 * files (IHDR body, palette, tRNS, IDAT: ResManager.readPng, inside Animation records).
 */
public final class Png {
    public final int width;
    public final int height;
    private final int[] palette;
    private final byte[] pixels;

    /** A transparent image; palette[0] is the transparent colour. */
    public Png(int width, int height, int... palette) {
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.pixels = new byte[width * height];
    }

    /** Fills the rectangle with palette colour c. */
    public Png rect(int x, int y, int w, int h, int c) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                pixels[j * width + i] = (byte) c;
            }
        }
        return this;
    }

    /** A diamond (a map cell) in the rectangle: colour c, edged with colour edge. */
    public Png diamond(int x, int y, int w, int h, int c, int edge) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                double d = Math.abs(i + 0.5 - w / 2.0) / (w / 2.0) + Math.abs(j + 0.5 - h / 2.0) / (h / 2.0);
                if (d <= 1) {
                    pixels[(y + j) * width + x + i] = (byte) (d > 0.8 ? edge : c);
                }
            }
        }
        return this;
    }

    /** The standard PNG file. */
    public byte[] png() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header());
        chunk(out, "PLTE", plte());
        chunk(out, "tRNS", trns());
        chunk(out, "IDAT", idat());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /** The compact form: IHDR body, i32 + palette, i8 1 + i32 + tRNS, i32 + IDAT. */
    public void writeCompact(DataOutputStream out) throws IOException {
        out.write(header());
        byte[] plte = plte();
        out.writeInt(plte.length);
        out.write(plte);
        byte[] trns = trns();
        out.writeByte(1);
        out.writeInt(trns.length);
        out.write(trns);
        byte[] idat = idat();
        out.writeInt(idat.length);
        out.write(idat);
    }

    private byte[] header() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(width);
        out.writeInt(height);
        out.write(new byte[] {8, 3, 0, 0, 0});
        return bytes.toByteArray();
    }

    private byte[] plte() {
        byte[] rgb = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            rgb[i * 3] = (byte) (palette[i] >> 16);
            rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
            rgb[i * 3 + 2] = (byte) palette[i];
        }
        return rgb;
    }

    private byte[] trns() {
        byte[] alpha = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            alpha[i] = (byte) (palette[i] >>> 24);
        }
        return alpha;
    }

    /** Each row: filter byte 0, then its pixels; deflated. */
    private byte[] idat() {
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
