/*
 * Wraps one anti-aliased Paint set up with a typeface, text size and underline flag. It caches
 * that Paint's integer font metrics when built, logs them, and measures single characters.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

public final class FontMeasure {
    public final Paint paint = new Paint(1);
    private final char[] charBuf = new char[1];
    public Paint.FontMetricsInt metrics;

    public FontMeasure(Typeface typeface, int size, boolean underline) {
        this.paint.setTypeface(typeface);
        this.paint.setTextSize(size);
        this.paint.setUnderlineText(underline);
        this.metrics = this.paint.getFontMetricsInt();
        Log.d("Font", "ascent:" + this.metrics.ascent + "_descent:" + this.metrics.descent + " top:" + this.metrics.top + "_bottom:" + this.metrics.bottom + " leading:" + this.metrics.leading);
    }

    /**
     * Reuses the one-element buffer instead of allocating per call. The float width is cut to int
     * toward zero, so 7.8 becomes 7.
     */
    public final int measureChar(char ch) {
        this.charBuf[0] = ch;
        return (int)this.paint.measureText(this.charBuf, 0, 1);
    }
}
