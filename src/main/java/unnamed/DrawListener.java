package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws the screen buffer onto the display surface; the rect is the part to draw, or null for all.
 */
public interface DrawListener {
    /**
     * A null rect means the whole buffer must be drawn, not just a part.
     */
    void draw(Canvas canvas, Rect dirtyScreenRect);
}
