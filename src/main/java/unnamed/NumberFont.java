package unnamed;

/**
 * A bitmap font whose glyphs are the cells of a TileMap2: the i-th character of the glyph string
 * is drawn with cell i. Used for the battle damage numbers, the level digits and the soft-key
 * labels. A character that is not in the glyph string leaves an empty cell.
 */
public final class NumberFont {
    private final TileMap2 tiles;
    private final String glyphs;
    // Graphics anchor of the whole text (LEFT 4, HCENTER 1, RIGHT 8, TOP 16, VCENTER 2, BOTTOM 32).
    private int anchor = 20;

    public NumberFont(TileMap2 tiles, String glyphs) {
        this.tiles = tiles;
        this.glyphs = glyphs;
    }

    public final void setAlign(int anchor) {
        this.anchor = anchor;
    }

    // setAlign under the names the level digits (ItemMenu) and the soft-key labels use.
    public final void setSpacing(int anchor) {
        this.setAlign(anchor);
    }

    public final void setColumnTable(int anchor) {
        this.setAlign(anchor);
    }

    /**
     * Draws the text as one row of cells placed by the anchor: the horizontal part is applied to
     * the row's width, the vertical part to each cell.
     */
    public final void drawText(GraphicsBase g, String text, int x, int y) {
        // Every character takes one cell width, even one that is not in the glyph string. For
        // example, 3 characters with tileWidth 8 give a width of 24, and HCENTER moves x left by
        // 12.
        int width = text.length() * this.tiles.tileWidth;
        if ((this.anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((this.anchor & 8) != 0) {
            x -= width;
        }

        int cellAnchor = this.tiles.anchor;
        int vertical = this.anchor & (2 | 16 | 32);
        // Each cell is drawn left-anchored at its own x and keeps the text's vertical anchor, TOP
        // when none is given. For example, HCENTER|TOP (17) gives the cells 16|4 = 20.
        this.tiles.anchor = (vertical != 0 ? vertical : 16) | 4;
        for (int i = 0; i < text.length(); ++i) {
            int cell = this.glyphs.indexOf(text.charAt(i));
            if (cell >= 0) {
                this.tiles.paint(g, cell, x + i * this.tiles.tileWidth, y);
            }
        }
        // The TileMap2's anchor is put back so that other users of the same tiles are unaffected.
        this.tiles.anchor = cellAnchor;
    }
}
