/*
 * Loads an isometric map from a binary stream and then keeps it updated and drawn each frame. The
 * constructor reads images, tile data, part styles, actor definitions, markers and a packed cell
 * grid in a fixed order, and loadMap turns them into a TileGraph, actor sprites and placeholder
 * sprites. tileGrid records which grid cells non-enabled cells occupy; PathFinder reads it through
 * isWalkable, and moveActor reads it to redirect blocked moves. update eases the view toward its
 * target, moves cells to the grid cell under their pixel position, and rebuilds and sorts
 * visibleTiles; draw paints from that list, so update must run first.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TileMap extends PathFinder {
    /**
     * When false, draw skips every ActorSprite; the constructor sets it back to true.
     */
    public static boolean drawAllTiles = true;

    /**
     * Pixel offset added to map coordinates when drawing; update moves it 4 pixels per axis per
     * call toward targetViewX/targetViewY.
     */
    public int viewX;

    public int viewY;

    public int columns;

    public int rows;

    public TileGraph tileGraph;

    /**
     * Scroll destination, set by setView and snapped to the current view by resetView.
     */
    private int targetViewX;

    private int targetViewY;

    /**
     * Set true at the end of loadMap and whenever update finds the view at its target; setView
     * clears it.
     */
    private boolean ready;

    /**
     * Occupancy grid indexed [row][column]. registerTile and update write only non-enabled cells
     * into it, across each cell's footprint.
     */
    private Cell[][] tileGrid;

    /**
     * When set, update recentres the view on this cell every call and limits visibleTiles to a
     * window around it.
     */
    private Cell focusTile;

    public Vector tiles = new Vector();

    /**
     * Actor sprites in load order; a map cell's actor byte is a 1-based index into this list.
     */
    public Vector actors = new Vector();

    /**
     * Subset of tiles rebuilt by update and sorted into draw order.
     */
    private Vector visibleTiles = new Vector();

    public Vector overlays = new Vector();

    public TileMap(DataInputStream resourceStream) {
        // Any read error or bad index lands in the empty catch, so loadMap does not run, tileGraph
        // stays null and ready stays false.
        try {
            TileMap.drawAllTiles = true;
            // Each image entry is an int byte count followed by that many encoded bytes; a count
            // of 0 or -1 leaves the slot null.
            Image[] materials = new Image[resourceStream.readInt()];
            for (int i = 0, length = materials.length; i < length; ++i) {
                int count;
                if ((count = resourceStream.readInt()) == 0 || count == -1) {
                    continue;
                }

                byte[] rawData = new byte[count];
                resourceStream.readFully(rawData);
                materials[i] = Image.decodeImage(rawData, rawData.length);
            }

            // Both sizes are signed bytes, so each is at most 127; width*height shorts follow,
            // with the first index in the outer loop.
            int width = resourceStream.readByte();
            int height = resourceStream.readByte();
            short[][] tileMatrix = new short[width][height];
            for (int y = 0; y < width; ++y) {
                for (int x = 0; x < height; ++x) {
                    tileMatrix[y][x] = resourceStream.readShort();
                }
            }

            short[] properties = new short[resourceStream.readByte()];
            for (int i = 0; i < properties.length; ++i) {
                properties[i] = resourceStream.readShort();
            }

            // Each part style is an int direction followed by byte-counted groups of shorts;
            // loadMap selects one by a cell's layer byte minus 1.
            short[][][] tilePartStyles = new short[resourceStream.readByte()][][];
            int[] tilePartDirs = new int[tilePartStyles.length];
            for (int i = 0; i < tilePartStyles.length; ++i) {
                tilePartDirs[i] = resourceStream.readInt();
                tilePartStyles[i] = new short[resourceStream.readByte()][];
                for (int j = 0; j < tilePartStyles[i].length; ++j) {
                    tilePartStyles[i][j] = new short[resourceStream.readByte()];
                    for (int k = 0; k < tilePartStyles[i][j].length; ++k) {
                        tilePartStyles[i][j][k] = resourceStream.readShort();
                    }
                }
            }

            // Each actor definition is an int id, a UTF name, then three nested levels of
            // byte-counted short arrays; loadMap builds one ActorSprite per entry.
            short[][][][] animFrames = new short[resourceStream.readByte()][][][];
            int[] animIds = new int[animFrames.length];
            String[] nodeNames = new String[animFrames.length];
            for (int i = 0; i < animFrames.length; ++i) {
                animIds[i] = resourceStream.readInt();
                nodeNames[i] = resourceStream.readUTF();
                animFrames[i] = new short[resourceStream.readByte()][][];
                for (int j = 0; j < animFrames[i].length; ++j) {
                    animFrames[i][j] = new short[resourceStream.readByte()][];
                    for (int k = 0; k < animFrames[i][j].length; ++k) {
                        animFrames[i][j][k] = new short[resourceStream.readByte()];
                        for (int frame = 0; frame < animFrames[i][j][k].length; ++frame) {
                            animFrames[i][j][k][frame] = resourceStream.readShort();
                        }
                    }
                }
            }

            byte[] markerTypes = new byte[resourceStream.readByte()];
            String[] markerNames = new String[markerTypes.length];
            for (int i = 0; i < markerTypes.length; ++i) {
                markerTypes[i] = resourceStream.readByte();
                markerNames[i] = resourceStream.readUTF();
            }

            // Row count then column count are read in that order, since array dimension
            // expressions are evaluated left to right. Each cell int packs four bytes: low byte
            // cell type, then layer, then actor index, then marker index. For example, 0x02000301
            // gives marker 2, no actor, layer 3, type 1.
            int[][] tileMap = new int[resourceStream.readByte()][resourceStream.readByte()];
            for (int y = 0; y < tileMap.length; ++y) {
                for (int x = 0; x < tileMap[y].length; ++x) {
                    tileMap[y][x] = resourceStream.readInt();
                    // the top byte of a map cell is the 1-based marker index
                    byte markerId = (byte) (tileMap[y][x] >> 24);
                    if (markerId != 0) {
                        MapMarker marker = new MapMarker(markerId, x, y, markerTypes[markerId - 1], markerNames[markerId - 1]);
                        this.overlays.addElement(marker);
                    }
                }
            }

            this.loadMap(materials, tileMatrix, tileMap, properties, tilePartStyles, animFrames, nodeNames, tilePartDirs, animIds);
        } catch (Exception e) {
        }
    }

    /**
     * Moves the view one 4-pixel step: 0 and 2 decrease and increase viewY, 1 and 3 decrease and
     * increase viewX, and other values do nothing.
     */
    private void scroll(int direction) {
        switch (direction) {
        case 0:
            this.viewY -= 4;
            break;
        case 1:
            this.viewX -= 4;
            break;
        case 2:
            this.viewY += 4;
            break;
        case 3:
            this.viewX += 4;
            break;
        default:
            break;
        }
    }

    /**
     * Bubble-style passes over adjacent pairs that put the cell to draw first ahead of the other.
     * There are size-1 passes, and each pass compares one pair fewer. The mode and flags footprint
     * extents are scaled by 16 and 8, the same per-tile pixel steps as toScreenX and toScreenY.
     */
    private static void sortTiles(Vector tiles) {
        int i = 0;
        int j = tiles.size() - 1;

        while (i < j) {
            for (int k = 0; k < j - i; ++k) {
                Cell offset = (Cell) tiles.elementAt(k);
                Cell offset1 = (Cell) tiles.elementAt(k + 1);
                // The later cell goes first when it sits higher on screen and its horizontal span
                // lies wholly to the right or left of the earlier cell's span.
                if ((offset1.offsetY < offset.offsetY) && ((offset1.offsetX - (offset1.mode << 4) > offset.offsetX + (offset.flags << 4)) || (offset1.offsetX + (offset1.flags << 4) < offset.offsetX - (offset.mode << 4)))) {
                    // Removing index k twice takes out both cells; inserting offset and then
                    // offset1 at k leaves them swapped.
                    tiles.removeElementAt(k);
                    tiles.removeElementAt(k);
                    tiles.insertElementAt(offset, k);
                    tiles.insertElementAt(offset1, k);
                } else if (offset1.offsetX > offset.offsetX) {
                    if (offset1.offsetY - (offset1.mode - 1 << 3) < offset.offsetY - (offset.flags - 1 << 3)) {
                        tiles.removeElementAt(k);
                        tiles.removeElementAt(k);
                        tiles.insertElementAt(offset, k);
                        tiles.insertElementAt(offset1, k);
                    }
                } else if (offset1.offsetY - (offset1.flags - 1 << 3) < offset.offsetY - (offset.mode - 1 << 3)) {
                    tiles.removeElementAt(k);
                    tiles.removeElementAt(k);
                    tiles.insertElementAt(offset, k);
                    tiles.insertElementAt(offset1, k);
                }
            }

            ++i;
        }

    }

    private void loadMap(Image[] materials, short[][] tileMatrix, int[][] tileMap, short[] properties, short[][][] tilePartStyles, short[][][][] animFrames, String[] nodeNames, int[] tilePartDirs, int[] animIds) {
        // Column count comes from the first row, so the grid needs at least one row.
        this.columns = tileMap[0].length;
        this.rows = tileMap.length;
        this.tileGrid = new Cell[this.rows][this.columns];
        this.tileGraph = new TileGraph(this.columns, this.rows, properties, tileMatrix, materials);
        this.tileGraph.build();
        if (animFrames != null) {
            int count = animFrames.length;

            for (int k = 0; k < count; ++k) {
                // Actors are added in file order, so index k matches the actor byte minus 1 used
                // below. They stay invisible until setImages runs.
                ActorSprite actor = new ActorSprite(nodeNames[k], tileMatrix, animFrames[k], materials, animIds[k]);
                actor.visible = false;

                this.addActor(actor);
            }
        }

        for (int row = 0, rowCount = this.rows; row < rowCount; ++row) {
            for (int column = 0, columnCount = this.columns; column < columnCount; ++column) {
                // The low byte of each cell becomes its TileGraph cell type.
                tileGraph.cellTypes[row][column] = (byte) tileMap[row][column];
                byte layer = (byte) (tileMap[row][column] >> 8 & 255);
                if (layer != 0) {
                    // Placeholders go straight to registerTile, which fills their footprint in
                    // tileGrid unless the anchor cell is already occupied.
                    PlaceholderSprite placeholder = new PlaceholderSprite(column, row, tilePartStyles[layer - 1], tileMatrix, materials, tilePartDirs[layer - 1]);
                    this.registerTile(placeholder);
                }

                byte actorIndex = (byte) (tileMap[row][column] >> 16 & 255);
                if (actorIndex != 0) {
                    // moveTile removes the actor before placing it, so an actor referenced by two
                    // cells ends at the later one in row-major order.
                    ActorSprite actor = (ActorSprite) this.actors.elementAt(actorIndex - 1);
                    this.moveTile(actor, column, row);
                }
            }
        }

        this.ready = true;
    }

    /**
     * Isometric projection: each tile step moves 16 pixels horizontally and 8 vertically. Shift
     * binds looser than subtraction, so this is (x - y) << 4; tile (3,1) gives 32, and toScreenY
     * gives (3+1) << 3 = 32.
     */
    public static int toScreenX(int x, int y) {
        return x - y << 4;
    }

    public static int toScreenY(int x, int y) {
        return x + y << 3;
    }

    /**
     * Inverse of the projection for pixel positions. Screen (32,32) gives (64+32+16)/32 = 3, and
     * toTileY gives (64-32+16)/32 = 1, which recovers tile (3,1). The +16 rounds to the nearest
     * tile, and points where 2y+x+8 is negative return -1, which the bounds checks treat as off
     * the grid.
     */
    public static int toTileX(int x, int y) {
        return (y << 1) + 8 < -x ? -1 : ((y << 1) + x + 16) / 32;
    }

    public static int toTileY(int x, int y) {
        return (y << 1) + 8 < x ? -1 : ((y << 1) - x + 16) / 32;
    }

    /**
     * A cell is free when it is in bounds, is not held by a non-enabled cell in tileGrid, and is
     * open in tileGraph.
     */
    private boolean isFreeCell(int x, int y) {
        Cell cell = this.findOpen(x, y);
        // builds a description of each check; the text itself is not used
        new StringBuffer().append("1:").append(x >= 0).append("2:").append(x < this.columns).append("3:").append(y >= 0)
                .append("4:").append(y < this.rows).append("5:").append(cell == null || cell.enabled).append("6:").append(this.tileGraph.isOpen(x, y))
                .toString();
        return x >= 0 && x < this.columns && y >= 0 && y < this.rows && (cell == null || cell.enabled) && this.tileGraph.isOpen(x, y);
    }

    /**
     * Puts the focus point at screen offset (120,168), the same half-window update uses for
     * visibility, and snaps the target so update does not scroll.
     */
    private void resetView(int focusX, int focusY) {
        this.viewX = 120 - focusX;
        this.viewY = 168 - focusY;
        this.targetViewX = this.viewX;
        this.targetViewY = this.viewY;
    }

    /**
     * Scans overlays from the end, so the most recently added marker at tile (x,y) wins; returns
     * null when none matches.
     */
    public final MapMarker swapNodes(int x, int y) {
        int i = this.overlays.size();

        MapMarker stateMachine;
        do {
            --i;
            if (i < 0) {
                return null;
            }

            stateMachine = (MapMarker) this.overlays.elementAt(i);
        } while (stateMachine.tileX != x || stateMachine.tileY != y);

        return stateMachine;
    }

    public final void update() {
        // Remaining distance to the target; each axis moves at most one 4-pixel step per call.
        int i = this.targetViewX - this.viewX;
        int j = this.targetViewY - this.viewY;
        if (i > 0) {
            this.scroll(3);
        } else if (i < 0) {
            this.scroll(1);
        }

        if (j > 0) {
            this.scroll(2);
        } else if (j < 0) {
            this.scroll(0);
        }

        if (i == 0 && j == 0) {
            this.ready = true;
        }

        // Walks tiles from the end; placeholder sprites never move.
        int k = this.tiles.size();
        while (true) {
            --k;
            if (k < 0) {
                break;
            }

            Cell offset = (Cell) this.tiles.elementAt(k);
            if (!(offset instanceof PlaceholderSprite)) {
                // Moves the cell into the grid cell under its current pixel position.
                // handleInput(true) is paired with handleInput(false) when the cell stays put or
                // moves; when the move is refused, the false call is skipped.
                offset.handleInput(true);
                int offsetX = toTileX(offset.gridX, offset.gridY);
                int offsetY = toTileY(offset.gridX, offset.gridY);

                Cell nextActor = this.findOpen(offsetX, offsetY);
                if (offset.isAt(offsetX, offsetY)) {
                    offset.handleInput(false);

                    continue;
                }

                // A move is allowed in bounds when the moving cell is enabled, or the destination
                // is empty or holds an enabled cell.
                if (offsetX >= 0 && offsetX < this.columns && offsetY >= 0 && offsetY < this.rows && (offset.enabled || nextActor == null || nextActor.enabled)) {
                    if (!offset.enabled) {
                        // Only the anchor entry is moved in tileGrid, not the rest of the
                        // footprint.
                        this.tileGrid[offsetY][offsetX] = offset;
                        this.tileGrid[offset.cellY][offset.cellX] = null;
                    }

                    offset.handleInput(false);
                    offset.setCell(offsetX, offsetY);
                }
            }
        }

        // The recentre overrides the scroll step above, so a focused view follows its cell
        // directly.
        if (this.focusTile != null) {
            this.resetView(this.focusTile.offsetX, this.focusTile.offsetY);
        }

        // Without focus, visible is the tiles Vector itself, so sortTiles reorders tiles in place.
        Vector visible = this.tiles;
        if (this.focusTile != null) {
            int left = this.focusTile.offsetX - 120;
            int right = this.focusTile.offsetX + 120;
            int top = this.focusTile.offsetY - 168;
            int bottom = this.focusTile.offsetY + 168;
            Vector filtered = new Vector();

            for (int index = 0, count = visible.size(); index < count; ++index) {
                Cell tile = (Cell) visible.elementAt(index);
                // Horizontal bounds use the footprint widths; both vertical bounds test offsetY
                // minus mode*16.
                if (tile.offsetX + (tile.flags << 4) > left && tile.offsetX - (tile.mode << 4) < right && tile.offsetY - (tile.mode << 4) > top && tile.offsetY - (tile.mode << 4) < bottom) {
                    filtered.addElement(tile);
                }
            }

            visible = filtered;
        }

        this.visibleTiles = visible;
        sortTiles(this.visibleTiles);
    }

    /**
     * Layers, bottom to top: ground from tileGraph, marker icons, the sorted visible cells, then
     * marker labels. Any exception ends the frame silently.
     */
    public final void draw(GraphicsBase g) {
        try {
            this.tileGraph.draw(g, this.viewX, this.viewY);

            int i = this.overlays.size();
            while (true) {
                --i;
                if (i < 0) {
                    break;
                }

                ((MapMarker) this.overlays.elementAt(i)).drawIcon(g, this.viewX, this.viewY);
            }

            for (int j = 0, count = this.visibleTiles.size(); j < count; ++j) {
                Cell tile = (Cell) this.visibleTiles.elementAt(j);
                int screenY = tile.offsetY + this.viewY;
                // Cells whose screen Y is above -8 are skipped; the loop stops at the first one
                // below 368, so cells after it in sorted order are not drawn.
                if (screenY >= -8) {
                    if (screenY > 368) {
                        break;
                    }

                    if (drawAllTiles) {
                        tile.paint(g, this.viewX, this.viewY);
                    } else if (!(tile instanceof ActorSprite)) {
                        tile.paint(g, this.viewX, this.viewY);
                    }
                }
            }

            i = this.overlays.size();

            while (true) {
                --i;
                if (i < 0) {
                    break;
                }

                ((MapMarker) this.overlays.elementAt(i)).drawLabels(g, this.viewX, this.viewY);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The list never holds duplicates; its order sets the actor indexes that map cells use during
     * loadMap.
     */
    public final synchronized void addActor(ActorSprite actor) {
        if (!this.actors.contains(actor)) {
            this.actors.addElement(actor);
        }
    }

    /**
     * Tries a direction and, if the destination tile is blocked by something other than an actor,
     * falls back along the table below. The tried bitmask stops the search when a direction
     * repeats: 1 fails, then 0, 2, 4 and 6 fail, and 0 repeats, so the method returns. planMove
     * runs with true before each check and with false only for a direction that passes.
     */
    public final void moveActor(ActorSprite actor, byte targetDir) {
        int direction;
        int tried = 0;
        while (true) {
            if ((tried & 1 << targetDir) != 0) {
                return;
            }

            tried |= 1 << targetDir;
            actor.planMove(targetDir, true);
            int cx = toTileX(actor.gridX, actor.gridY);
            int cy = toTileY(actor.gridX, actor.gridY);

            if (!actor.isAt(cx, cy) && !this.isFreeCell(cx, cy)) {
                Cell blockingCell = this.findOpen(cx, cy);
                if (blockingCell != null && blockingCell instanceof ActorSprite) {
                    return;
                }

                // The fallback directions form cycles (0→2→4→6→0), so a fully enclosed actor stops
                // once a direction repeats.
                switch (targetDir) {
                    case 0:
                        direction = 2;
                        break;

                    case 1:
                        direction = 0;
                        break;

                    case 2:
                        direction = 4;
                        break;

                    case 3:
                        direction = 2;
                        break;

                    case 4:
                        direction = 6;
                        break;

                    case 5:
                        direction = 4;
                        break;

                    case 6:
                        direction = 0;
                        break;

                    case 7:
                        direction = 6;
                        break;

                    default:
                        return;
                }

                targetDir = (byte) direction;
                continue;
            }

            actor.planMove(targetDir, false);
            return;
        }
    }

    public final void updateDirection(ActorSprite sprite, int targetX, int targetY) {
        // findPath comes from PathFinder, which tests cells through isWalkable and therefore
        // through tileGrid occupancy.
        sprite.setPath(this.findPath(sprite.cellX, sprite.cellY, targetX, targetY));
    }

    public final synchronized void addTile(Cell tile) {
        // Removing first keeps a re-added cell from appearing twice in tiles.
        this.removeTile(tile);
        this.registerTile(tile);
    }

    public final synchronized void moveTile(Cell tile, int x, int y) {
        this.removeTile(tile);
        tile.setCellAt(x, y);
        this.addTile(tile);
    }

    /**
     * Replaces tileGraph images by index only where the new entry is non-null. It then makes every
     * actor visible, even when resources is null.
     */
    public final void setImages(Image[] resources) {
        int i;
        if (resources != null) {
            for (i = 0; i < resources.length; ++i) {
                if (resources[i] != null) {
                    this.tileGraph.images[i] = resources[i];
                }
            }
        }

        for (i = 0; i < this.actors.size(); ++i) {
            ((ActorSprite) this.actors.elementAt(i)).visible = true;
        }
    }

    /**
     * Occupancy lookup; null for out-of-bounds coordinates and for empty cells.
     */
    public final Cell findOpen(int x, int y) {
        return x >= 0 && x < this.columns && y >= 0 && y < this.rows ? this.tileGrid[y][x] : null;
    }

    public final synchronized void removeActor(ActorSprite actor) {
        this.actors.removeElement(actor);
    }

    /**
     * For non-enabled cells, clears a block extending left and up from the anchor, sized
     * getNibble(3) by getNibble(4) and clipped to bounds. Enabled cells are only dropped from the
     * list.
     */
    public final synchronized void removeTile(Cell tile) {
        if (!tile.enabled) {
            int i = tile.getNibble((byte) 3);

            while (true) {
                --i;
                if (i < 0) {
                    break;
                }

                int j = tile.getNibble((byte) 4);

                while (true) {
                    --j;
                    if (j < 0) {
                        break;
                    }

                    int x = tile.cellX - i;
                    int y = tile.cellY - j;
                    if (x >= 0 && x < this.columns && y >= 0 && y < this.rows) {
                        this.tileGrid[tile.cellY - j][tile.cellX - i] = null;
                    }
                }
            }
        }

        this.tiles.removeElement(tile);
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * Snaps the view onto the tile at once; setView then sets the same target, so the next update
     * sets ready again without scrolling.
     */
    public final void findClosed(int row, int column) {
        this.resetView(toScreenX(row, column), toScreenY(row, column));
        this.setView(row, column);
    }

    public final boolean containsTile(Cell tile) {
        return this.tiles.contains(tile);
    }

    /**
     * Target is the view offset that puts tile (cx,cy) at (120,168); ready stays false until
     * update reaches it.
     */
    public final void setView(int cx, int cy) {
        this.targetViewX = 120 - toScreenX(cx, cy);
        this.targetViewY = 168 - toScreenY(cx, cy);
        this.ready = false;
    }

    /**
     * Passing null ends focus tracking; either way the ground layer's scroll offsets are reset to
     * zero.
     */
    public final void setFocus(Cell tile) {
        this.focusTile = tile;
        if (tile != null && tile instanceof ActorSprite) {
            ((ActorSprite) tile).fast = true;
        }

        this.tileGraph.scrollX = 0;
        this.tileGraph.scrollY = 0;
    }

    @Override
    protected final boolean isWalkable(int x, int y) {
        return this.isFreeCell(x, y);
    }

    private synchronized void registerTile(Cell tile) {
        // An enabled cell, or one whose anchor cell is already occupied, is only listed. Otherwise
        // it fills a footprint of mode columns by flags rows ending at the anchor; mode 2 and
        // flags 1 at (5,7) occupy (4,7) and (5,7). The anchor lookup has no bounds check.
        if (tile.enabled || this.tileGrid[tile.cellY][tile.cellX] != null) {
            if (!this.tiles.contains(tile)) {
                this.tiles.addElement(tile);
            }
        } else {
            int i = tile.mode;

            while (true) {
                --i;
                if (i < 0) {
                    break;
                }

                int j = tile.flags;

                while (true) {
                    --j;
                    if (j < 0) {
                        break;
                    }

                    int x = tile.cellX - i;
                    int y = tile.cellY - j;
                    if (x >= 0 && x < this.columns && y >= 0 && y < this.rows) {
                        this.tileGrid[tile.cellY - j][tile.cellX - i] = tile;
                    }
                }
            }

            if (!this.tiles.contains(tile)) {
                this.tiles.addElement(tile);
            }
        }
    }

    // Names the map pages and scripts call these members by.
    public final void paint(GraphicsBase g) {
        this.draw(g);
    }

    public final MapMarker tileAt(int x, int y) {
        return this.swapNodes(x, y);
    }

    /**
     * Checks tiles, not the actors list.
     */
    public final boolean containsActor(Cell tile) {
        return this.containsTile(tile);
    }

    /**
     * Same as moveTile, so the cell is removed and re-registered at its new position.
     */
    public final void placeAt(Cell tile, int x, int y) {
        this.moveTile(tile, x, y);
    }
}
