package unnamed;

import com.ea.android.eadroid.core.DeviceManager;

import java.io.IOException;

/**
 * Base image type; creation and loading go through DeviceManager.engine, and this base reports
 * size 0 and is immutable.
 */
public class Image {

    // for creating images
    public static Image createBlank(int width, int height) {

        // Zero or negative sizes are rejected before the engine is asked.
        if ((width <= 0) || (height <= 0)) {

            throw new IllegalArgumentException();
        }

        return DeviceManager.deviceInstance.createImage(width, height);
    } // createBlank(int, int)

    // for copying image
    public static Image copyImage(Image source) {
        return DeviceManager.deviceInstance.copyImage(source);
    } // copyImage(Image)

    // for cropping image
    public static Image cropImage(Image source, int x, int y, int width, int height) {
        return DeviceManager.deviceInstance.cropImage(source, x, y, width, height); 
    } // cropImage(Image, int, int, int, int)


    // for loading images
    public static Image loadImage(String name) throws IOException {

        return DeviceManager.deviceInstance.loadImage(name);
    } // loadImage(String)

    // for decoding images
    public static Image decodeImage(byte[] data, int offset) {
        return DeviceManager.deviceInstance.decodeImage(data, offset);
    } // decodeImage(byte[], int)


    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    /**
     * Fills nothing in this base class.
     */
    public void getRGB(int[] argb, int offset, int sx, int width) {

    } // getRGB(int[], int, int, int)


    /**
     * Always throws here because the base image is immutable.
     */
    public GraphicsBase getGraphics() {
        throw new IllegalStateException("Image is immutable");
    }

    public boolean isMutable() {
        return false;
    }
} // Image
