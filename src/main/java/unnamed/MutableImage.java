package unnamed;

import android.graphics.Bitmap;

/**
 * An image that can be drawn on; it starts white.
 */
public class MutableImage extends Image {
    private final Bitmap bitmap;

    public MutableImage(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so it is filled with opaque white to
        // match the class contract.
        bitmap.eraseColor(0xFFFFFFFF);
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * Copies the top-left width x height pixels as ARGB, scan ints per row.
     */
    @Override
    public void getRGB(int[] argb, int scan, int width, int height) {
        // The row stride is scan, so scan must be at least width and argb must hold (height - 1) *
        // scan + width ints.
        bitmap.getPixels(argb, 0, scan, 0, 0, width, height);
    }

    @Override
    public GraphicsBase getGraphics() {
        return new BitmapGraphics(bitmap);
    }

    @Override
    public boolean isMutable() {
        return true;
    }
}
