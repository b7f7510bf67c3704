/*
 * Draws a looping multi-part animation fixed at a map cell. For any part whose image is missing,
 * it draws a whole fallback image from a numbered PNG resource. The frame follows the shared
 * MainMIDlet.counter shifted by state. mode and flags both widen the horizontal culling range and
 * choose the fallback image. The sprite never moves: handleInput does nothing and returns false.
 */
package unnamed;

import game.MainMIDlet;

public final class PlaceholderSprite extends Cell {
    /**
     * Fallback images 1 to 4 sit at indexes 0 to 3, shared by all instances and loaded on demand.
     */
    private static Image[] imageCache = new Image[4];
    public Image[] images;
    private short[][] animFrames;
    public short[][] parts;
    /**
     * For each fallback image, the x and y adjustments added after centring, indexed like
     * imageCache.
     */
    private static final short[][] anchorOffsets = {new short[]{3, -16}, new short[]{-2, -39},
            new short[]{-2, -32}, new short[]{10, -35}};

    protected PlaceholderSprite(int gridX, int gridY, short[][] animFrames, short[][] parts, Image[] images, int packedValue) {
        setCellAt(gridX, gridY);
        this.animFrames = animFrames;
        this.parts = parts;
        this.images = images;
        this.packedValue = packedValue;
        // state is the low four bits of packedValue, so each frame lasts 2 to the power state
        // counter ticks.
        setState((byte) (packedValue & 0x0F));
        mode = getNibble((byte) 3);
        flags = getNibble((byte) 4);
        // Every new instance drops the shared cache, so fallback images load again on the next
        // paint.
        imageCache = null;
    }

    public static final void clearCache() {
        imageCache = null;
    }

    @Override
    public final void paint(GraphicsBase g, int offsetX, int offsetY) {
        int drawX = offsetX + this.offsetX;
        int drawY = offsetY + this.offsetY;
        // The left limit is -16 * flags and the right limit 240 + 16 * mode, so flags 2 and mode 3
        // give -32 to 288.
        if (drawX < -flags << 4 || drawX > (mode << 4) + 240 || drawY < -8 || drawY > 368)
            return;
        short[] frame = animFrames[(MainMIDlet.counter >> state) % animFrames.length];
        int partCount = frame.length / 3;
        for (int i = 0; i < partCount; i++) {
            short[] part = parts[frame[i * 3]];
            // Parts are centred on the anchor plus the frame offset.
            int px = drawX - (part[3] >> 1) + frame[i * 3 + 1];
            int py = drawY - (part[4] >> 1) + frame[i * 3 + 2];
            short t = part.length > 5 ? Cell.order[part[5]] : 0;
            Image img = images[part[0]];
            if (images[part[0]] == null) {
                try {
                    int idx;
                    // The fallback number is the smaller of mode and flags, capped at 4, so mode 6
                    // and flags 3 load "/3.png". A number of 0 gives index -1, which throws and is
                    // caught, leaving the part undrawn.
                    if (mode <= flags) {
                        if (mode > 4)
                            idx = 4;
                        else
                            idx = mode;
                    } else {
                        if (flags > 4)
                            idx = 4;
                        else
                            idx = flags;
                    }
                    if (imageCache == null) {
                        imageCache = new Image[4];
                    }
                    if (imageCache[idx - 1] == null) {
                        imageCache[idx - 1] = Image.loadImage("/" + idx + ".png");
                    }
                    px = (drawX - (imageCache[idx - 1].getWidth() >> 1)) + anchorOffsets[idx - 1][0];
                    py = (drawY - (imageCache[idx - 1].getHeight() >> 1)) + anchorOffsets[idx - 1][1];
                    img = imageCache[idx - 1];
                    // The part row is rewritten to cover the whole fallback image, and it stays
                    // changed for later paints.
                    part[1] = 0;
                    part[2] = 0;
                    part[3] = (short) imageCache[idx - 1].getWidth();
                    part[4] = (short) imageCache[idx - 1].getHeight();
                } catch (Exception ignored) {
                }
            }
            // A part whose image and placeholder are both missing is skipped.
            if (img == null)
                continue;
            g.drawImageRegion(img, part[1], part[2], part[3], part[4], t, px, py, 20);
        }
    }

    /**
     * The sprite never moves and never consumes input.
     */
    @Override
    public final boolean handleInput(boolean flag) {
        return false;
    }
}
