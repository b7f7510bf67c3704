package unnamed;

import java.util.HashMap;

/**
 * A font: face (0 system, 32 monospace, 64 proportional), style flags (1 bold, 2 italic, 4
 * underlined) and size (8 small, 0 medium, 16 large). There is one instance for each combination,
 * so TextMetrics can cache the measuring paint per instance.
 */
public final class FontAttributes {
    private static final HashMap instances = new HashMap();

    private final int face;
    private final int style;
    private final int size;

    private FontAttributes(int face, int style, int size) {
        this.face = face;
        this.style = style;
        this.size = size;
    }

    public static FontAttributes getInstance(int face, int style, int size) {
        // Packs the fields into one key, with eight bits each for style and size. For example,
        // face 32, style 1, size 16 gives 0x200110.
        Integer key = Integer.valueOf((face << 16) | (style << 8) | size);
        // Locked so threads asking for the same font at once get the same instance.
        synchronized (instances) {
            FontAttributes font = (FontAttributes) instances.get(key);
            if (font == null) {
                font = new FontAttributes(face, style, size);
                instances.put(key, font);
            }
            return font;
        }
    }

    public static FontAttributes getDefault() {
        // System face, plain style, medium size.
        return getInstance(0, 0, 0);
    }

    public int getBits() {
        // Returns the face.
        return face;
    }

    public int getFlags() {
        // Returns the style flags.
        return style;
    }

    public int getAlign() {
        // Returns the size.
        return size;
    }

    public int getHeight() {
        return TextMetrics.getLineHeight(this);
    }

    public int measureString(String text) {
        return TextMetrics.stringWidth(this, text);
    }

    public int measureChar(char ch) {
        return TextMetrics.charWidth(this, ch);
    }

    public int measureChars(char[] text, int offset, int length) {
        return TextMetrics.textWidth(this, text, offset, length);
    }
}
