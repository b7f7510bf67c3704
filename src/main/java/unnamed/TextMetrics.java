/*
 * Measures text for a FontAttributes value by building a FontMeasure for it once and caching it.
 * getFont maps the bits to a typeface, the flags to bold, italic and underline, and the align
 * value to a size from a normal or a high table. The width and line-height methods then measure
 * through that FontMeasure's paint. The private HashMap cache has no removal, so entries last for
 * the life of the class.
 */
package unnamed;

import android.graphics.Typeface;

import com.ea.android.eadroid.core.DeviceManager;

import java.util.HashMap;

public final class TextMetrics
{
    /**
     * These sizes are read only when a FontMeasure is first built, so changing one affects only
     * attribute values not yet cached.
     */
    public static int SMALL_SIZE = 15;

    public static int MEDIUM_SIZE = 18;

    public static int LARGE_SIZE = 20;

    private static int HIGH_SMALL_SIZE = 24;

    private static int HIGH_MEDIUM_SIZE = 27;

    private static int HIGH_LARGE_SIZE = 30;

    private static final HashMap fontCache = new HashMap();

    public static int charWidth(FontAttributes stateField, char ch)
    {

        FontMeasure f = getFont(stateField);
        int charWidth = f.measureChar(ch);

        return charWidth;
    }

    public static int stringWidth(FontAttributes stateField, String str)
    {

        FontMeasure f = getFont(stateField);
        int strWidth = (int) f.paint.measureText(str);

        return strWidth;
    }

    public static int textWidth(FontAttributes stateField, char[] ch, int offset, int length)
    {

        FontMeasure f = getFont(stateField);
        int txtWidth = (int) f.paint.measureText(ch, offset, length);

        return txtWidth;
    }

    static FontMeasure getFont(FontAttributes stateField)
    {
        // A cached entry keeps the size picked when it was built, so a later change in screen size
        // does not alter it.
        FontMeasure newF = (FontMeasure) fontCache.get(stateField);

        if (newF == null) {
            // face: 0 system, 32 monospace, 64 proportional
            Typeface fontType = Typeface.SANS_SERIF;
            // Bits other than 0, 32 or 64 keep SANS_SERIF, and 64 also maps to SANS_SERIF.
            if (stateField.getBits() == 0) {
                fontType = Typeface.SANS_SERIF;
            }
            else if (stateField.getBits() == 32) {
                fontType = Typeface.MONOSPACE;
            }
            else if (stateField.getBits() == 64) {
                fontType = Typeface.SANS_SERIF;
            }

            // style flags: 1 bold, 2 italic, 4 underlined
            int fontStyle = 0;
            // Flags are combined bitwise: flags 3 gives BOLD|ITALIC, and flags 4 gives underline
            // with a plain style.
            if ((stateField.getFlags() & 1) != 0) {
                fontStyle |= Typeface.BOLD;
            }
            if ((stateField.getFlags() & 2) != 0) {
                fontStyle |= Typeface.ITALIC;
            }
            boolean fontUnderline = (stateField.getFlags() & 4) != 0;

            // get font size: 8 small, 0 medium, 16 large
            int fontSize = 0;

            // The normal table is used only when both sides are under 800. A 480x854 screen uses
            // the high table, so align 0 there gives 27.
            if ((DeviceManager.deviceInstance.getScreenWidth() < 800)
                            && (DeviceManager.deviceInstance.getScreenHeight() < 800)) {
                // Align values other than 8, 0 or 16 leave fontSize at 0.
                if (stateField.getAlign() == 8) {
                    fontSize = SMALL_SIZE;
                }
                else if (stateField.getAlign() == 0) {
                    fontSize = MEDIUM_SIZE;
                }
                else if (stateField.getAlign() == 16) {
                    fontSize = LARGE_SIZE;
                }
            }
            else {
                if (stateField.getAlign() == 8) {
                    fontSize = HIGH_SMALL_SIZE;
                }
                else if (stateField.getAlign() == 0) {
                    fontSize = HIGH_MEDIUM_SIZE;
                }
                else if (stateField.getAlign() == 16) {
                    fontSize = HIGH_LARGE_SIZE;
                }
            }

            newF = new FontMeasure(Typeface.create(fontType, fontStyle), fontSize, fontUnderline);
            fontCache.put(stateField, newF);
        }
        return newF;
    }

    public static int getLineHeight(FontAttributes stateField)
    {
        FontMeasure f = getFont(stateField);
        // Paint.getFontMetricsInt fills f.metrics and returns the recommended line spacing, which
        // becomes the line height.
        return f.paint.getFontMetricsInt(f.metrics);
    }
}
