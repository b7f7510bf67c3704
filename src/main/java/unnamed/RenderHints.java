package unnamed;

/**
 * The part of the screen buffer to show, in buffer pixels.
 */
public final class RenderHints {
    /**
     * All four edges start at 0, an empty area, until they are set.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    public RenderHints() {
    }
}
