package unnamed;

/**
 * The ground of a tile map. Each cell holds a ground type byte from the map data: its low 7 bits
 * index {@code properties}, whose value is the part (row of {@code tileTable}: image, srcX, srcY,
 * width, height[, transform]) drawn at the cell, or -1 for none; bit 7 marks a cell nobody can
 * walk on.
 */
public final class TileGraph {
    public byte[][] cellTypes;
    public Image[] images;
    public short[][] tileTable;
    public int scrollX;
    public int scrollY;
    public int animFrame;
    public boolean loaded;
    private final int columns;
    private final int rows;
    private final short[] properties;

    public TileGraph(int columns, int rows, short[] properties, short[][] tileTable, Image[] images) {
        this.columns = columns;
        this.rows = rows;
        this.properties = properties;
        this.tileTable = tileTable;
        this.images = images;
    }

    public final void build() {
        // Indexed [row][column]; every cell is type 0 until the map data fills it.
        this.cellTypes = new byte[this.rows][this.columns];
        this.loaded = true;
    }

    /** The ground is drawn from the images on every frame, so there is nothing to rebuild. */
    public final void reload() {
    }

    public final boolean isOpen(int x, int y) {
        // Cells outside the map count as blocked, so callers need no bounds check of their own.
        return x >= 0 && x < this.columns && y >= 0 && y < this.rows && (this.cellTypes[y][x] & 0x80) == 0;
    }

    public final void draw(GraphicsBase g, int viewX, int viewY) {
        if (!this.loaded) {
            return;
        }
        for (int y = 0; y < this.rows; ++y) {
            for (int x = 0; x < this.columns; ++x) {
                // Bit 7 is the blocked flag and is masked off before indexing properties.
                int type = this.cellTypes[y][x] & 0x7f;
                // Types past the property table, or mapped to a negative part, draw nothing.
                if (type >= this.properties.length || this.properties[type] < 0) {
                    continue;
                }
                short[] part = this.tileTable[this.properties[type]];
                int drawX = TileMap.toScreenX(x, y) + viewX + this.scrollX;
                int drawY = TileMap.toScreenY(x, y) + viewY + this.scrollY;
                Image image = this.images[part[0]];
                // Parts wholly off the 240x320 screen are skipped; the part's width and height
                // widen the margin so a part over an edge still draws.
                if (image == null || drawX < -part[3] || drawX > 240 + part[3] || drawY < -part[4] || drawY > 320 + part[4]) {
                    continue;
                }
                // part[5], when present, picks the transform through Cell.order; a five-entry row
                // draws with transform 0.
                g.drawImageRegion(image, part[1], part[2], part[3], part[4], part.length > 5 ? Cell.order[part[5]] : 0, drawX, drawY, 3);
            }
        }
    }
}
