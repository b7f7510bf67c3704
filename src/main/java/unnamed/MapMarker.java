/*
 * Holds one map marker at a tile and converts the tile to screen coordinates once. It parses a
 * text spec into prefix, title, subtitle and a shift pair: the prefix comes before '-', the title
 * after it up to '|' or '#', the subtitle between '|' and '#', and shiftX,shiftY after '#'.
 * drawIcon draws an animated icon and drawLabels draws the text lines above it. Both draw only for
 * states 0 and 2 and within screen bounds.
 */
package unnamed;

import game.MainMIDlet;

public final class MapMarker {
    private static final TileMap2 markerSprite = new TileMap2(ResManager.sceneImages[3], 4);
    public byte kind;
    public int tileX;
    public int tileY;
    private int offsetX;
    private int offsetY;
    public byte state;
    public String spec;
    public int shiftX;
    public int shiftY;
    private String title;

    static {
        markerSprite.anchor = 3;
    }

    public MapMarker(byte kind, int tileX, int tileY, byte state, String spec) {
        this.kind = kind;
        this.tileX = tileX;
        this.tileY = tileY;
        this.state = state;
        this.spec = spec;
        this.offsetX = TileMap.toScreenX(tileX, tileY);
        this.offsetY = TileMap.toScreenY(tileX, tileY);
        int hashIdx = this.spec.indexOf("#");
        int dashIdx = this.spec.indexOf("-");
        // A '-' after '#' is not a separator, so a negative shift such as "#-3,2" parses as -3 and
        // 2.
        if (hashIdx != -1 && dashIdx > hashIdx) {
            dashIdx = -1;
        }
        if (dashIdx != -1) {
            this.prefix = this.spec.substring(0, dashIdx);
        }
        int pipeIdx = this.spec.indexOf("|");
        if (dashIdx != -1 && hashIdx != -1) {
            // A title needs both '-' and '#'. Example: "a-Town|Inn#3,4" gives prefix "a", title
            // "Town", subtitle "Inn" and shift 3, 4.
            if (pipeIdx == -1) {
                this.title = this.spec.substring(dashIdx + 1, hashIdx);
            } else {
                this.title = this.spec.substring(dashIdx + 1, pipeIdx);
                this.subtitle = this.spec.substring(pipeIdx + 1, hashIdx);
            }
        }
        int commaIdx = this.spec.indexOf(',');
        if (hashIdx != -1 && commaIdx != -1) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, which makes the
            // constructor fail.
            this.shiftX = Integer.parseInt(this.spec.substring(hashIdx + 1, commaIdx));
            this.shiftY = Integer.parseInt(this.spec.substring(commaIdx + 1));
        }
    }

    public String prefix;
    private String subtitle;

    public final void drawIcon(GraphicsBase graphics, int scrollX, int scrollY) {
        int screenX = this.offsetX + scrollX;
        int screenY = this.offsetY + scrollY;
        // Only states 0 and 2 are drawn, and only within -16 to 256 across and -8 to 344 down.
        if (screenX < -16 || screenX > 256 || screenY < -8 || screenY > 344 || (this.state != 0 && this.state != 2))
            return;
        // Four icon frames, each shown for two counter ticks.
        markerSprite.paint(graphics, (MainMIDlet.counter >> 1) % 4, screenX, screenY);
    }

    public final void drawLabels(GraphicsBase graphics, int scrollX, int scrollY) {
        int screenX = this.offsetX + scrollX;
        int screenY = this.offsetY + scrollY;
        if (screenX < -16 || screenX > 256 || screenY < -8 || screenY > 344 || (this.state != 0 && this.state != 2))
            return;
        // Labels sit 6 pixels above the marker, and the title is one font height above the
        // subtitle.
        screenY -= 6;
        if (this.title != null) {
            MainMIDlet.drawOutlinedText(graphics, this.title, screenX, screenY - MainMIDlet.fontHeight, 33, 16711422, 9831165);
        }
        if (this.subtitle != null) {
            MainMIDlet.drawOutlinedText(graphics, this.subtitle, screenX, screenY, 33, 16711422, 9831165);
        }
    }
}
