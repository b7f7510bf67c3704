/*
 * Abstract base for map objects that keeps a cell coordinate, several screen positions, an enabled
 * flag and an int packed with small fields. setCellAt turns a cell into screen coordinates through
 * TileMap and writes them into the offset, grid, pixel and origin pairs in one call. setGridAt
 * sets offset, grid and pixel straight from screen values and leaves the cell untouched.
 * Subclasses supply paint and handleInput.
 */
package unnamed;

public abstract class Cell
{

    public int cellX;
    public int cellY;
    public int offsetX;

    public int offsetY;

    private int depth;

    protected byte state;

    public boolean enabled;
    private int pending;
    public int step;
    public int gridX;
    public int gridY;
    public int originX;
    public int originY;

    public int flags;
    public int mode;
    public String label;


	public int pixelX;

	public int pixelY;

    public int packedValue;
    protected static final short[] order = {0, 6, 3, 5, 2, 1, 7, 4};

    public abstract void paint(GraphicsBase g, int mapX, int mapY);

    public abstract boolean handleInput(boolean touch);

    public final void setCell(int x, int y)
    {
        this.cellX = x;
        this.cellY = y;
        this.pending = 0;
    }

    private void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
        this.step = 0;
    }

    private void setGrid(int x, int y)
    {
        this.gridX = x;
        this.gridY = y;
    }

    protected final void setOrigin(int x, int y, int dir)
    {
        this.originX = x;
        this.originY = y;
        this.depth = dir;
    }

    public final void setEnabled(boolean value)
    {
        this.enabled = value;
    }

    public final void setPixel(int px, int py)
    {
        this.pixelX = px;
        this.pixelY = py;
    }

    public final void setState(byte code)
    {
        // The stored state is one less than the given code, so setState(1) stores 0.
        this.state = (byte)(code - 1);
    }

    protected final void setPixelFromCell(int cellX, int cellY)
    {
        setPixel(TileMap.toScreenX(cellX, cellY), TileMap.toScreenY(cellX, cellY));
    }

    /**
     * Selectors 0 and 1 give the low two nibbles, 2 and 3 the bytes at bits 8 and 16, 4 the top
     * byte, and any other selector gives -1; for packedValue 0x12345678, selector 1 gives 7 and
     * selector 2 gives 0x56, while a byte of 0xAB comes back as -85.
     */
    public final byte getNibble(byte which)
    {
        byte value = -1;
        switch (which)
        {
            case 0:
                value = (byte)(this.packedValue & 0xF);
                break;
            case 1:
                value =(byte)((this.packedValue & 0xF0) >> 4);
                break;
            case 2:
                value = (byte)((this.packedValue >> 8 & 255));
                break;
            case 3:
                value =(byte)((this.packedValue >> 16 & 255));
                break;
            case 4:
                value = (byte)(this.packedValue >> 24);
        }
        return value;
    }

    public final void setCellAt(int x, int y)
    {
        int sx = TileMap.toScreenX(x, y);
        int sy = TileMap.toScreenY(x, y);
        setCell(x, y);
        setOffset(sx, sy);
        setGrid(sx, sy);
        setPixelFromCell(x, y);
        // The origin takes the same screen point with depth reset to 0.
        setOrigin(sx, sy, 0);
    }

    /**
     * The arguments are screen coordinates; cellX, cellY and the origin keep their old values.
     */
    public final void setGridAt(int x, int y)
    {

        setOffset(x, y);
        setGrid(x, y);
        setPixel(x, y);
    }

    public final boolean isAt(int x, int y)
    {
        // Matches only while pending is 0, which setCell sets.
        return (x == this.cellX) && (y == this.cellY) && (this.pending == 0);
    }


    /** EquipScreen marks its player sprites with this: players do not block cells. */
    public final void setVisible(boolean value)
    {
        this.setEnabled(value);
    }
}
