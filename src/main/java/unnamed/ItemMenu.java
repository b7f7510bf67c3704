/*
 * Holds one game entity's state and uses it for two pieces of on-screen work: a two-column bag
 * list and the floating numbers shown over the entity in battle. For the list, refreshList fills
 * items and primaryList according to a mode number. drawPanel paints them and pulls cursor back
 * into range when a list has shrunk, handleKey moves cursor, activeSide, scrollA and scrollB, and
 * currentItem reads the slot under the cursor. All of these branch on the same listMode, so
 * refreshList must run before the others. For battle, initEntries, fillEntries or
 * initEntriesSimple build entries, advanceFrame counts scrollIndex up each frame, and drawEntries
 * picks from that count which entries to draw.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class ItemMenu
{
    /**
     * Built in the second static block from face.pak image 28, before any instance exists; its
     * anchor is set to 3 there.
     */
    public static TileMap2 bigFont;
    /**
     * drawLabel draws one of its tiles in front of a name: tile 10 for "*", tile 11 for "#", or
     * the number parsed from a numeric key.
     */
    private static TileMap2 smallFont;
    public static TileMap2 markFont;
    /**
     * Draws the two-digit numbers in drawStats and drawMeters from the characters "0123456789:".
     */
    public static NumberFont digitFont;
    /**
     * Slot being painted. The draw loops set it before calling findSlotIndex, which reads its
     * timeLimitId, so after a draw it holds the last slot painted, not the one under the cursor.
     */
    private ItemSlot2 selected;
    /**
     * Effect animations that drawStatus draws over the entity. effectIndex picks one, so it must
     * be -1 or between 0 and 5.
     */
    public static Animation[] tskFiles = new Animation[6];
    /**
     * Left list in modes -7 and -1, and the whole grid in the item modes. refreshList sets it to
     * null in modes -16 and -3, which then go through the primaryList paths only.
     */
    private Vector items;
    /**
     * Equipment side: the right column in modes -7 and -1 and the grid in the default modes. It is
     * null in modes -10, -13, -4 and -2.
     */
    public Vector primaryList;
    /**
     * Script queue the entity runs. tickListener steps it, notifyTalk sends it "onTalk" and onKey
     * passes keys to it; each of these does nothing while it is null.
     */
    public TaskQueue listener;
    public TaskQueue secondaryListener;
    /**
     * In the grid modes, the number of the first visible row of two slots, so the first visible
     * index is scrollA << 1 and a page of 8 slots is 4 rows. In modes -7 and -1 it is the first
     * visible index of items, paged by 4.
     */
    public int scrollA;
    /**
     * First visible index of primaryList in modes -7 and -1, moved in pages of 4 like scrollA
     * there.
     */
    public int scrollB;
    /**
     * Its length sets frameCounter's limit: 16 >> 1 = 8.
     */
    private static byte[] shapeBytes = new byte[]
    {-2, -2, 4, 4, -4, -4, 4, 4, -4, -4, 4, 4, -4, -4, 2, 2};

    /**
     * Loads the six effect animations once; their order is the effectIndex numbering that
     * drawStatus uses.
     */
    static
    {
        tskFiles[0] = new Animation("","hui.tsk");
        tskFiles[1] = new Animation("","zi!.tsk");
        tskFiles[2] = new Animation("","jin.tsk");
        tskFiles[3] = new Animation("","lv!.tsk");
        tskFiles[4] = new Animation("","jin2.tsk");
        tskFiles[5] = new Animation("","lv.tsk");
    }

    /**
     * Mode number that refreshList stores. drawPanel, handleKey and currentItem all switch on it.
     * Modes -15, -13, -10, -5, -4 and -2 use items as a two-column grid. Modes -7 and -1 show
     * items on the left and primaryList on the right as two single columns. Any other value uses
     * primaryList as the grid.
     */
    public int listMode;
    /**
     * Side the cursor is on, 0 for left and 1 for right. In the grid modes it follows cursor & 1;
     * in modes -7 and -1 it picks which list cursor indexes.
     */
    public int activeSide;
    /**
     * Index of the selected slot in the list that listMode and activeSide pick. drawPanel pulls it
     * back when that list has become shorter.
     */
    public int cursor;
	/**
	 * drawMeters spaces its bars by this array's length, 5.
	 */
	private static int[] paletteA;
    /**
     * While true, refreshList resets cursor, activeSide and both scrolls. Setting it false before
     * one refresh keeps the old position for that call only, because refreshList then sets it back
     * to true.
     */
    public static boolean ready;
    /**
     * Like paletteA, its length of 5 spaces the third bar in drawMeters.
     */
    private static int[] paletteB;
    /**
     * Hotkey digits drawn in front of a name. findSlotIndex returns an even index i into
     * MainCanvas.tokens and i / 2 picks the digit, so only token indices 0 to 6 have a digit.
     */
    private static final String[] slotLabels;
	public ActorSprite actor;
    public Combatant data;
    /**
     * Animation set by initEntries. advanceFrame steps it and drawEntries paints it until it
     * finishes; tryStart waits for it while the actor is in state 5 and then clears it.
     */
    public Animation overlay;
    /**
     * Group built around this entity; isActive compares the group's current member with this.
     */
    public Group tracker;
    /**
     * While set, drawEntries draws battle image 8 beside the actor and puts frameCounter back to 8
     * each frame.
     */
    public boolean showTalk;
    /**
     * Entity whose actor followLeader makes this one trail; the constructor leaves it null.
     */
    ItemMenu leader;
    /**
     * -1 means no effect is drawn; other values index tskFiles.
     */
    public int effectIndex;
    public boolean visible;
    public int unusedCount;
    public String[] labels;
    public int[] valuesA;
    public int[] valuesB;
    public String[] labelsB;
    public int[] valuesC;
    /**
     * Tick count the current entries need. Each entry starts 5 ticks after the one before and
     * lasts 15, so n entries need (n - 1) * 5 + 15 ticks; 3 entries need 25.
     */
    private int scrollMax;
    /**
     * Ticks since the entries were built. advanceFrame raises it up to scrollMax, and drawEntries
     * draws no entry once it reaches scrollMax.
     */
    private int scrollIndex;
    /**
     * Counts up by one per advanceFrame from 0 to 8. initEntries restarts it at 0 when the last
     * nonzero damage value is negative.
     */
    private int frameCounter;
    /**
     * Copied from initEntries' countThing. For negative values of codes 2, 3, 19 and 23,
     * drawEntries uses numberFonts[0] when it is 0 and numberFonts[1] otherwise.
     */
    private int baseOffset;
    /**
     * Pairs {code, value} for drawEntries; code -1 is the marker initEntries adds when it found
     * nothing to show.
     */
    private Vector entries;
    /**
     * findSlotIndex compares this with the player's id, so only the player's own list gets hotkey
     * digits; getLevel also returns it.
     */
    public int id;
    public String name;
    /**
     * When set, mode -4 takes its skills from this bag instead of the bag passed to refreshList.
     */
    ItemBag itemSource;
    /**
     * Five colours each for drawBarSegments: index 0 outlines the bar, 1 fills its inside, and 2
     * to 4 draw the three filled rows. colorsA is the HP bar, colorsB the MP bar and colorsC the
     * third bar.
     */
    private int[] colorsA;
    private int[] colorsB;
    private int[] colorsC;

    /**
     * Loads face.pak through ResManager only if nothing has loaded it yet, then builds the shared
     * fonts from its images. It runs before any ItemMenu can be built.
     */
    static
    {
        ready = true;
        slotLabels = (new String[] {
            "1", "3", "7", "9"
        });
        if(ResManager.faceImages == null)
            ResManager.faceImages =  ResManager.loadPak("/face.pak");
        bigFont = new TileMap2(ResManager.faceImages[28], 18);
        smallFont = new TileMap2(ResManager.faceImages[25], 12);
        markFont = new TileMap2(ResManager.faceImages[37], 3);
        digitFont = new NumberFont(new TileMap2(ResManager.faceImages[35], 11), "0123456789:");
        digitFont.setSpacing(40);
        bigFont.anchor = 3;
        markFont.anchor = 3;
         paletteA = (new int[] {
            0xcee721, 0x951b0e, 0xff6508, 0xc00d0c, 0x951b0e
        });
         paletteB = (new int[] {
            0xcee721, 0x1552ba, 0x21bdff, 0x1552ba, 0x224188
        });
         int[] paletteC = (new int[] {
            0xcee721, 0x755003, 0xfde929, 0xc1870d, 0x755003
        });
         int[] secondaryList = (new int[] {
            0x5ae7d6, 0x7a5201
        });
    }

    public ItemMenu()
    {
        this.tracker = new Group(this);
        showTalk = false;
        leader = null;
        effectIndex = -1;
        visible = true;
        unusedCount = 0;
        labels = null;
        valuesA = null;
        valuesB = null;
        labelsB = null;
        valuesC = null;
        scrollMax = 0;
        // Starts at its limit of 8, so it stays still until initEntries sets it to 0.
        frameCounter = shapeBytes.length >> 1;
        baseOffset = 0;
        entries = new Vector();
        // Index 1 of each colour array is 0, the fill drawn inside the bar outline.
        colorsA = (new int[] {
            0x951b0e, 0, 0xff6508, 0xff6508, 0xff6508
        });
        colorsB = (new int[] {
            0x0f367a, 0, 0x21bdff, 0x21bdff, 0x21bdff
        });
        colorsC = (new int[] {
            0x4d3504, 0, 0xc1870d, 0xc1870d, 0xc1870d
        });
    }

    public ItemMenu(int id, String name)
    {
        // Runs the no-argument constructor first, so the list and battle state exist before id and
        // name are stored.
        this();
        this.id = id;
        this.name = name;
    }

    public ItemMenu(String name)
    {
        this();
        this.name = name;
    }

    // index into Config.itemCodes of the hotkey bound to this item, or -1
    private int findSlotIndex(Sprite sprite)
    {
        // Finds the hotkey a name is bound to. It returns -1 for another entity's list, for a
        // skill, on a RoomScene page whose childIndex is 5, or when the slot being drawn has a
        // time limit. Otherwise it returns the even index where the name sits in
        // MainCanvas.tokens, or -1 if the name is absent.
        String itemName = sprite.name;
        int index;
        if(id != MainMIDlet.gameEngine.player.id)
            index = -1;
        else if(sprite instanceof Skill)
            index = -1;
        else if(MainMIDlet.gameEngine.getCurrentPage() instanceof RoomScene && MainMIDlet.gameEngine.getCurrentPage().childIndex == 5)
            index = -1;
        else
        {
            // Reads the field selected, not the sprite argument, so callers must first set
            // selected to the slot they are drawing.
            if(selected.timeLimitId <= 0)
            {
                // Steps by 2 because tokens holds pairs with the name first. With tokens {"A", x,
                // "B", y} and the name "B" the result is 2, which drawPanel turns into
                // slotLabels[1], "3".
                for(index = 0; index < MainCanvas.tokens.length; index += 2)
                {
                    if(itemName.equals(MainCanvas.tokens[index]))
                        return index;
                }
                return -1;
            }
            index = -1;
        }
        return index;
    }

    /**
     * Paints the cursor highlight for one list row: a bar 117 pixels wide and one font height
     * tall, starting at x + 3, with image j164Images[27] at its left end half a font height down.
     * The previous layer is restored so the caller's text colour survives.
     */
    public static void drawHeader(GraphicsBase g, int x, int y)
    {
        int layer = g.getLayer();
        g.setLayer(0x250404);
        g.fillRect(x + 3, y, 117, MainMIDlet.fontHeight);
        g.drawImage(ResManager.j164Images[27], x + 3, y + (MainMIDlet.fontHeight >> 1), 3);
        g.setLayer(layer);
    }

    /**
     * Draws a horizontal meter at x 36. colors[0] outlines a box length wide and colors.length - 1
     * high, colors[1] fills its inside, and each later colour draws one row from x 37 to filled +
     * 35, where filled is colorIndex capped at length. With length 54 and a value of 27, rows
     * start + 1 to start + 3 are filled from x 37 to 62.
     */
    private final static void drawBarSegments(GraphicsBase g, int start, int length, int colorIndex, int[] colors)
    {
        int layer = g.getLayer();
        int filled = colorIndex > length ? length : colorIndex;
        for(int index = 0; index < colors.length; index++)
        {
            g.setLayer(colors[index]);
            if(index == 0)
                g.drawRect(36, start,   length, colors.length - 1);
            else if(index == 1)
                g.fillRect(37, start + 1, length - 1, colors.length - 2);
            else
                g.drawLine(
                    37, 
                    (start + index - 1),
                    ((filled + 36) - 1),
                    start + index - 1
                    );
        }
        g.setLayer(layer);
    }

    /**
     * Draws a short name, with a hotkey tile in front of it when key is given. The tile takes 12
     * pixels, so a keyed name keeps 3 characters and an unkeyed one 4. Longer names are cut to 3
     * characters plus an ellipsis, so "Healing" becomes "Hea…".
     */
    public static void drawLabel(GraphicsBase g, String key, String value, int x, int y)
    {
        int dx = 0;
        if(key != null)
        {
            dx = 12;
            if(key.equals("*"))
            {
                smallFont.paint(g, 10, x, y + 2);
            }
            else if(key.equals("#"))
            {
                smallFont.paint(g, 11, x, y + 2);
            }
            else
            {
                // Any key that is not "*", "#" or a number throws NumberFormatException here.
                smallFont.paint(g, Integer.parseInt(key), x, y + 2);
            }
        }
        if(value.length() <= (key == null ? 4 : 3))
            g.drawString(value, x + dx, y, 20);
        else
            g.drawString(value.substring(0, 3) + "\u2026", x + dx, y, 20);
    }

    /**
     * Reads a jagged three-level array of shorts. Each level starts with a one-byte count, and the
     * innermost level holds big-endian shorts. readByte is signed, so a count above 127 comes out
     * negative and throws NegativeArraySizeException; a stream that ends early throws
     * EOFException.
     */
    public static short[][][] readShortTable3(DataInputStream dis)
        throws IOException
    {
        short[][][] table = new short[dis.readByte()][][];
        for(int index = 0; index < table.length; index++)
        {
            table[index] = new short[dis.readByte()][];
            for(int j = 0; j < table[index].length; j++)
            {
                table[index][j] = new short[dis.readByte()];
                for(int m = 0; m < table[index][j].length; m++)
                    table[index][j][m] = dis.readShort();
            }
        }

        return table;
    }

    /**
     * Reads a rectangular array of shorts: a one-byte row count, a one-byte column count, then
     * rows times columns shorts in row order. Counts 2 and 3 are followed by six shorts, and the
     * first three fill row 0.
     */
    public static short[][] readShortMatrix(DataInputStream dis)
        throws IOException
    {
        int[] dims = new int[2];
        dims[0] = dis.readByte();
        dims[1] = dis.readByte();
        // Array.newInstance with a dimensions array builds every row at the same length in one
        // call, so no per-row counts are read.
        short[][] table = (short[][])Array.newInstance(Short.TYPE, dims);
        for(int index = 0; index < table.length; index++)
        {
            for(int j = 0; j < table[index].length; j++)
                table[index][j] = dis.readShort();
        }

        return table;
    }

    /**
     * Builds a new entity with the same id and name. It shares the same listener object and takes
     * actor and data from their own copy methods; the list, cursor and battle entries start fresh
     * from the constructor.
     */
    public ItemMenu copy()
    {
        ItemMenu copy = new ItemMenu(id, name);
        copy.setListener(listener);
        copy.setActor(actor.copy());
        copy.setData(data.copy());
        return copy;
    }

    /**
     * Rebuilds the lists for a mode. With bag.itemSource set, the mode becomes -15 and items is
     * built from that index array; otherwise category chooses which of the bag's lists go into
     * items and primaryList. Whether the cursor resets depends on ready.
     */
    public final void refreshList(int category, ItemBag bag)
    {
        // Cleared so no slot from the old lists is left in selected.
        selected = null;
        if(bag.itemSource != null)
        {
            items = new Vector();
            // listMode becomes -15 whatever category was passed, and primaryList keeps whatever it
            // held before.
            listMode = category = -15;
        }
        else
        {
            items = new Vector();
            primaryList = new Vector();
            listMode = category;
        }
        if(ready)
            activeSide = cursor = scrollA = scrollB = 0;
        else
            ready = true;
        if(bag.itemSource != null)
        {
            // Each index selects from equipments, props and skills laid end to end. With 3
            // equipments and 2 props, index 4 is props[1] and index 6 is skills[1]; an index past
            // all three lists adds nothing.
            for(int index = 0; index < bag.itemSource.length; index++)
            {
                if(bag.itemSource[index] < bag.equipments.size())
                    items.addElement(bag.equipments.elementAt(bag.itemSource[index]));
                else
                if(bag.itemSource[index] - bag.equipments.size() < bag.props.size())
                    items.addElement(bag.props.elementAt(bag.itemSource[index] - bag.equipments.size()));
                else
                if(bag.itemSource[index] - bag.props.size() - bag.equipments.size() < bag.skills.size())
                    items.addElement(bag.skills.elementAt(bag.itemSource[index] - bag.props.size() - bag.equipments.size()));
            }
        }
        else
        {
        switch(category)
        {
        case -16:
        {
            // With items null, this mode goes through the primaryList (default) branches of the
            // list methods.
            items = null;
            Vector equipments = bag.listOf(0);
            new StringBuffer().append("排序前有 =").append(equipments).toString();
            // group by grade (getStat(3)), grades above 0 only
            Vector[] grouped = new Vector[GameConstants.colorNames.length - 1];
            for(int index = 0; index < grouped.length; index++)
                grouped[index] = new Vector();
            for(int index = 0; index < equipments.size(); index++)
            {
                int grade = ((Equipment)((ItemSlot2)equipments.elementAt(index)).getItem()).getStat(3);
                // A grade of colorNames.length or more would index past grouped and throw
                // ArrayIndexOutOfBoundsException.
                if(grade > 0)
                    grouped[grade - 1].addElement(equipments.elementAt(index));
            }
            // Buckets are appended by rising grade, and each keeps the bag's order. Bag grades 2,
            // 1, 2 end up as 1, 2, 2, with the two grade-2 items in their bag order.
            for(int index = 0; index < grouped.length; index++)
            {
                for(int j = 0; j < grouped[index].size(); j++)
                    primaryList.addElement(grouped[index].elementAt(j));
            }
            break;
        }
        // Keeps props whose type is 4. The loop walks the bag from its last entry, so items lists
        // them in reverse bag order.
        case -10:
            primaryList = null;
            Vector props = bag.listOf(1);
            int nums = props.size();
            do
            {
                if(--nums < 0)
                    break;
                if(((Prop)((ItemSlot2)props.elementAt(nums)).getItem()).type == 4)
                    items.addElement(props.elementAt(nums));
            } while(true);
            break;
        // Keeps the props that TradeScreen does not mark unsellable, also in reverse bag order.
        case -13:
            primaryList = null;
            Vector propList  = bag.listOf(1);
            int nums2 = propList.size();
            do
            {
                if(--nums2 < 0)
                    break;
                if(!TradeScreen.isNotSellable((ItemSlot2)propList.elementAt(nums2)))
                    this.items.addElement(propList.elementAt(nums2));
            } while(true);
            break;
        // Uses the bag of data, which must be a BagBlock, not the bag argument. Equipment goes on
        // the right, and lists 1 and 2 go on the left, one after the other.
        case -7:
            BagBlock dialog = (BagBlock)data;
            primaryList = dialog.bag.listOf(0);
            items = new Vector();
            int size = dialog.bag.listOf(1).size();
            for (int index = 0; index < size; index++) {
                items.addElement(dialog.bag.listOf(1).elementAt(index));
            }
            int size4 = dialog.bag.listOf(2).size();
            for (int k4 = 0; k4 < size4; k4++) {
                items.addElement(dialog.bag.listOf(2).elementAt(k4));
            }
            // With nothing on the left, the cursor starts on the right list.
            if(items.size() == 0)
                activeSide = 1;
            break;
        // items becomes lists 1, 2 and then 0. reloadItems rebuilds it only because items was set
        // to a new Vector above and is not null.
        case -5:
            reloadItems(bag);
            int size1 = bag.listOf(0).size();
            for(int l1 = 0; l1 < size1; l1++)
                items.addElement(bag.listOf(0).elementAt(l1));

            break;
        // Takes list 2 from this entity's itemSource when that is set, otherwise from bag.
        // drawPanel casts every entry to Skill in this mode, so the list must hold only skills.
        case -4:
            if(itemSource == null)
                items = bag.listOf(2);
            else
                items = itemSource.listOf(2);
            primaryList = null;
            break;

        // Reached only without bag.itemSource, so items stays the empty Vector made above.
        case -15:
            break;

        // With items null, only equipment is listed, through the default branches.
        case -3:
            items = null;
            primaryList = bag.listOf(0);
            break;
        case -2:
            primaryList = null;
            items = bag.listOf(1);
            break;
        // Equipment on the right, lists 1 and 2 on the left. When the left side is empty the
        // cursor starts on the right, and if the entity's own inventory is empty as well, an error
        // message is shown to the player.
        case -1:
            primaryList = bag.listOf(0);
            reloadItems(bag);
            if(items.size() == 0)
            {
                if(primaryList.size() == 0 && bag.equals(data.inventory))
                    MainMIDlet.gameEngine.showError("您没有可使用的物品，物品可通过≮Cfb8cff打败怪物≯C随机获得，在≮Cfb8cff杂货NPC≯C处购买或去≮Cfb8cff菜单中商城≯C购买高级道具");
                activeSide = 1;
            }
            break;

        // Any other mode lists bag.filter(category) as the grid, and items stays the empty Vector.
        default:
            primaryList = bag.filter(category);
            break;
            }
        }
    }

    /**
     * Draws the name tag and effect animation above the actor, and only when its screen position
     * lies strictly inside 240 by 320. Nibble 1 of the actor decides the tag: 1 shows the plain
     * label, 0 shows it only while MainCanvas.flags[0][4] is nonzero, and a higher value appends
     * npcTags at that index.
     */
    public void drawStatus(GraphicsBase g)
    {
        int[] offsets = getScreenPosition();
        if(offsets != null && offsets[0] > 0 && offsets[0] < 240 && offsets[1] > 0 && offsets[1] < 320)
        {
            if((MainCanvas.flags[0][4] != 0 || actor.getNibble((byte)1) != 0) && (actor.getNibble((byte)1) == 0 || actor.getNibble((byte)1) == 1))
                MainMIDlet.drawShadowText(g, actor.label, offsets[0], offsets[1] - actor.minY, 33, 0x703a25, 0x09effd);
            else
            if(actor.getNibble((byte)1) != 0)
                MainMIDlet.drawShadowText(g, (new StringBuffer()).append(actor.label).append(GameConstants.npcTags[actor.getNibble((byte)1)]).toString(), offsets[0], offsets[1] - actor.minY, 33, 0x703a25, 0x09effd);
            // The effect is drawn 3 pixels above the tag.
            if(effectIndex != -1)
                tskFiles[effectIndex].paint(g, offsets[0], offsets[1] - actor.minY - 3);
        }
    }

    public void drawStats(GraphicsBase g, int flags)
    {
       // Any exception, such as a division by zero when maxHp or maxMp is 0, ends the drawing for
       // this frame and is swallowed.
       try {
           int hp = data.getStat(2);
           int maxHp = data.getStat(4);
           int mp = data.getStat(3);
           int maxMp = data.getStat(5);
           int power = data.getStat(0);
           int x = actor.offsetX;
           int y = actor.offsetY - 32 - 6;
           // Layout 2 sits 6 pixels higher than the others.
           if (flags == 2)
               y -= 6;
           g.setLayer(0x747474);
           g.fillRect(x - 15, y, 30, 2);
           g.fillRect(x - 15, y + 3, 30, 2);
           g.setLayer(0xff0000);
           // Bars fill in proportion, so hp 45 of 60 fills 30 * 45 / 60 = 22 pixels.
           g.fillRect(x - 15, y, (30 * hp) / maxHp, 2);
           g.setLayer(0xf4c8);
           g.fillRect(x - 15, y + 3, (30 * mp) / maxMp, 2);
           String s;
           // flags 1 draws the name alone. flags 2 starts the name at x - 15 and puts the level 6
           // pixels past its measured width. flags 3 sets the level 6 pixels before a name ending
           // at x + 15. Any other value draws the bars only.
           switch (flags) {
               case 1:
                   MainMIDlet.drawOutlinedText(g, name, x, y, 33, 0, 0xff0000);
                   break;
               case 2:
                   MainMIDlet.drawOutlinedText(g, name, x - 15, y, 36, 0, 0xff0000);
                   // Levels below 10 get a leading zero, so 7 shows as "07".
                   s = power > 9 ? String.valueOf(power) : "0" + String.valueOf(power);
                   digitFont.drawText(g, s, ((x - 15) + g.getModel().measureString(name)) + 6, y - 4);
                   break;
               case 3:
                   MainMIDlet.drawOutlinedText(g, name, x + 15, y, 40, 0, 0xff0000);
                   s = power > 9 ? String.valueOf(power) : "0" + String.valueOf(power);
                   digitFont.drawText(g, s, (x + 15 - g.getModel().measureString(name)) - 6, y - 4);
                   break;
           }
       } catch (Exception ex) {

       }
    }

    public final void drawTitle(GraphicsBase GraphicsBase, String s)
    {
        // Draws the panel for the entity's own inventory.
        drawPanel(GraphicsBase, s, data.inventory);
    }

    /**
     * Paints the bag screen: a title, three frames, a preview of the selected item, and up to 8
     * slots in the list area starting at y 167, one font height per row. Before drawing, it moves
     * cursor back into range if the list shrank since the last key, so it also writes cursor,
     * activeSide, scrollA and the field selected.
     */
    public final void drawPanel(GraphicsBase g, String title, final ItemBag bag)
    {
        MainCanvas.drawTitle(g, title);
        MainCanvas.drawFrame(g, 5, 25, 232, 140);
        MainCanvas.drawFrame(g, 5, 167, 232, MainCanvas.scrollAreaH);
        MainCanvas.drawFrame(g, 5, MainCanvas.barY, 232, MainCanvas.barHeight);
        MainCanvas.drawFrameColors(g, 5, 25, 116, 140, MainCanvas.frameColors, -1);
        MainCanvas.drawFrameColors(g, 123, 25, 116, 140, MainCanvas.frameColors, -1);
        MainCanvas.drawTiledBorder(g, 5, 25, 116, 140, "1111", ResManager.j164Images[8]);
        MainCanvas.drawTiledBorder(g, 123, 25, 116, 140, "1111", ResManager.j164Images[8]);
        final int mode;
        switch(mode = listMode)
        {
        default:
            if (primaryList == null || primaryList.size() == 0) {
                break;
            }
            // After a removal the cursor steps back one row, or from 1 to 0, and takes its side
            // from the new index. With 6 slots shrinking to 5 and the cursor on 5, the cursor
            // becomes 3 in the right column.
            if (cursor >= primaryList.size()) {
                cursor -= cursor >= 2 ? 2 : 1;
                activeSide = cursor & 1;
                // If that leaves the cursor above the first visible row, the view goes back one
                // page of 4 rows.
                if (cursor - (scrollA << 1) < 0) {
                    scrollA -= 4;
                }
            }
            // The column comes from parity, at x 5 or 121; the row is the cursor's distance from
            // the first visible index, halved.
            drawHeader(g, cursor % 2 == 0 ? 5 : 121, (MainMIDlet.fontHeight * ((cursor - (scrollA << 1)) / 2)) + 167 + 2);
            Sprite item = ((ItemSlot2)primaryList.elementAt(cursor)).getItem();
            item.drawScaled(g, 0x88, 0x25, 0x5b, 0x73);
            item.draw(g, 0x3f, 0x69);
            // Up to 8 slots, at index (scrollA << 1) + act. An even act goes in the left column
            // and an odd act in the right, both on row act / 2.
            for( int act = 0; act < 8; act++)
                if((scrollA << 1) + act < primaryList.size())
                {
                    selected = (ItemSlot2) primaryList.elementAt((scrollA << 1) + act);
                    // Equipment takes its grade's colour from colorValues; other entries take the
                    // default text colour.
                    if(selected.getItem() instanceof Equipment)
                        g.setLayer(GameConstants.colorValues[((Equipment)selected.getItem()).getStat(3)]);
                    else
                        if(mode == -4 && ((Skill) selected.getItem()).cooldown != 0)
                            g.setLayer(0x86fef6);
                        else
                            g.setLayer(0xfff3d6);
                    if((act & 1) == 0)
                    {
                        // "*" marks a bound slot, and a nonzero count is drawn as ×count against
                        // the column's right edge.
                        drawLabel(g, selected.bound ? "*" : null, selected.getItem().name, 10, MainMIDlet.fontHeight * (act / 2) + 167 + 3);
                        if(selected.count != 0)
                            g.drawString((new StringBuffer()).append("\u00D7").append(selected.count).toString(), 0x76, MainMIDlet.fontHeight * (act / 2) + 167 + 3, 24);
                    }
                    else // 第二列
                    {
                        drawLabel(g, selected.bound ? "*" : null, selected.getItem().name, 0x80, MainMIDlet.fontHeight * (act / 2) + 167 + 3);
                        if(selected.count != 0)
                            g.drawString((new StringBuffer()).append("\u00D7").append(selected.count).toString(), 0xec, MainMIDlet.fontHeight * (act / 2) + 167 + 3, 24);
                    }
                }
                break;
            case -15:
            case -13:
            case -10:
            case -5:
            case -4:
            case -2:
				// Same grid as the default branch but over items. Here the highlight is drawn only
				// on the cursor's slot, and names get their hotkey digit from findSlotIndex.
				if(items.size() != 0)
                {
                    if(cursor >= items.size())
                    {
                        cursor -= cursor >= 2 ? 2 : 1;
                        activeSide = cursor & 1;
                        if(cursor - (scrollA << 1) < 0)
                            scrollA -= 4;
                    }
                    // In mode -2, a skill under the cursor ends the drawing, so neither the
                    // preview nor the list is painted.
                    if(mode == -2 && ((ItemSlot2)items.elementAt(cursor)).getItem() instanceof Skill)
                        break;
                    Sprite current = ((ItemSlot2)items.elementAt(cursor)).getItem();
                    // In mode -15 with pakCodes, a nonzero code for the slot's source index shows
                    // face image 31 instead of the item's own icon.
                    if(mode == -15 && bag.pakCodes != null)
                    {
                        if(bag.pakCodes[bag.itemSource[cursor]] != 0)
                            g.drawImage(ResManager.faceImages[31], 63, 105, 33);
                        else
                            current.draw(g, 63, 105);
                    }
                    else
                        current.draw(g, 63, 105);
                    current.drawScaled(g, 136, 37, 91, 115);
					for(int act = 0; act < 8; act++)
					{
						if((scrollA << 1) + act < items.size())
						{
							selected = (ItemSlot2)items.elementAt((scrollA << 1) + act);
							// Colour order: in mode -4, a skill on cooldown first, then a skill
							// whose type code is above the player's stat 0 in red; after that,
							// equipment by grade, else the default colour.
							if(mode == -4 && ((Skill) selected.getItem()).cooldown != 0)
								g.setLayer(0x86fef6);
							else
							if(mode == -4 && selected.getItem().getTypeCode() > MainMIDlet.gameEngine.player.getCombatant().getStat(0))
								g.setLayer(0xff0000);
							else
							if(selected.getItem() instanceof Equipment)
								g.setLayer(GameConstants.colorValues[((Equipment)selected.getItem()).getStat(3)]);
							else
							if(mode == -4 && ((Skill) selected.getItem()).cooldown != 0)
								g.setLayer(0x86fef6);
							else
								g.setLayer(0xfff3d6);
							if(cursor == (scrollA << 1) + act)
								drawHeader(g, (act & 1) == 0 ? 5 : 121, (MainMIDlet.fontHeight * (act / 2) + 167 + 2));
							// selected was set just above, which findSlotIndex relies on.
							int iw = findSlotIndex(selected.getItem());
							if((act & 1) == 0)
							{
								if(iw != -1)
									drawLabel(g, slotLabels[iw / 2], selected.getItem().name, 10, MainMIDlet.fontHeight * (act / 2) + 167 + 3);
								else
									drawLabel(g, null, selected.getItem().name, 10, MainMIDlet.fontHeight * (act / 2) + 167 + 3);
								if(selected.count != 0)
									g.drawString((new StringBuffer()).append("\u00D7").append(selected.count).toString(), 0x76, MainMIDlet.fontHeight * (act / 2) + 167 + 3, 24);
							} else
							{
								// The right column shows the digit only while gameEngine.pages[1]
								// is not null; the left column has no such check.
								if(iw != -1 && MainMIDlet.gameEngine.pages[1] != null)
									drawLabel(g, slotLabels[iw / 2], selected.getItem().name, 0x80, MainMIDlet.fontHeight * (act / 2) + 167 + 3);
								else
									drawLabel(g, null, selected.getItem().name, 0x80, MainMIDlet.fontHeight * (act / 2) + 167 + 3);
								if(selected.count != 0)
									g.drawString((new StringBuffer()).append("\u00D7").append(selected.count).toString(), 0xec, MainMIDlet.fontHeight * (act / 2) + 167 + 3, 24);
							}
						}
					}
                }
                break;

            // Two single-column lists of 4 rows each: items on the left from scrollA and
            // primaryList on the right from scrollB. The one cursor belongs to the side that
            // activeSide names.
            case -7:
            case -1:
                if(activeSide == 0)
                {
                    if(items.size() != 0)
                    {
                        // If the left list shrank, the cursor moves up one and the view goes back
                        // a page when needed. If the left list is empty, the cursor moves to the
                        // right list when that has entries.
                        if(cursor >= items.size())
                        {
                            cursor--;
                            if(cursor - scrollA < 0)
                                scrollA -= 4;
                        }
                    } else
                    if(primaryList.size() != 0)
                    {
                        cursor = 0;
                        activeSide = 1;
                    }
                }

                if(items.size() != 0)
                {
                    if(activeSide == 0)
                        drawHeader(g, 5, MainMIDlet.fontHeight * (cursor - scrollA) + 167 + 2);
                    // The rows shown are the smaller of 4 and what remains, so 6 items with
                    // scrollA 4 show 2 rows.
                    int count = 4 >= items.size() - scrollA ? items.size() - scrollA : 4;
                    for(int act = 0; act < count; act++)
                    {
                        selected = (ItemSlot2)items.elementAt(scrollA + act);
                        // Skills on cooldown get the cooldown colour; everything else gets the
                        // default.
                        if((selected.getItem() instanceof Skill))
                            if(((Skill) selected.getItem()).cooldown != 0)
                                g.setLayer(0x86fef6);
                            else
                                g.setLayer(0xfff3d6);
                            else
                                g.setLayer(0xfff3d6);
                        int iw = findSlotIndex(selected.getItem());
                        if(iw != -1)
                            drawLabel(g, slotLabels[iw / 2], selected.getItem().name, 10, MainMIDlet.fontHeight * act + 167 + 3);
                        else
                            drawLabel(g, null, selected.getItem().name, 10, MainMIDlet.fontHeight * act + 167 + 3);
                        if(selected.count != 0)
                            g.drawString((new StringBuffer()).append("\u00D7").append(selected.count).toString(), 0x76, MainMIDlet.fontHeight * act + 167 + 3, 24);
                    }

                    // The preview is drawn only for the side that holds the cursor.
                    if(activeSide == 0)
                    {

                        Sprite img = ((ItemSlot2)items.elementAt(cursor)).getItem();
                        img.drawScaled(g, 136, 37, 91, 115);
                        img.draw(g, 63, 105);
                    }
                }
                if(activeSide == 1)
                {
                    // The same range check for the right list. When it is empty and the left list
                    // is not, the cursor moves left after the left side was drawn this frame, so
                    // the left highlight appears from the next frame.
                    if(primaryList.size() != 0)
                    {
                        if(cursor >= primaryList.size())
                        {
                            cursor--;
                            if(cursor - scrollB < 0)
                                scrollB -= 4;
                        }
                    } else
                    if(items.size() != 0)
                    {
                        cursor = 0;
                        activeSide = 0;
                    }
                }
                if(primaryList.size() != 0)
                {
                    if(activeSide == 1)
                        drawHeader(g, 121, MainMIDlet.fontHeight * (cursor - scrollB) + 167 + 2);
                    int p1 = 4 >= primaryList.size() - scrollB ? primaryList.size() - scrollB : 4;
                    for(int act = 0; act < p1; act++)
                    {
                        selected = (ItemSlot2)primaryList.elementAt(scrollB + act);
                        // Every right-list entry is cast to Equipment for its grade colour, so
                        // primaryList must hold only equipment in these modes.
                        g.setLayer(GameConstants.colorValues[((Equipment)selected.getItem()).getStat(3)]);
                        drawLabel(g, selected.bound ? "*" : null, selected.getItem().name, 0x80, MainMIDlet.fontHeight * act + 167 + 3);
                        if(selected.count != 0)
                            g.drawString((new StringBuffer()).append("\u00D7").append(selected.count).toString(), 0xe9, MainMIDlet.fontHeight * act + 167 + 3, 24);
                    }

                    if(activeSide == 1)
                    {

                        Sprite img = ((ItemSlot2)primaryList.elementAt(cursor)).getItem();
                        img.drawScaled(g, 136, 37, 91, 115);
                        img.draw(g, 63, 105);
                    }
                }
                break;
        }
    }

    public final void setActor(ActorSprite actor)
    {
        this.actor = actor;
    }

    public final void setListener(TaskQueue listener)
    {
        this.listener = listener;
    }

    public final void reloadItems(ItemBag bag)
    {
        // Replaces items with a new Vector holding the bag's list 1 then list 2. It does nothing
        // while items is null, so modes -16 and -3 stay without a left list.
        if(items != null)
        {
            items = new Vector();
            int nums = bag.listOf(1).size();
            for(int i = 0; i < nums; i++)
                items.addElement(bag.listOf(1).elementAt(i));

            nums = bag.listOf(2).size();
            for(int i = 0; i < nums; i++)
                items.addElement(bag.listOf(2).elementAt(i));

        }
    }

    public final void setData(Combatant data)
    {
        this.data = data;
    }

    /**
     * Builds the floating entries for one action result. The overlay is stored first, and when
     * isActive is true nothing else changes. Otherwise each nonzero damage value at index i
     * becomes {i + 2, value}, so index 0 is code 2 and index 1 is code 3, and the status rows
     * follow.
     */
    public final void initEntries(int[] damageValues, int[][] statusEffects, boolean isActive, int countThing, Animation animation)
    {
        overlay = animation;
        if(isActive) return;
        entries = new Vector();
        scrollIndex = scrollMax = 0;
        baseOffset = 0;
        // countThing only decides the font for negative values of codes 2, 3, 19 and 23 in
        // drawEntries.
        baseOffset = countThing;

        for(int index = 0, len = damageValues.length; index < len; index++)
        {
            if(damageValues[index] == 0)
                continue;
            entries.addElement(new int[] {
                index + 2, damageValues[index]
            });
        }

        // Status rows are read last to first, each as {code, value, flag}. Code 2 is skipped when
        // its flag is 0 and shown without a number otherwise. Code 3 with a nonzero flag, and any
        // code from 19 up, are shown without a number. All other rows keep their value.
        int p = statusEffects.length;
        do
        {
            if(--p < 0)
                break;
            if(statusEffects[p][0] == 2)
            {
                if(statusEffects[p][2] == 0)
                    continue;
                entries.addElement(new int[] {
                    statusEffects[p][0], 0
                });
                continue;
            }
            if(statusEffects[p][0] == 3 && statusEffects[p][2] != 0)
            {
                entries.addElement(new int[] {
                    statusEffects[p][0], 0
                });
                continue;
            }
            if(statusEffects[p][0] >= 19)
            {
                entries.addElement(new int[] {
                    statusEffects[p][0], 0
                });
                continue;
            }
            entries.addElement(new int[] {
                statusEffects[p][0], statusEffects[p][1]
            });
        } while(true);

        if(entries.size() != 0)
        {
            // The scan from the last damage value stops at the first nonzero one, and only a
            // negative value restarts frameCounter at 0.
            for(scrollMax = (entries.size() - 1) * 5 + 15, p = damageValues.length; --p >= 0;)
            {
                if(damageValues[p] < 0)
                {
                    frameCounter = 0;
                    break;
                }
                if(damageValues[p] > 0)
                    break;
                if(statusEffects.length == 0);
            }

        }
        else
        if(!isActive)
        {
            // With nothing to show, a single {-1, 0} marker is drawn for 15 ticks.
            entries.addElement(new int[] {
                -1, 0
            });
            scrollMax = 15;
        }
        else
        {
            scrollMax = 0;
        }
    }

    /**
     * Keeps only status codes 2, 3 and 19, each with its value, in the order given. The overlay,
     * frameCounter and actor state are left as they were, and an empty result leaves scrollMax at
     * 0, so drawEntries shows no entries.
     */
    public final void initEntriesSimple(int[][] statusEffects)
    {
        entries = new Vector();
        scrollIndex = scrollMax = 0;
        baseOffset = 0;
        for(int p = 0; p < statusEffects.length; p++)
            if(statusEffects[p][0] == 2)
                entries.addElement(new int[] {
                    statusEffects[p][0], statusEffects[p][1]
                });
            else
            if(statusEffects[p][0] == 3)
                entries.addElement(new int[] {
                    statusEffects[p][0], statusEffects[p][1]
                });
            else
            if(statusEffects[p][0] == 19)
                entries.addElement(new int[] {
                    statusEffects[p][0], statusEffects[p][1]
                });

        if(entries.size() != 0)
            scrollMax = (entries.size() - 1) * 5 + 15;
    }

    /**
     * Draws three meters stacked at y 7, 15 and 23: HP 54 pixels wide, MP 46 wide, and a third one
     * 38 wide from stat 1 against itemCount. Below them it draws the two-digit stat 0 in a framed
     * box.
     */
    public final void drawMeters(GraphicsBase g, int itemCount)
    {
        int index = 7;
        int label = data.getStat(0);
        int hp = data.getStat(2);
        int maxHp = data.getStat(4);
        int mp = data.getStat(3);
        int maxMp = data.getStat(5);
        int slot = data.getStat(1);
        drawBarSegments(g, index, 54, (hp * 54) / maxHp, colorsA);
        drawBarSegments(g, paletteA.length + index + 3, 46, (mp * 46) / maxMp, colorsB);
        // Above 10,000,000, the bar divides slot by itemCount / 38 instead of multiplying slot by
        // 38: itemCount 20,000,000 and slot 10,000,000 give 10,000,000 / 526,315 = 19. An
        // itemCount of 0 throws ArithmeticException.
        drawBarSegments(g, paletteA.length + index + 6 + paletteB.length, 38, itemCount <= 10000000 ? (slot * 38) / itemCount : slot / (itemCount / 38), colorsC);
        int y = index + MainMIDlet.fontHeight + 12;
        // Values of 9 and below get a leading zero, so 9 shows as "09".
        String s = label <= 9 ? ("0" + String.valueOf(label)) : String.valueOf(label);
        MainCanvas.drawTiledBorder(g, 34, y - 8, 24, 18, "1111", ResManager.j164Images[37]);
        digitFont.drawText(g, s, 46, y + 6);
    }

    public final void setSecondListener(TaskQueue secondaryListener)
    {
        this.secondaryListener = secondaryListener;
    }

    public final void fillEntries(int[][] statusEffects)
    {
        // Puts the actor in state 5, which advanceFrame turns into state 3 once the animation
        // ends.
        actor.setState2((byte) 5);

        entries = new Vector();
        scrollIndex = scrollMax = 0;
        baseOffset = 0;
        // Rows are read last to first. Codes 2, 3 and any code from 19 up are shown without a
        // number when their flag is nonzero; every other row, including those codes with flag 0,
        // keeps its value. Unlike initEntries, this drops no row and never adds the {-1, 0}
        // marker.
        for(int p = statusEffects.length; --p >= 0;)
        {
            if(statusEffects[p][0] == 2 && statusEffects[p][2] != 0)
            {
                entries.addElement(new int[] {
                    statusEffects[p][0], 0
                });
                continue;
            }
            if(statusEffects[p][0] == 3 && statusEffects[p][2] != 0)
            {
                entries.addElement(new int[] {
                    statusEffects[p][0], 0
                });
                continue;
            }
            if(statusEffects[p][0] >= 19 && statusEffects[p][2] != 0)
            {
                entries.addElement(new int[] {
                    statusEffects[p][0], 0
                });
                continue;
            }
            entries.addElement(new int[] {
                statusEffects[p][0], statusEffects[p][1]
            });
        }

        if(entries.size() != 0)
            scrollMax = (entries.size() - 1) * 5 + 15;
    }

    /**
     * Draws the entries live at scrollIndex, then the overlay and the talk image. Entry p is live
     * from tick 5p to 5p + 14 and rises 3 pixels a tick from the actor's offset, so at tick 12
     * entry 1 is 21 pixels up.
     */
    public final void drawEntries(GraphicsBase g)
    {
        int[] offsets =
        {
            actor.offsetX, actor.offsetY
        };
        if(scrollIndex >= 0 && scrollIndex < scrollMax)
        {
            for(int p = entries.size(); --p >= 0;)
            {
                if(scrollIndex <= (p * 5) - 1 || scrollIndex >= (p * 5) + 15)
                    continue;
                int[] entry = (int[])entries.elementAt(p);
                // A nonzero value draws the code's animation step 10 pixels left of the number. A
                // zero value draws only the step, at the actor's x.
                if(entry[1] != 0)
                {
                    BattleScene.spriteSheet.drawAnimStep(g, entry[0], offsets[0] - 10, offsets[1] - (scrollIndex - p * 5) * 3);
                    // Codes 2 and 3 show "+value" in font 2. Codes 11 to 13 are hundredths shown
                    // as a percent: 1250 as "12.50%", but 1205 as "12.5%" because the remainder is
                    // not padded. Other codes show the plain number in font 3.
                    if(entry[1] > 0)
                    {
                        BattleScene.spriteSheet.paint(g, BattleScene.spriteSheet.cellCount - 1, offsets[0] - 10, offsets[1] - (scrollIndex - p * 5) * 3);
                        if(entry[0] == 2 || entry[0] == 3)
                            BattleScene.numberFonts[2].drawText(g, (new StringBuffer()).append("+").append(entry[1]).toString(), offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                        else
                        if(entry[0] == 11 || entry[0] == 13 || entry[0] == 12)
                        {
                            BattleScene.spriteSheet.paint(g, BattleScene.spriteSheet.cellCount - 1, offsets[0] - 10, offsets[1] - (scrollIndex - p * 5) * 3);
                            BattleScene.numberFonts[3].drawText(g, (new StringBuffer()).append(entry[1] / 100).append(".").append(entry[1] % 100).append("%").toString(), offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                        }
                        else
                        {
                            BattleScene.spriteSheet.paint(g, BattleScene.spriteSheet.cellCount - 1, offsets[0] - 10, offsets[1] - (scrollIndex - p * 5) * 3);
                            BattleScene.numberFonts[3].drawText(g, Integer.toString(entry[1]), offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                        }
                    }
                    else
                    if(entry[1] < 0)
                        if(entry[0] == 2 || entry[0] == 3 || entry[0] == 19 || entry[0] == 23)
                        {
                            if(baseOffset == 0)
                                BattleScene.numberFonts[0].drawText(g, (new StringBuffer()).append(entry[1]).append("").toString(), offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                            else
                                BattleScene.numberFonts[1].drawText(g, (new StringBuffer()).append(entry[1]).append("").toString(), offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                        }
                        else
                        if(entry[0] == 11 || entry[0] == 13 || entry[0] == 12)
                        {
                            BattleScene.spriteSheet.paint(g, BattleScene.spriteSheet.cellCount - 1, offsets[0] - 10, offsets[1] - (scrollIndex - p * 5) * 3);
                            BattleScene.numberFonts[3].drawText(g, (new StringBuffer()).append(-entry[1] / 100).append(".").append(-entry[1] % 100).append("%").toString(), offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                        }
                        else
                        {
                            BattleScene.spriteSheet.paint(g, BattleScene.spriteSheet.cellCount - 2, offsets[0] - 10, offsets[1] - (scrollIndex - p * 5) * 3);
                            BattleScene.numberFonts[3].drawText(g, (new StringBuffer()).append(-entry[1]).append("").toString(), offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                        }
                }
                else
                if(entry[0] == 2)
                    BattleScene.spriteSheet.drawAnimStep(g, 2, offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                else
                if(entry[0] == 3)
                    BattleScene.spriteSheet.drawAnimStep(g, 3, offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                else
                if(entry[0] == -1)
                    BattleScene.drawAnimStep(g, BattleScene.digitFrames[3], offsets[0], offsets[1] - 55);
                else
                {
                    BattleScene.spriteSheet.drawAnimStep(g, entry[0], offsets[0], offsets[1] - (scrollIndex - p * 5) * 3);
                }
            }

        }
        // The overlay is drawn even after the entries' ticks have run out.
        if(overlay != null && !overlay.isFinished())
            overlay.paint(g, offsets[0], offsets[1]);
        if(showTalk)
        {
            frameCounter = shapeBytes.length >> 1;
            g.drawImage(ResManager.battleImages[8], actor.offsetX - 10, actor.offsetY - (actor.minY >> 1), 40);
        }
    }

    public final void setEffectIndex(int effectIndex)
    {
        this.effectIndex = effectIndex;
    }

    public final void openList(int listIndex)
    {
        // Refreshes the lists from the entity's own inventory; the list aliases further down call
        // this.
        refreshList(listIndex, data.inventory);
    }

    /**
     * Moves the selection. Action 0 is a tap read from MainCanvas.pointerX and pointerY. The other
     * actions move the cursor in the grid: 64 down a row, 2 up, 32 to the right column and 4 to
     * the left. In the grid modes a row holds two slots; in modes -7 and -1 each side is its own
     * single column.
     */
    public final void handleKey(int action)
    {
        if(action == 0)
        {
            // Taps count only inside the 4 list rows. The row is (pointerY - 168) / fontHeight,
            // capped at 3, so with fontHeight 20 a tap at y 210 is row 2. A tap left of x 5 or
            // between the columns keeps the old activeSide.
            if(MainCanvas.pointerY >= 168 && MainCanvas.pointerY <= (MainMIDlet.fontHeight << 2) + 168)
            {
                int iw = (MainCanvas.pointerY - 167 - 1) / MainMIDlet.fontHeight;
                if(iw >= 4)
                    iw = 3;
                if (MainCanvas.pointerX >= 5 && MainCanvas.pointerX <= 120) {
                    activeSide = 0;
                } else if (MainCanvas.pointerX > 123 && MainCanvas.pointerX <= 238) {
                    activeSide = 1;
                }
                switch (listMode) {
                    case -15:
                    case -13:
                    case -10:
                    case -5:
                    case -4:
                    case -2:
                        // scrollA + iw << 1 parses as (scrollA + iw) << 1, so row 1 of the right
                        // column at scrollA 4 is slot 11. Tapping the slot already selected sends
                        // -6 to notifyAction and notifyOption; tapping any other slot only selects
                        // it.
                        if ((scrollA + iw << 1) + activeSide < items.size()) {
                            if (cursor == (iw + scrollA << 1) + activeSide) {
                                MainMIDlet.gameEngine.notifyAction(-6);
                                MainMIDlet.gameEngine.notifyOption(-6);
                            } else {
                                cursor = (iw + scrollA << 1) + activeSide;
                            }
                        }
                        break;
                    case -7:
                    case -1:
                        // Here the index is the row plus the scroll of the tapped side.
                        if (activeSide == 0 ? (iw + scrollA < items.size()) : iw + scrollB < primaryList.size()) {
                            if (cursor == iw + (activeSide == 0 ? scrollA : scrollB)) {
                                MainMIDlet.gameEngine.notifyAction(-6);
                                MainMIDlet.gameEngine.notifyOption(-6);
                            } else {
                                cursor = iw + (activeSide == 0 ? scrollA : scrollB);
                            }
                        }
                        break;
                    default:
                        if ((scrollA + iw << 1) + activeSide < primaryList.size()) {
                            if (cursor == (iw + scrollA << 1) + activeSide) {
                                MainMIDlet.gameEngine.notifyAction(-6);
                                MainMIDlet.gameEngine.notifyOption(-6);
                            } else {
                                cursor = (iw + scrollA << 1) + activeSide;
                            }
                        }
                        break;
                }
            }
        } else
        switch(listMode)
        {
        case -15:
        case -13:
        case -10:
        case -5:
        case -4:
        case -2:
            switch(action)
            {
            // Moves from the right column back one slot to the left column.
            case 4: /* '\004' */
                if(activeSide == 1)
                {
                    cursor -= cursor <= 0 ? 0 : 1;
                    activeSide = 0;
                }
                break;

            // Moves right only when a slot exists there.
            case 32: /* ' ' */
                if(activeSide == 0 && cursor < items.size() - 1)
                {
                    cursor++;
                    activeSide = 1;
                }
                break;

            // Moves two slots on, or back to the top row in the same column when fewer than 3
            // slots remain from the cursor; the odd and even size branches do the same. A page is
            // turned when the cursor reaches the ninth visible slot and the list goes on: with 10
            // slots, cursor 6 and scrollA 0, the cursor becomes 8 and scrollA 4.
            case 64: /* '@' */
                int items1 = items.size();
                if((items1 & 1) == 1)
                {
                    if(items1 - cursor > 2)
                        cursor += 2;
                    else
                    if(items1 - cursor > 1)
                    {
                        cursor = activeSide <= 0 ? 0 : 1;
                        scrollA = 0;
                    } else
                    {
                        cursor = activeSide <= 0 ? 0 : 1;
                        scrollA = 0;
                    }
                    if(cursor - (scrollA << 1) - 8 < 0 || items1 - (scrollA << 1) - 8 <= 0)
                        break;
                    scrollA += 4;
                    break;
                }
                if(items1 - cursor > 2)
                    cursor += 2;
                else
                {
                    cursor = activeSide <= 0 ? 0 : 1;
                    scrollA = 0;
                }
                if(cursor - (scrollA << 1) - 8 < 0 || items1 - (scrollA << 1) - 8 <= 0) 
                    break;
                scrollA += 4;
                break;

            // Moves two slots back and turns back a page when the cursor leaves the view. From the
            // top row of the first page it wraps to the last row in the same column.
            case 2: /* '\002' */
                if((cursor != 0 && cursor != 1) || scrollA != 0)
                {
                    cursor -= cursor <= 1 ? 0 : 2;
                    if(cursor - (scrollA << 1) < 0)
                        scrollA -= 4;
                } else
                {
                    int items2 = items.size();
                    // With an even size the wrap keeps the column, at size - 2 + cursor. With an
                    // odd size it goes to size - 1 - cursor, so with 7 slots the left column goes
                    // to 6 and the right to 5.
                    if(items.size() % 2 == 0)
                        cursor = (items.size() - 2) + cursor;
                    else
                        cursor = (items.size() - 1) - cursor;
                    // The view then jumps to the page holding slot (size / 8) * 8. It steps back
                    // one page when that page would be empty or, for the right column, would hold
                    // only a left slot: with 9 slots, the right column gives cursor 7 and scrollA
                    // 0.
                    if(items2 / 8 == 1 && items2 % 8 == 0)
                        break;
                    scrollA = (items2 / 8) << 2;
                    if((activeSide == 1 && items2 % 8 == 1) || items2 % 8 == 0)
                    {
                        scrollA -= 4;
                        break;
                    }
                    if(cursor - (scrollA << 1) - 8 == 0)
                        scrollA -= 4;
                }
                break;
            }
            break;

        case -7:
        case -1:
            // In modes -7 and -1 the left side handles its keys here and then ends; the switch
            // after it serves the right side.
            if(activeSide == 0)
            {
                switch(action)
                {
                // Wraps from the last entry to the first. Otherwise it moves one on and turns a
                // page of 4 once the cursor reaches scrollA + 4 and entries remain past it.
                case 64: /* '@' */
                    if(cursor == items.size() - 1)
                    {
                        cursor = 0;
                        scrollA = 0;
                        break;
                    }
                    cursor += cursor < items.size() - 1 ? 1 : 0;
                    if(cursor - scrollA - 4 < 0 || items.size() - scrollA - 4 <= 0)
                        break;
                    scrollA += 4;
                    break;

                // From the first entry it goes to the last, and scrollA is set to the start of
                // that entry's page of 4 when it is past row 3: 10 entries give cursor 9 and
                // scrollA 8.
                case 2: /* '\002' */
                    if(cursor == 0)
                    {
                        cursor = items.size() - 1;
                        if(cursor > 3)
                            scrollA = ((items.size() - 1)/4)<<2;
                    } else
                    {
                        cursor -= cursor <= 0 ? 0 : 1;
                        if(cursor - scrollA < 0)
                            scrollA -= 4;
                    }
                    break;

                // Moves to the same visible row of the right list, or to its last entry when that
                // row is empty; an empty right list keeps the cursor on the left.
                case 32: /* ' ' */
                    if(cursor - scrollA + scrollB < primaryList.size())
                    {
                        cursor = (cursor - scrollA) + scrollB;
                        activeSide = 1;
                    } else
                    if(primaryList.size() != 0)
                    {
                        cursor = primaryList.size() - 1;
                        activeSide = 1;
                    }
                    break;

                case 4: /* '\004' */
                    break;
                }
                break;
            }
            // Right-side keys mirror the left side using primaryList and scrollB. Moving left
            // lands on the same row of the left list, or on its last entry.
            switch(action)
            {
            case 2: /* '\002' */
                if(cursor == 0)
                {
                    cursor = primaryList.size() - 1;
                    if(cursor > 3)
                        scrollB = ((primaryList.size() - 1)/4)<<2;
                } else
                {
                    cursor -= cursor <= 0 ? 0 : 1;
                    if(cursor - scrollB < 0)
                        scrollB -= 4;
                }
                break;

            case 4: /* '\004' */
                if(cursor - scrollB + scrollA < items.size())
                {
                    cursor = (cursor - scrollB) + scrollA;
                    activeSide = 0;
                } else
                if(items.size() != 0)
                {
                    cursor = items.size() - 1;
                    activeSide = 0;
                }
                break;

            case 64: /* '@' */
                if(cursor == primaryList.size() - 1)
                {
                    cursor = 0;
                    scrollB = 0;
                    break;
                }
                cursor += cursor < primaryList.size() - 1 ? 1 : 0;
                if(cursor - scrollB - 4 < 0 || primaryList.size() - scrollB - 4 <= 0)
                    break;
                scrollB += 4;
                break;

            case 32: /* ' ' */
                break;

            }
            break;

        // Grid keys over primaryList follow the same rules as the item grid above.
        default:
            switch(action)
            {
            case 64: /* '@' */
                int items3 = primaryList.size();
                if((items3 & 1) == 1)
                {
                    if(items3 - cursor > 2)
                        cursor += 2;
                    else
                    if(items3 - cursor > 1)
                    {
                        cursor = activeSide <= 0 ? 0 : 1;
                        scrollA = 0;
                    } else
                    {
                        cursor = activeSide <= 0 ? 0 : 1;
                        scrollA = 0;
                    }
                    if(cursor - (scrollA << 1) - 8 < 0 || items3 - (scrollA << 1) - 8 <= 0)
                        break;
                    scrollA += 4;
                    break;
                }
                if(items3 - cursor > 2)
                    cursor += 2;
                else
                {
                    cursor = activeSide <= 0 ? 0 : 1;
                    scrollA = 0;
                }
                if(cursor - (scrollA << 1) - 8 < 0 || items3 - (scrollA << 1) - 8 <= 0)
                    break;
                scrollA += 4;
                break;

            case 2: /* '\002' */
                if((cursor != 0 && cursor != 1) || scrollA != 0)
                {
                    cursor -= cursor <= 1 ? 0 : 2;
                    if(cursor - (scrollA << 1) < 0)
                        scrollA -= 4;
                } else
                {
                    int items4 = primaryList.size();
                    if(primaryList.size() % 2 == 0)
                        cursor = (primaryList.size() - 2) + cursor;
                    else
                        cursor = (primaryList.size() - 1) - cursor;
                    if(items4/8 == 1 && items4%8 == 0)
                        break;
                    scrollA = (items4/8) << 2;
                    if((activeSide == 1 && items4%8 == 1) || items4%8 == 0)
                    {
                        scrollA -= 4;
                        break;
                    }
                    if(cursor - (scrollA << 1) - 8 == 0)
                        scrollA -= 4;
                }
                break;

            case 32: /* ' ' */
                if(activeSide == 0 && cursor < primaryList.size() - 1)
                {
                    cursor++;
                    activeSide = 1;
                }
                break;

            case 4: /* '\004' */
                if(activeSide == 1)
                {
                    cursor -= cursor <= 0 ? 0 : 1;
                    activeSide = 0;
                }
                break;
            }
            break;
        }
    }

    public final boolean isActive()
    {
        // followLeader acts only when this is false.
        return tracker.getCurrent() == this;
    }

    public int getLevel()
    {
        // Returns id; no separate level is stored here.
        return id;
    }

    public final void followLeader()
    {
        // Applies to a member that is not current and has a leader. While the leader's actor is in
        // state 0, this actor jumps to the leader's pixel position only when it is more than 64
        // pixels across or 32 vertically from the current member's actor. In any other leader
        // state it is put back on the leader's pixel position whenever it differs.
        if(!isActive() && leader != null)
        {
            ActorSprite other = leader.actor;
            if(other.state2 == 0)
            {
                ActorSprite sub = tracker.getCurrent().actor;
                int diff = sub.offsetX - actor.offsetX;
                int diffY = sub.offsetY - actor.offsetY;
                if(Math.abs(diff) > 64 || Math.abs(diffY) > 32)
                    actor.setOffset(other.pixelX, other.pixelY);
            } else
            {
                if(actor.offsetX != other.pixelX || actor.offsetY != other.pixelY)
                    actor.setOffset(other.pixelX, other.pixelY);
            }
        }
    }

    public final void tickListener()
    {
        if(listener != null)
            listener.step();
    }

    public final void advanceFrame()
    {
        // Steps the overlay and the actor, and moves the actor from state 5 to 3 once its
        // animation is done. It then raises frameCounter toward 8 and scrollIndex toward
        // scrollMax; drawEntries relies on scrollIndex to move the entries.
        if(overlay != null && !overlay.isFinished())
            overlay.advance();
        actor.handleInput(false);
        if(actor.state2 == 5 && actor.isAnimDone())
            actor.setState2((byte) 3);
        if(frameCounter < (shapeBytes.length >> 1))
            frameCounter++;
        if(scrollIndex < scrollMax)
            scrollIndex++;
    }

    public final boolean tryStart()
    {
        // Returns false while the actor is in state 5 and still animating, or while the overlay is
        // running. Otherwise it clears the overlay, sets state 3 when stat 2 is above 0 or state 4
        // when it is 0 or below, and returns true.
        if(actor.state2 == 5 && (!actor.isAnimDone() || overlay != null && !overlay.isFinished()))
        {
            return false;
        }
        else
        {
            overlay = null;
            if(data.getStat(2) > 0)
                actor.setState2((byte) 3);
            else
            if(data.getStat(2) <= 0)
                actor.setState2((byte) 4);
            return true;
        }
    }

    public final int[] getScreenPosition()
    {
        // The screen position is the map's view offset plus the actor's offset. It is null when
        // the current page has no map or there is no actor, which drawStatus checks.
        TileMap tileMap = MainMIDlet.gameEngine.getCurrentPage().map;
        return tileMap != null && actor != null ? (new int[] {
            tileMap.viewX + actor.offsetX, tileMap.viewY + actor.offsetY
        }) : null;
    }

    public final ItemSlot2 currentItem()
    {
        ItemSlot2 next;
        // Returns the slot under the cursor for the current mode, or null when that list is empty;
        // the default branch also returns null for a null primaryList. It expects cursor to be in
        // range, which drawPanel's range check restores after a list shrinks.
        switch(listMode)
        {
        case -15:
        case -13:
        case -10:
        case -5:
        case -4:
        case -2:
            if(items.size() != 0)
                next = (ItemSlot2)items.elementAt(cursor);
            else
                next = null;
            break;

        case -7:
        case -1:
            if(activeSide == 0)
                next = items.size() != 0 ? (ItemSlot2)items.elementAt(cursor) : null;
            else
                next = primaryList.size() != 0 ? (ItemSlot2)primaryList.elementAt(cursor) : null;
            break;

        default:
            next = primaryList != null && primaryList.size() != 0 ? (ItemSlot2)primaryList.elementAt(cursor) : null;
            break;
        }
        return next;
    }

    public final void notifyTalk()
    {
        // Sends "onTalk" with no argument to the script, then resets the actor; each step is
        // skipped when its object is null.
        if(listener != null)
            listener.dispatchEvent("onTalk", null);
        if(actor != null)
            actor.reset();
    }

    // The names other parts of the game call these members by.
    public final boolean isLeader()
    {
        // True when this entity is the group's current member, the same test as isActive.
        return isActive();
    }

    public final void setActionState(int[][] statusEffects)
    {
        // Goes through fillEntries, which also puts the actor in state 5.
        fillEntries(statusEffects);
    }

    public final void setRoundState(int[][] statusEffects)
    {
        // Goes through initEntriesSimple, keeping only codes 2, 3 and 19.
        initEntriesSimple(statusEffects);
    }

    public final void handleItemKey(int action)
    {
        handleKey(action);
    }

    public final ItemSlot2 getSelectedItemSlot()
    {
        // The cursor's slot through currentItem, or null for an empty list.
        return currentItem();
    }

    public final void setCursor(int listIndex)
    {
        // Opens the list in mode listIndex through openList; the cursor goes back to 0 only while
        // ready is true.
        openList(listIndex);
    }
    public static void drawSkillName(GraphicsBase g, String key, String value, int x, int y)
    {
        // Goes through drawLabel, so the same 3 or 4 character limit applies.
        drawLabel(g, key, value, x, y);
    }

    public static void drawCursor(GraphicsBase g, int x, int y)
    {
        // Paints the same row highlight as drawHeader, 117 pixels wide from x + 3.
        drawHeader(g, x, y);
    }

    public final int[] screenPosition()
    {
        return getScreenPosition();
    }

    public final void drawExpBar(GraphicsBase g, int itemCount)
    {
        // Goes through drawMeters, so itemCount must not be 0.
        drawMeters(g, itemCount);
    }

    public final ItemSlot2 selectedSlot()
    {
        // Gives currentItem's result, not the field selected, which holds the last slot drawn.
        return currentItem();
    }

    // markFont's three tiles are the three factions' marks.
    public static final TileMap2 factionIcons = markFont;

    // The service and trade screens' names for the bag list: the selected entry, opening the list
    // in a mode, and its keys.
    public final ItemSlot2 getSelectedItem()
    {
        return currentItem();
    }

    public final void selectItem(int listIndex)
    {
        // listIndex is the mode number that refreshList takes, not an entry position.
        openList(listIndex);
    }

    public final void openBag(int listIndex)
    {
        openList(listIndex);
    }

    public final void openPanel(int listIndex)
    {
        openList(listIndex);
    }

    public final void setFilter(int listIndex)
    {
        // A mode with a case in refreshList picks a fixed list; any other value is passed on to
        // bag.filter.
        openList(listIndex);
    }

    public final void handleBagKey(int action)
    {
        handleKey(action);
    }

    /** Passes a key to the entity's script (its running action takes it). */
    public final void onKey(int keyCode)
    {
        // Nothing is passed while listener is null.
        if(listener != null)
            listener.advance(keyCode);
    }
    public final boolean isOnline()
    {
        // Gives isActive's result: whether the tracker's current member is this entity.
        return isActive();
    }

}
