/*
 * Cuts images into tiles of one shared size and draws or crops them by a running cell number.
 * addTiles checks that an image splits evenly into that size, appends the image, and records the
 * source x, y and image slot of each cell in three parallel arrays. New cells are numbered row by
 * row after those already stored. paint draws a cell using the shared anchor, either as the whole
 * image or as a region of it.
 */
package unnamed;

public final class TileMap2 {
    /**
     * Per-image arrays kept in parallel and doubled together when full; fullSize marks an image
     * that is exactly one tile.
     */
    private Image[] images = new Image[1];
    private boolean[] fullSize = new boolean[1];
    private int imageCount;
    /**
     * Source x of each cell; tileY and imageIndex share the same cell numbering.
     */
    private int[] tileX;
    private int[] tileY;
    private int[] imageIndex;
    /**
     * Zero until the first image; every later image must use the same tile size.
     */
    public int tileWidth;
    private int tileHeight;
    public int cellCount = 0;
    public int anchor = 20;

    public TileMap2() {
    }

    /**
     * Splits the image into equal columns in one row. Example: 96 by 32 with 3 columns gives
     * 32-wide cells at x 0, 32 and 64. A width of 100 with 3 columns throws, and 0 columns divides
     * by zero.
     */
    public TileMap2(Image image, int columns) {
        int width = image.getWidth();
        int height = image.getHeight();
        int cellWidth = width / columns;
        int rows = 1;
        this.addTiles(image, width, height, cellWidth, height / rows);
    }

    private void addTiles(Image image, int width, int height, int cellWidth, int cellHeight) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Rejects empty sizes, areas larger than the image, sizes not divisible by the cell size,
        // and a cell size that differs from earlier images.
        if (width > 0 && height > 0 && 0 + width <= imageWidth && 0 + height <= imageHeight && cellWidth > 0 && cellHeight > 0 && width % cellWidth == 0 && height % cellHeight == 0 && (this.tileWidth <= 0 || cellWidth == this.tileWidth) && (this.tileHeight <= 0 || cellHeight == this.tileHeight)) {
            if (this.imageCount >= this.images.length) {
                Image[] grownImages = new Image[this.images.length << 1];
                boolean[] grownFullSize = new boolean[grownImages.length];
                System.arraycopy(this.images, 0, grownImages, 0, this.images.length);
                System.arraycopy(this.fullSize, 0, grownFullSize, 0, this.fullSize.length);
                this.images = grownImages;
                this.fullSize = grownFullSize;
            }

            this.images[this.imageCount] = image;
            this.fullSize[this.imageCount++] = width == cellWidth && height == cellHeight;
            this.tileWidth = cellWidth;
            this.tileHeight = cellHeight;
            int columns = width / cellWidth;
            int rows = height / cellHeight;
            // Capacity starts at the current array length, or at exactly the needed count the
            // first time, and doubles until it fits.
            int needed = this.cellCount + columns * rows;
            int capacity;
            if (this.tileX != null) {
                capacity = this.tileX.length;
            } else {
                capacity = needed;
            }

            while(capacity < needed) {
                capacity <<= 1;
            }

            int row;
            // All three cell arrays are replaced together, copying only the cellCount entries in
            // use.
            if (this.tileX == null || capacity > this.tileX.length) {
                int[] grown = new int[capacity];
                if (this.tileX != null) {
                    System.arraycopy(this.tileX, 0, grown, 0, this.cellCount);
                }

                this.tileX = grown;
                grown = new int[capacity];
                if (this.tileY != null) {
                    System.arraycopy(this.tileY, 0, grown, 0, this.cellCount);
                }

                this.tileY = grown;
                grown = new int[capacity];
                if (this.imageIndex != null) {
                    System.arraycopy(this.imageIndex, 0, grown, 0, this.cellCount);
                }

                this.imageIndex = grown;
            }

            for(row = 0; row < rows; ++row) {
                for(int column = 0; column < columns; ++column) {
                    this.tileX[this.cellCount] = column * cellWidth + 0;
                    this.tileY[this.cellCount] = row * cellHeight + 0;
                    this.imageIndex[this.cellCount] = this.imageCount - 1;
                    ++this.cellCount;
                }
            }

        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * cell must be below cellCount; the tile is cropped from its image at the stored source
     * position.
     */
    public final Image getTile(int cell) {
        int index = this.imageIndex[cell];
        Image tile = Image.cropImage(this.images[index], this.tileX[cell], this.tileY[cell], this.tileWidth, this.tileHeight);
        return tile;
    }

    public final void setAnchor() {
        this.anchor = 33;
    }

    public final void paint(GraphicsBase g, int cell, int x, int y) {
        int index = this.imageIndex[cell];
        // A one-tile image is drawn whole; otherwise only its cell region is drawn, untransformed.
        if (this.fullSize[index]) {
            g.drawImage(this.images[index], x, y, this.anchor);
        } else {
            g.drawImageRegion(this.images[index], this.tileX[cell], this.tileY[cell], this.tileWidth, this.tileHeight, 0, x, y, this.anchor);
        }
    }

    // The name the player and role screens call paint by.
    public final void drawAnimStep(GraphicsBase g, int cell, int x, int y) {
        this.paint(g, cell, x, y);
    }
}
