/*
 * Base for displayable items holding name, description, rarity, price, size, parts and an image,
 * while subclasses supply the title, type code and drawing. getCategory sorts an instance into
 * equipment, prop or skill, and the icon and info helpers route to the subclass's draw and
 * drawScaled.
 */
package unnamed;

public abstract class Sprite {
    public static int instanceCount;
    /** Scroll pause counter of the prop tooltip. */
    public static int tooltipScrollTimer;
    public int id;
    public String name;
    public String description;
    public int rarity;
    public ItemRecord[] parts;
    public RichText model;
    public int width;
    public int height;
    public Image renderer;
    public int price;

    public Sprite() {
        super();
    }

    public abstract String getTitle();

    public abstract void draw(GraphicsBase graphics, int x, int y);

    /**
     * Checked in the order Equipment, Prop, Skill, giving 0, 1 and 2; any other subclass gets -1.
     */
    public final int getCategory() {
        int category = -1;
        if (this instanceof Equipment) {
            category = 0;
        } else if (this instanceof Prop) {
            category = 1;
        } else if (this instanceof Skill) {
            category = 2;
        }

        return category;
    }

    public abstract void drawScaled(GraphicsBase graphics, int x, int y, int width, int height);

    public abstract int getTypeCode();

    // Names the trade screens use for the item's icon and its detail box.
    public final Image getIcon() {
        return this.renderer;
    }

    public final void drawIcon(GraphicsBase graphics, int x, int y) {
        this.draw(graphics, x, y);
    }

    /**
     * drawInfo and drawDetail both call drawScaled, so they render the same way.
     */
    public final void drawInfo(GraphicsBase graphics, int x, int y, int width, int height) {
        this.drawScaled(graphics, x, y, width, height);
    }

    public final void drawDetail(GraphicsBase graphics, int x, int y, int width, int height) {
        this.drawScaled(graphics, x, y, width, height);
    }
}
