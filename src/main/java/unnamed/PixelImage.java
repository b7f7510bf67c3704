/*
 * Keeps an image as packed colour ints, one row after another, so it can be recoloured in memory
 * and drawn with drawRgb. It starts either from a copy of an Image's pixels or from one colour
 * filled in, then toGrayscale rewrites the array in place and draw places it by an anchor code.
 */
package unnamed;

public final class PixelImage {
    private int width;
    private int height;
    private int[] pixels;

    public PixelImage(Image image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        // One int per pixel, with a row stride equal to the width.
        this.pixels = new int[this.width * this.height];
        image.getRGB(this.pixels, this.width, this.width, this.height);
        if (image.isMutable()) {
            image.getGraphics();
        }

    }

    private PixelImage(int[] pixels, int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * Every pixel gets color; a zero width or height gives an empty array.
     */
    public static PixelImage createFilled(int width, int height, int color) {
        int[] pixels = new int[width * height];

        for(int i = 0; i < pixels.length; ++i) {
            pixels[i] = color;
        }

        return new PixelImage(pixels, width, height);
    }

    public final void toGrayscale() {
        for(int i = 0; i < this.pixels.length; ++i) {
            // The weights 76, 150 and 29 sum to 255 out of 256, so white maps to 254 and pure red
            // to 75.
            int gray = ((this.pixels[i] >> 16 & 255) * 76 + (this.pixels[i] >> 8 & 255) * 150 + (this.pixels[i] & 255) * 29) >> 8;
            // Clears the colour bits but keeps the top byte, then writes gray into all three
            // channels.
            this.pixels[i] &= ~16777215;
            this.pixels[i] |= gray << 16;
            this.pixels[i] |= gray << 8;
            this.pixels[i] |= gray;
        }

    }

    /**
     * Anchor 3 centres on both axes, 20 treats x, y as the top left, 40 as the bottom right, and
     * the others mix these per axis; any other code draws nothing. Example: 30 by 20 at (100, 50)
     * with anchor 3 starts at (85, 40).
     */
    public final void draw(GraphicsBase g, int x, int y, int anchor) {
        int halfWidth = this.width >> 1;
        int halfHeight = this.height >> 1;
        switch (anchor) {
            case 3:
                g.drawRgb(this.pixels, this.width, x - halfWidth, y - halfHeight, this.width, this.height);
                break;
            case 6:
                g.drawRgb(this.pixels, this.width, x - 0, y - halfHeight, this.width, this.height);
                break;
            case 10:
                g.drawRgb(this.pixels, this.width, x - this.width, y - halfHeight, this.width, this.height);
                break;
            case 17:
                g.drawRgb(this.pixels, this.width, x - halfWidth, y - 0, this.width, this.height);
                break;
            case 20:
                g.drawRgb(this.pixels, this.width, x - 0, y - 0, this.width, this.height);
                break;
            case 24:
                g.drawRgb(this.pixels, this.width, x - this.width, y - 0, this.width, this.height);
                break;
            case 33:
                g.drawRgb(this.pixels, this.width, x - halfWidth, y - this.height, this.width, this.height);
                break;
            case 36:
                g.drawRgb(this.pixels, this.width, x - 0, y - this.height, this.width, this.height);
                break;
            case 40:
                g.drawRgb(this.pixels, this.width, x - this.width, y - this.height, this.width, this.height);
        }

    }
}
