/*
 * Checks BitmapGraphics drawing into a 20×20 ARGB bitmap. One test bounds a fill with a translate
 * offset and a clip, reads the clip back through the getters, and shows that flush clears both.
 * The other test places a 2×1 image region by transform and anchor, and blends half-alpha RGB data
 * over an opaque fill.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapGraphicsTest {
    /**
     * setLayer takes a 24-bit RGB value, and a fill reads back with full alpha, so 0xFF0000
     * compares equal to RED.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    @Test
    public void clipAndOffsetBoundDrawingAndFlushResetsThem() {
        Bitmap target = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        BitmapGraphics g = new BitmapGraphics(target);
        g.translate(5, 5);
        g.clipRect(0, 0, 10, 10);
        g.setLayer(0xFF0000);
        // The fill spans more than the whole bitmap, but with offset 5 the clip covers only 5..14
        // on both axes, so pixels 4 and 15 stay transparent.
        g.fillRect(-5, -5, 30, 30);
        assertEquals(RED, target.getPixel(5, 5));
        assertEquals(RED, target.getPixel(14, 14));
        assertEquals(0, target.getPixel(4, 4));
        assertEquals(0, target.getPixel(15, 15));
        // The clip as RichText saves it: x, y, width, height, seen through the offset.
        assertEquals(0, g.getHeight());
        assertEquals(0, g.getClipX());
        assertEquals(10, g.getWidth());
        assertEquals(10, g.getSelectedIndex());

        // After flush, the offset and clip no longer apply and the colour reads back as opaque
        // black, so the 20×20 fill reaches both corners.
        g.flush();
        g.fillRect(0, 0, 20, 20);
        assertEquals(0xFF000000, target.getPixel(0, 0));
        assertEquals(0xFF000000, target.getPixel(19, 19));
    }

    @Test
    public void imageRegionsFollowTheirTransformAndAnchorAndRgbBlends() {
        MutableImage image = new MutableImage(2, 1);
        image.getBitmap().setPixel(0, 0, RED);
        image.getBitmap().setPixel(1, 0, BLUE);
        Bitmap target = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        BitmapGraphics g = new BitmapGraphics(target);

        g.drawImageRegion(image, 0, 0, 2, 1, 2, 20, 20, 8 | 32); // mirrored, bottom right
        // The bottom-right anchor puts the region's corner at (20,20), so its two pixels land at x
        // 18 and 19, blue before red because of the mirroring.
        assertEquals(BLUE, target.getPixel(18, 19));
        assertEquals(RED, target.getPixel(19, 19));
        g.drawImageRegion(image, 0, 0, 2, 1, 5, 0, 0, 0); // turned 90 degrees clockwise
        assertEquals(RED, target.getPixel(0, 0));
        assertEquals(BLUE, target.getPixel(0, 1));
        assertEquals(0, target.getPixel(1, 0));
        // Anchor 1|2 centres the 2×1 image on (10,10), so it spans x 9..10 on row 10.
        g.drawImage(image, 10, 10, 1 | 2); // centred
        assertEquals(RED, target.getPixel(9, 10));
        assertEquals(BLUE, target.getPixel(10, 10));

        g.setLayer(0);
        g.fillRect(0, 5, 4, 4);
        g.drawRgb(new int[] {0x80FFFFFF, 0, 0x80FFFFFF, 0}, 2, 0, 5, 1, 2);
        // The half-alpha white blends over the black fill to about 0x80 per channel, while (1,5)
        // stays opaque black.
        int blended = target.getPixel(0, 6) & 0xFF;
        assertTrue(blended > 0x70 && blended < 0x90);
        assertEquals(0xFF000000, target.getPixel(1, 5));
    }
}
