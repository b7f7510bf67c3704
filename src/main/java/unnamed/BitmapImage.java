package unnamed;

import android.graphics.Bitmap;

/**
 * An image that cannot change: a loaded, decoded or cropped picture, or a copy of a mutable image.
 */
public class BitmapImage extends Image {
    /**
     * Set once in the constructor and never replaced, so the image cannot change after it is made.
     */
    private final Bitmap bitmap;

    public BitmapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public BitmapImage(MutableImage source) {
        // The copy is ARGB_8888 and not mutable (false), so later drawing on the source never
        // shows through this image.
        this(source.getBitmap().copy(Bitmap.Config.ARGB_8888, false));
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
        // Offset 0 and origin 0,0: row r of the area starts at argb[r * scan].
        bitmap.getPixels(argb, 0, scan, 0, 0, width, height);
    }
}
