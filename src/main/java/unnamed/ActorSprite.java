/*
 * Draws a character made of image parts and walks it toward a target point one step per call. The
 * constructor splits the name, keeps the part table, frame table and images, and reads step size,
 * animation speed and drift limits from packedValue through getNibble. handleInput moves offsetX
 * and offsetY toward pixelX and pixelY, picks one of eight directions, sets state2 and advances
 * frameTick. paint then picks the frame set from state2 and dir and draws the effect, badge,
 * overlay, bottom layer, body parts and top layer. setPath supplies waypoints that handleInput
 * takes from the end of the array backwards.
 */
package unnamed;

import game.MainMIDlet;

public final class ActorSprite extends Cell {
    public String variant;
    public short[][] partData;
    public short[][][] frames;
    public Image[] images;
    private static TileMap2 indicatorSprite;
    private static TileMap2 overlaySprite;
    byte dir;
    private int[][] pathPoints;
    private int pathIndex;
    private Animation topLayer;
    public int minY;
    private Animation bottomLayer;
    private int layerMode;
    private Animation effect;
    public byte state2;
    public short frameTick;
    public boolean fast;
    public int speedLevel;
    /**
     * Vertical layer offset per speedLevel, read only by copyFrom; levels outside 1 to 22 get -16
     * there, so entry 0 is never read.
     */
    public static final int[] speedTable = {0, -16, -16, -16, -16, -24, -16, -16, -16, -16, -16, -16, -10, -21, -21, -16, -16, -11, -16, -16, -16, -16, -16};
    boolean visible = true;
    private static Image fallbackImage = ResManager.loadImages(new String[]{"muban"})[0];
    /**
     * -1 means no badge; any other value is the indicator frame that paint draws.
     */
    private int badgeIndex = -1;

    /**
     * Frame sets per state: the set for a state and direction is frames[stateMap[state2] *
     * variantCount + dirFrameMap[dir]].
     */
    private byte variantCount = 4;

    /**
     * Folds the eight directions onto four variants, two directions each; for example dir 4 and
     * dir 5 both use variant 2.
     */
    public byte[] dirFrameMap = new byte[]{0, 0, 1, 1, 2, 2, 3, 3};

    /**
     * Maps state2 to a row of frame sets; by default this is the identity for 0 to 2.
     */
    public byte[] stateMap = new byte[]{0, 1, 2};

    private boolean overlayOn = false;

    /**
     * Step sizes in pixels. stepX copies stepY's default here, and the constructor recomputes
     * both.
     */
    private byte stepY = 4;

    private byte stepX = this.stepY;

    /**
     * Extra vertical shift applied only to the top and bottom layers; copyFrom sets it.
     */
    public int offsetY2 = 0;

    public ActorSprite() {
    }

    // Reserves four leading frame sets, each holding the first frame of the set four places later.
    public static final short[][][] padFrames(short[][][] frames) {
        // The new array is four longer and the originals move up by four, so padded[4 + k] is
        // frames[k]. Slots 0 to 3 get one-frame sets; for example padded[1][0] is frames[1][0].
        short[][][] padded = new short[frames.length + 4][][];
        System.arraycopy(frames, 0, padded, 4, frames.length);
        int idx = 4;
        while (--idx >= 0) {
            padded[idx] = new short[1][];
            padded[idx][0] = padded[idx + 4][0];
        }
        return padded;
    }

    public ActorSprite(String name, short[][] partData, short[][][] frames, Image[] images, int x) {
        // Only the first underscore splits: "ab_c_d" gives label "ab" and variant "c_d". Without
        // an underscore, variant stays null.
        if (name.indexOf("_") != -1) {
            this.label = name.substring(0, name.indexOf("_"));
            this.variant = name.substring(name.indexOf("_") + 1, name.length());
        } else {
            this.label = name;
        }
        this.frames = frames;
        this.partData = partData;
        this.images = images;
        this.packedValue = x;
        byte val = (byte) (getNibble((byte) 2) >> 2);
        // The step doubles per level above zero, since 1 << val - 1 shifts by val - 1. So val 0
        // gives 0, 1 gives 2, 2 gives 4, and 3 gives 1 << 2 = 4, doubled to 8.
        this.stepY = (byte) ((val == 0 ? (byte) 0 : (byte) (1 << val - 1)) << 1);
        this.stepX = this.stepY;
        // state is the shift applied to frameTick in paint and isAnimDone, so larger values hold
        // each frame longer. mode and flags below bound how far the sprite may drift from its
        // origin in handleInput.
        this.setState(this.getNibble((byte) 0));
        this.mode = this.getNibble((byte) 3);
        this.flags = this.getNibble((byte) 4);
        this.minY = this.minYOffset();
    }

    /**
     * Scans the first frame of set 0, whose parts are (part index, x, y) triples, for the highest
     * top edge: y minus half the part height from partData column 4. It returns that distance
     * above the anchor as a positive number, or 0 when no part reaches above it. For example, a
     * part at y -10 with height 20 gives 20.
     */
    private int minYOffset() {
        short[] data = frames[0][0];
        int idx = 2;
        int min = 0;
        for (; idx < data.length; idx += 3) {
            if (data[idx] - (partData[data[idx - 2]][4] >> 1) < min) {
                min = data[idx] - (partData[data[idx - 2]][4] >> 1);
            }
        }
        return -min;
    }

    public final ActorSprite copy() {
        // The new sprite shares the part, frame and image arrays and both map arrays with this
        // one, so changing an element through either sprite changes both.
        ActorSprite sprite = new ActorSprite(label, partData, frames, images, packedValue);

        sprite.variantCount = variantCount;
        sprite.dirFrameMap = dirFrameMap;
        sprite.stateMap = stateMap;
        sprite.overlayOn = overlayOn;
        sprite.copyFrom(this);
        sprite.minY = minY;
        return sprite;
    }

    public final void setDirection(byte dir) {
        this.dir = dir;
    }

    /**
     * Computes the point one step away in direction dir. 0 is up-right, and the directions run
     * counter-clockwise through 1 up, 3 left and 5 down to 7 right. With snap, the direction and
     * the grid target are set; without it, the point becomes the pixel target that handleInput
     * walks toward. A dir outside 0 to 7 targets the current position.
     */
    protected final void planMove(byte dir, boolean snap) {
        int targetX = offsetX;
        int targetY = offsetY;
        switch (dir) {
            case 0 -> {
                targetX = offsetX + stepX;
                targetY = offsetY - stepY;
            }
            case 1 -> targetY = offsetY - stepY;
            case 2 -> {
                targetX = offsetX - stepX;
                targetY = offsetY - stepY;
            }
            case 3 -> targetX = offsetX - stepX;
            case 4 -> {
                targetX = offsetX - stepX;
                targetY = offsetY + stepY;
            }
            case 5 -> targetY = offsetY + stepY;
            case 6 -> {
                targetX = offsetX + stepX;
                targetY = offsetY + stepY;
            }
            case 7 -> targetX = offsetX + stepX;
        }
        if (snap) {
            this.dir = dir;
            gridX = targetX;
            gridY = targetY;
        } else {
            pixelX = targetX;
            pixelY = targetY;
        }
    }

    public final void setBadge(int n) {
        this.badgeIndex = n;
    }

    public final void setOffset(int x, int y) {
        super.setPixel(x, y);
    }

    @Override
    public final void paint(GraphicsBase g, int x, int y) {
        // Any exception while drawing is swallowed, so a bad frame index or part only skips the
        // rest of this sprite for this call.
        try {
            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY + this.step;
            // Sprites whose anchor falls outside -16 to 256 across or -8 to 368 down are skipped
            // entirely, effect included.
            if (drawX < -16 || drawX > 256 || drawY < -8 || drawY > 368)
                return;
            if (visible) {
                if (effect != null) {
                    // The effect advances once per paint and is drawn before the body. It is
                    // dropped once finished, so it plays only once.
                    effect.advance();
                    effect.paint(g, drawX, drawY);
                    if (effect.isFinished()) {
                        effect = null;
                    }
                }
                if (badgeIndex != -1) {
                    // Built on first use and shared by all sprites. The badge is placed without
                    // the step offset that the body uses.
                    if (indicatorSprite == null) {
                        indicatorSprite = new TileMap2(ResManager.sceneImages[0], 7);
                        indicatorSprite.anchor = 3;
                    }
                    indicatorSprite.paint(g, badgeIndex, x + offsetX, y + offsetY);
                }
                if (overlayOn) {
                    // Overlay frame 0 is used for direction variants 1 and 3, and frame 1
                    // otherwise. setOverlay builds overlaySprite before it sets overlayOn.
                    if (dirFrameMap[dir] == 1 || dirFrameMap[dir] == 3) {
                        overlaySprite.paint(g, 0, drawX, drawY);
                    } else {
                        overlaySprite.paint(g, 1, drawX, drawY);
                    }
                }
                // Named sprites other than the player's own are only drawn when an option or mode allows it
                if ((MainCanvas.flags[0][5] == 0) && (MainMIDlet.gameEngine.player != null) && (label != null) && label != ""
                        && (getNibble((byte) 1) == 0) && !label.equals(MainMIDlet.gameEngine.player.actor.label)
                        && (MainMIDlet.gameEngine.state == 0))
                    return;
                // Example: state2 1 with the default stateMap, variantCount 4 and dir 5 (variant
                // 2) selects set 1 * 4 + 2 = 6.
                short[][] frameSet = frames[stateMap[state2] * variantCount + dirFrameMap[dir]];
                // frameTick >> state is the frame index, so with state 2 each frame lasts four
                // ticks. Once the index passes the last frame the tick restarts at 0, so the
                // animation loops.
                if (frameTick >> state >= frameSet.length) {
                    frameTick = 0;
                }
                // The bottom layer goes behind the body in most directions. It goes in front, in
                // the block after the body, only for variant 0 under layerMode 0 or variant 2
                // under layerMode 1. With a single variant it is always behind, and other
                // layerMode values draw nothing. Layer frames use the same set index as the body.
                if (bottomLayer != null) {
                    if (layerMode == 0) {
                        if ((dirFrameMap[dir] != 0) || (variantCount == 1)) {
                            bottomLayer
                                    .paintFrame(g, drawX, drawY + offsetY2, dirFrameMap[dir] + stateMap[state2] * variantCount, frameTick >> state);
                        }
                    } else if ((layerMode == 1) && ((dirFrameMap[dir] != 2) || (variantCount == 1))) {
                        bottomLayer.paintFrame(g, drawX, drawY + offsetY2, dirFrameMap[dir] + stateMap[state2] * variantCount, frameTick >> state);
                    }
                }
                short[] frameDesc = frameSet[frameTick >> state];
                // Each part takes three shorts: part index, x offset and y offset from the anchor.
                int partCount = frameDesc.length / 3;
                for (int i = 0; i < partCount; i++) {
                    // A part row holds image index, source x, source y, width, height and an
                    // optional column-5 code, which Cell.order turns into the draw transform.
                    short[] part = partData[frameDesc[i * 3]];
                    int partX = drawX + frameDesc[i * 3 + 1];
                    int partY = drawY + frameDesc[i * 3 + 2];
                    short mirror = part.length > 5 ? Cell.order[part[5]] : 0;
                    // Parts whose image is not loaded are skipped.
                    if (images[part[0]] == null)
                        continue;
                    if (part.length > 5) {
                        // Codes 1 and 7 move both coordinates by half the width minus half the
                        // height, and codes 3 and 6 move x the opposite way. Width 20 and height
                        // 10 give +5, +5 or -5, +5. Other codes draw at the part position.
                        switch (part[5]) {
                            case 1:
                            case 7:
                                g.drawImageRegion(images[part[0]], part[1], part[2], part[3], part[4], mirror, partX + (part[3] / 2) - (part[4] / 2), partY + (part[3] / 2) - (part[4] / 2), 0x03);
                                break;
                            case 3:
                            case 6:
                                g.drawImageRegion(images[part[0]], part[1], part[2], part[3], part[4], mirror, partX - (part[3] / 2) + (part[4] / 2), partY + (part[3] / 2) - (part[4] / 2), 0x03);
                                break;
                            case 2:
                            case 5:
                            default:
                                g.drawImageRegion(images[part[0]], part[1], part[2], part[3], part[4], mirror, partX, partY, 0x03);
                                break;
                        }
                    } else {
                        g.drawImageRegion(images[part[0]], part[1], part[2], part[3], part[4], mirror, partX, partY, 0x03);
                    }
                }
                // The top layer is drawn after the body, so it always covers it.
                if (topLayer != null) {
                    topLayer.paintFrame(g, drawX, drawY + offsetY2, dirFrameMap[dir] + stateMap[state2] * variantCount, frameTick >> state);
                }
                if (bottomLayer != null) {
                    if (layerMode == 0) {
                        if ((dirFrameMap[dir] == 0) && (variantCount > 1)) {
                            bottomLayer
                                    .paintFrame(g, drawX, drawY + offsetY2, dirFrameMap[dir] + stateMap[state2] * variantCount, frameTick >> state);
                        }
                    } else if ((layerMode == 1) && (dirFrameMap[dir] == 2) && (variantCount > 1)) {
                        bottomLayer.paintFrame(g, drawX, drawY + offsetY2, dirFrameMap[dir] + stateMap[state2] * variantCount, frameTick >> state);
                    }
                }
            } else {
                // With visible false only the fallback image is drawn, at the offset position
                // without the step.
                g.drawImage(fallbackImage, offsetX + x, offsetY + y, 0x21);
            }
        } catch (Exception ignored) {
        }
    }

    public final void copyFrom(ActorSprite src) {
        // Takes the layers, images, frame data and state map from src; variantCount, dirFrameMap
        // and overlayOn are not copied here. setFrames also recomputes minY. For offsetY2,
        // speedLevel 12 gives -10, while 0 or 30 gives -16.
        topLayer = src.topLayer;
        bottomLayer = src.bottomLayer;
        layerMode = src.layerMode;
        images = src.images;
        setFrames(src.partData, src.frames, src.images);
        stateMap = src.stateMap;
        // The base part set never gets a layer offset. The range check and the table index both
        // use the source's speedLevel.
        offsetY2 = src.partData.equals(EquipScreen.baseTable) ? 0 : ((src.speedLevel < speedTable.length) && (src.speedLevel > 0) ? speedTable[src.speedLevel] : -16);
        badgeIndex = src.badgeIndex;
    }

    public final void setTopLayer(Animation anim) {
        this.topLayer = anim;
    }

    public final void setBottomLayer(Animation anim, int mode) {
        this.bottomLayer = anim;
        this.layerMode = mode;
    }

    public final void setPath(int[][] path) {
        // A null or empty path is ignored, and any earlier path stays in effect.
        if (path == null || path.length == 0) {
            return;
        }

        // Waypoints are cell coordinates walked from the last entry to the first, so the target
        // starts at the last entry.
        this.pathPoints = path;
        this.pathIndex = path.length - 1;
        super.setPixelFromCell(path[this.pathIndex][0], path[this.pathIndex][1]);
    }

    public final void setFrames(short[][] partData, short[][][] frames, Image[] images) {
        this.partData = partData;
        this.frames = frames;
        this.images = images;
        // minY must follow every change to frames or partData; computing it needs frames[0][0] to
        // exist.
        minY = minYOffset();
    }

    /**
     * One call moves one step toward pixelX, pixelY. Diagonals use the full step when fast and
     * half otherwise, while straight moves always use the full step. Example: with steps of 8 and
     * a target 20 right and 20 up, not fast, the sprite moves +4, -4 and faces dir 0.
     */
    @Override
    public final boolean handleInput(boolean snap) {
        int dx = pixelX - offsetX;
        int dy = pixelY - offsetY;
        int deltaX = 0;
        int deltaY = 0;
        byte newDir = dir;
        if ((dx > 0) && (dy < 0)) {
            deltaX = fast ? stepX : stepX >> 1;
            deltaY = -(fast ? stepY : stepY >> 1);
            newDir = 0;
        } else if ((dx < 0) && (dy > 0)) {
            deltaX = -(fast ? stepX : stepX >> 1);
            deltaY = fast ? stepY : stepY >> 1;
            newDir = 4;
        } else if ((dx < 0) && (dy < 0)) {
            deltaX = -(fast ? stepX : stepX >> 1);
            deltaY = -(fast ? stepY : stepY >> 1);
            newDir = 2;
        } else if ((dx > 0) && (dy > 0)) {
            deltaX = fast ? stepX : stepX >> 1;
            deltaY = fast ? stepY : stepY >> 1;
            newDir = 6;
        } else if (dy < 0) {
            deltaY = -stepY;
            newDir = 1;
        } else if (dy > 0) {
            deltaY = stepY;
            newDir = 5;
        } else if (dx < 0) {
            deltaX = -stepX;
            newDir = 3;
        } else if (dx > 0) {
            deltaX = stepX;
            newDir = 7;
        }
        int nx = deltaX + offsetX;
        int ny = deltaY + offsetY;
        // With snap the next position only becomes the grid target; nothing moves and no state
        // changes.
        if (snap) {
            gridX = nx;
            gridY = ny;
        } else {
            // Wraps to 0 before leaving the short range.
            frameTick = (short) (frameTick < 32767 ? frameTick + 1 : 0);
            // When the step would leave the box of mode * 32 pixels across or flags * 16 down
            // around the origin, the origin moves to the position before this step. For example,
            // mode 2 allows 64 pixels.
            if ((Math.abs(nx - originX) > mode * 32) || (Math.abs(ny - originY) > flags * 16)) {
                setOrigin(offsetX, offsetY, step);
            }
            dir = newDir;
            // If the step ends within half a step of the target, the sprite is placed on it. With
            // stepX 8 and a 12-pixel gap, the step leaves 4, so the sprite lands on the target.
            offsetX = Math.abs(nx - pixelX) <= (stepX >> 1) ? pixelX : nx;
            offsetY = Math.abs(ny - pixelY) <= (stepY >> 1) ? pixelY : ny;
            // On reaching the current waypoint's screen position, the target moves to the next
            // lower entry. Because pathIndex must be above 0, entry 0 is the final target.
            if (pathPoints != null && pathIndex > 0 &&
                    offsetX == TileMap.toScreenX(pathPoints[pathIndex][0], pathPoints[pathIndex][1]) &&
                    offsetY == TileMap.toScreenY(pathPoints[pathIndex][0], pathPoints[pathIndex][1])) {
                if (--pathIndex >= 0) {
                    setPixelFromCell(pathPoints[pathIndex][0], pathPoints[pathIndex][1]);
                } else {
                    pathPoints = null;
                }
            }
            // dx and dy are measured before the step, so state2 stays 1 on the arriving step and
            // drops to 0 on the next call. Moving forces state2 to 1 from any state, while
            // standing still only clears 1.
            if ((dx == 0) && (dy == 0)) {
                if (state2 == 1)
                    state2 = 0;
            } else {
                state2 = 1;
            }
        }
        return true;
    }

    public final void reset() {
        // Makes the current position both targets, so handleInput stops moving the sprite, and
        // restarts the idle animation.
        pixelX = offsetX;
        pixelY = offsetY;
        gridX = offsetX;
        gridY = offsetY;
        state2 = 0;
        frameTick = 0;

    }

    static {
        byte[] nextDirection = new byte[]{1, 2, 3, 4, 5, 6, 7, 0};
    }

    public final void setVariantCount(byte n) {
        this.variantCount = n;
    }

    public final void setEffect(Animation anim) {
        this.effect = anim;
    }

    public final void setState2(byte state) {
        // Restarts the animation from its first frame.
        this.state2 = state;
        this.frameTick = 0;
    }

    public final boolean isAnimDone() {
        // Must be checked before the next paint, because paint wraps frameTick back to 0 under
        // this same condition.
        return frameTick >> state >= frames[stateMap[state2] * variantCount + dirFrameMap[dir]].length;
    }

    public final void setOverlay() {
        // The overlay can only be switched on here. The shared overlay sprite is built on first
        // use.
        overlayOn = true;
        if (overlaySprite == null) {
            overlaySprite = new TileMap2(ResManager.sceneImages[2], 2);
            overlaySprite.anchor = 3;
        }
    }

    // Names the battle and trade screens use for paint, copy and getNibble.
    public final void draw(GraphicsBase g, int x, int y) {
        this.paint(g, x, y);
    }

    public final ActorSprite createSprite() {
        return this.copy();
    }

    public final byte getStatus(byte which) {
        return this.getNibble(which);
    }

    public final byte getAttribute(byte which) {
        return this.getNibble(which);
    }

    /**
     * Like setMode below, this sets variantCount.
     */
    public final void setLayer(byte n) {
        this.setVariantCount(n);
    }

    // The player code's names for these members.
    public final void setWeapon(Animation anim) {
        this.setTopLayer(anim);
    }

    public final void setArmor(Animation anim, int mode) {
        this.setBottomLayer(anim, mode);
    }

    public final void setTint(int n) {
        this.setBadge(n);
    }

    public final void setAction(byte state) {
        this.setState2(state);
    }

    public final void setMode(byte n) {
        this.setVariantCount(n);
    }

    public final void playEffect(Animation anim) {
        this.setEffect(anim);
    }

    public final ActorSprite duplicate() {
        return this.copy();
    }

    /**
     * Places the sprite on a cell through setCellAt.
     */
    public final void setPosition(int x, int y) {
        this.setCellAt(x, y);
    }

    // The consignment list's name for stopping the mount card's animation before it is drawn.
    public final void setSelected(boolean snap) {
        // true only records the next grid step; false performs one full movement step.
        this.handleInput(snap);
    }
}
