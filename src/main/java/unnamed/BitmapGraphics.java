package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Draws on an Android bitmap (the device's screen buffer or a mutable image). Coordinates are
 * translated by the offset, drawing is clipped to the clip rectangle, and the layer is the colour.
 * Anchors: 1 horizontal centre, 2 vertical centre, 4 left, 8 right, 16 top, 32 bottom, 64
 * baseline; 0 means top left.
 */
public class BitmapGraphics extends GraphicsBase {
    private final Canvas canvas;
    private final int bitmapWidth;
    private final int bitmapHeight;
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private FontAttributes font = FontAttributes.getDefault();
    // The clip rectangle in bitmap pixels (without the offset).
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public BitmapGraphics(Bitmap bitmap) {
        canvas = new Canvas(bitmap);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // Sets the start state so the clip fields and the paint match the canvas from the first
        // draw.
        flush();
    }

    /**
     * Back to the start state: no offset, full clip, black, default font.
     */
    @Override
    public void flush() {
        // Translating by minus the offset brings it to zero; offset (10, 5) becomes a translate by
        // (-10, -5).
        super.translate(-getOffsetX(), -getOffsetY());
        setClip(0, 0, bitmapWidth, bitmapHeight);
        setLayer(0);
        font = FontAttributes.getDefault();
    }

    @Override
    public void setLayer(int color) {
        super.setLayer(color);
        // Alpha is always forced to opaque, so 0xFF0000 is drawn as 0xFFFF0000.
        paint.setColor(0xFF000000 | color);
    }

    @Override
    public void attachModel(FontAttributes model) {
        // A null model falls back to the default font.
        font = model != null ? model : FontAttributes.getDefault();
    }

    @Override
    public FontAttributes getModel() {
        return font;
    }

    // The clip, as seen with the current offset: x, y, width and height.
    @Override
    public int getHeight() {
        return clipX - getOffsetX();
    }

    @Override
    public int getClipX() {
        return clipY - getOffsetY();
    }

    @Override
    public int getWidth() {
        return clipWidth;
    }

    @Override
    public int getSelectedIndex() {
        return clipHeight;
    }

    /**
     * Sets the clip rectangle.
     */
    @Override
    public void clearRegion(int x, int y, int width, int height) {
        // The arguments are in offset coordinates, while the clip fields are kept in bitmap
        // pixels.
        setClip(x + getOffsetX(), y + getOffsetY(), width, height);
    }

    /**
     * Narrows the clip rectangle to its intersection with the given one.
     */
    @Override
    public void clipRect(int x, int y, int width, int height) {
        int left = Math.max(clipX, x + getOffsetX());
        int top = Math.max(clipY, y + getOffsetY());
        int right = Math.min(clipX + clipWidth, x + getOffsetX() + width);
        int bottom = Math.min(clipY + clipHeight, y + getOffsetY() + height);
        // When the rectangles do not meet, the clip gets a size of zero rather than a negative
        // one. A clip of 0..100 meeting 150..200 gives width 0.
        setClip(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    private void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        // Dropping back to the base save level discards the old clip, so a new clip can be wider.
        // The save that follows lets the next call drop this one in turn.
        canvas.restoreToCount(1);
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        int left = x + getOffsetX();
        int top = y + getOffsetY();
        canvas.drawRect(left, top, left + width, top + height, paint);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.STROKE);
        int left = x + getOffsetX();
        int top = y + getOffsetY();
        // The half-pixel shift puts the stroke on pixel centres, so a rectangle of width 10 covers
        // 11 pixel columns.
        canvas.drawRect(left + 0.5f, top + 0.5f, left + width + 0.5f, top + height + 0.5f, paint);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1 + getOffsetX() + 0.5f, y1 + getOffsetY() + 0.5f, x2 + getOffsetX() + 0.5f,
                y2 + getOffsetY() + 0.5f, paint);
        // Android leaves out a line's end point, so it is drawn here as a separate point.
        canvas.drawPoint(x2 + getOffsetX() + 0.5f, y2 + getOffsetY() + 0.5f, paint);
    }

    @Override
    public void drawString(String text, int x, int y, int anchor) {
        Paint textPaint = TextMetrics.getFont(font).paint;
        // The font's paint takes the current colour, including its forced opaque alpha.
        textPaint.setColor(paint.getColor());
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        int width = (int) textPaint.measureText(text);
        int left = x + getOffsetX();
        if ((anchor & 1) != 0) {
            left -= width / 2;
        } else if ((anchor & 8) != 0) {
            left -= width;
        }
        int baseline = y + getOffsetY();
        if ((anchor & 32) != 0) {
            // Ascent is negative, so the top anchor moves the baseline down; the bottom anchor
            // moves it up by the descent.
            baseline -= metrics.descent;
        } else if ((anchor & 64) == 0) {
            baseline -= metrics.ascent;
        }
        canvas.drawText(text, left, baseline, textPaint);
    }

    @Override
    public void drawImage(Image image, int x, int y, int anchor) {
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    /**
     * Draws a part of the image, turned by a sprite transform: 0 none, 1 mirrored and turned 180
     * degrees, 2 mirrored, 3 turned 180, 4 mirrored and turned 270, 5 turned 90, 6 turned 270, 7
     * mirrored and turned 90 (turns are clockwise, the mirror is about the vertical axis).
     */
    @Override
    public void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform,
            int x, int y, int anchor) {
        // Mutable and immutable images keep their bitmaps in different classes.
        Bitmap bitmap = image.isMutable() ? ((MutableImage) image).getBitmap() : ((BitmapImage) image).getBitmap();
        // The region is first moved to the origin, then transformed, then placed at its anchored
        // position.
        matrix.setTranslate(-srcX, -srcY);
        // Transforms 4 to 7 swap the sides: a 30 x 20 region turned 90 degrees takes up 20 x 30.
        int boxWidth = transform >= 4 ? height : width;
        int boxHeight = transform >= 4 ? width : height;
        switch (transform) {
            case 1:
                matrix.postScale(1, -1);
                matrix.postTranslate(0, height);
                break;
            case 2:
                matrix.postScale(-1, 1);
                matrix.postTranslate(width, 0);
                break;
            case 3:
                matrix.postRotate(180);
                matrix.postTranslate(width, height);
                break;
            case 4:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.postRotate(90);
                matrix.postTranslate(height, 0);
                break;
            case 6:
                matrix.postRotate(270);
                matrix.postTranslate(0, width);
                break;
            case 7:
                matrix.postRotate(90);
                matrix.postScale(1, -1);
                matrix.postTranslate(height, width);
                break;
            default:
                break;
        }
        int left = x + getOffsetX() - anchorX(boxWidth, anchor);
        int top = y + getOffsetY() - anchorY(boxHeight, anchor);
        matrix.postTranslate(left, top);
        canvas.save();
        // Clipping to the box hides the parts of the bitmap outside the source region.
        canvas.clipRect(left, top, left + boxWidth, top + boxHeight);
        canvas.drawBitmap(bitmap, matrix, null);
        // Restores the clip that setClip set.
        canvas.restore();
    }

    /**
     * Draws ARGB pixels with their alpha; scan is the number of ints per row.
     */
    @Override
    public void drawRgb(int[] rgb, int scan, int x, int y, int width, int height) {
        // Each call copies the pixels, starting at index 0, into a new bitmap.
        Bitmap pixels = Bitmap.createBitmap(rgb, 0, scan, width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(pixels, x + getOffsetX(), y + getOffsetY(), null);
    }

    private static int anchorX(int width, int anchor) {
        if ((anchor & 1) != 0) {
            return width / 2;
        }
        return (anchor & 8) != 0 ? width : 0;
    }

    private static int anchorY(int height, int anchor) {
        if ((anchor & 2) != 0) {
            return height / 2;
        }
        return (anchor & 32) != 0 ? height : 0;
    }
}
