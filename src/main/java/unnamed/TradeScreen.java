package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class TradeScreen implements LifecycleHooks, GameScreen
{
    public static ItemMenu context;
    public static AccountForm listWindow;
    public static TextInputField sharedInput;
    private static int[][] grid;
    private static ItemSlot2[] items;
    private static Horse[] extraCards;
    private static TradeScreen instance;
    private static final String[] labelsBuy = {"\u4e70", "\u5356", "\u8d2d\u56de"};
    private static final String[] itemActions = {"\u4e70\u6280\u80fd\u4e66", "\u51fa\u552e\u7269\u54c1",
            "\u5347\u7ea7\u6280\u80fd", "\u8d2d\u56de"};
    private static final String[] itemSwapLabels = {"\u9b42\u9b44\u6362\u88c5"};
    private static final String[] consignActions = {"\u5bc4\u552e\u5546\u54c1", "\u5bc4\u552e\u5217\u8868",
            "\u6211\u7684\u5bc4\u552e"};
    private static final String[] recoverLabels = {"\u6062\u590d", "\u8bbe\u7f6e\u56de\u57ce\u70b9"};
    private static final String[] elementOptions = {"\u5143\u7d20\u5347\u7ea7", "\u5206\u89e3\u88c5\u5907.\u5b9d",
            "\u88c5\u5907\u953b\u9020", "\u5206\u89e3\u88c5\u5907.\u6750", "\u88c5\u5907\u5347\u7ea7"};
    private static final String[][] guildActions = {{"\u521b\u5efa\u5e2e\u6d3e"},
            {"\u67e5\u8be2\u9053\u5177\u8d2d\u4e70\u8be6\u60c5", "\u67e5\u770b\u5e2e\u6d3e\u4fe1\u606f"}};
    private static final String[] bondActions = {"\u559c\u7ed3\u826f\u7f18", "\u7f18\u5c3d\u4eca\u751f",
            "\u7f18\u5206\u8be6\u89e3"};
    private String[] labels;
    private int pageCount;
    private ScrollList itemList;
    private int buyPrice;
    private int goldCost;
    private int fee;
    private String queryTag;
    private int queryYear;
    private int pageIndex;
    private int mode;
    private int cursor;
    private int count;
    private ScrollList confirmMenu;
    private int cost;
    private ScrollList actionMenu;
    private boolean loaded;
    private int maxStock;
    private Hashtable petCounts;
    private AccountForm fallbackUi;
    private TextInputField nameInput;
    private String message;
    private int actionState;
    private ScrollList detailMenu;
    private ScrollList choiceMenu;
    private ScrollList inputMenu;
    private int[] slotCounts;
    private RichText effect;
    private int maxLevel;
    private ItemBag craftList;
    private PixelImage image;
    private Hashtable itemTable;
    private int amount;
    private ScrollList dialog;
    private RichText listView;
    private String dealerName;
    private SpinnerChoice categoryList;
    private TextInputField maxLevelInput;
    private TextInputField quantityInput;
    private SpinnerChoice levelChoice;
    private PixelImage frameImage;
    private PixelImage leftImage;
    private PixelImage rowImage;
    private int cursorIndex;
    private int countValue;
    private RichText richText;
    private int selectedCount;
    private String inputText;
    private int lastY;
    private int scrollRow;
    private long lastTime;
    private long startTime;
    private int frame;
    private ScrollList accountList;
    private ScrollList activeMenu;
    private int chosenPart;
    private int chosenLevel;
    private int chosenCount;
    private PixelImage backgroundImage;
    private ItemSlot2[] bagSlots;
    private ItemSlot2[] boughtItems;
    private ItemBag petPool;
    private ItemBag itemPool;
    private int selectedIndex;
    private int bagCount;
    private int sortOrder;
    private String title;
    private boolean locked;
    private boolean visible;
    private int activeSide;
    private Feature feature;
    private boolean dirty;
    public ScrollList menu;
    private int itemCount;
    private int extraCount;
    private ScrollList listMenu;
    private boolean busy;
    private String[] menuEntries;
    private String[] itemLabels;
    private int[] itemIds;
    private int[] itemSlots;
    private MainCanvas canvas = MainMIDlet.gameEngine;
    private String[] buttonLabels = {"\u66ff\u6362", "\u53d6\u6d88"};
    private final String[] classNames = {"\u72c2\u6218\u58eb", "\u6b66\u58eb", "\u795e\u5c04\u624b", "\u9053\u58eb"};
    private ItemSlot2[] slots = null;
    private String[] menuItems = {"\u7269\u54c1\u5c5e\u6027", "\u8be6\u7ec6\u4fe1\u606f", "\u8d2d\u4e70",
            "\u53d6\u6d88\u5bc4\u552e", "\u6bd4\u8f83"};
    private String[] tabNames = {"\u7269\u54c1", "\u6280\u80fd", "\u88c5\u5907"};
    private int[][] petData = null;
    private Horse selectedPet = null;
    private final String[] slotNames = {"\u5934", "\u9888", "\u80f8", "\u811a", "\u9970\u7269", "\u5de6\u624b", "\u53f3\u624b",
            "\u53cc\u624b", "\u88e4\u5b50", "\u80a9\u8180", "\u9053\u5177", "\u6280\u80fd\u4e66", "\u5143\u7d20",
            "\u9a91\u5ba0", "\u7f30\u7ef3", "\u97ad\u5b50", "\u978d\u5b50"};
    private int typeProp = -1;
    private int typeSkillBook = -2;
    private int typeElement = -3;
    private int typeMount = -4;
    // One type id per entry of slotNames
    private final int[] slotIds = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, typeProp, typeSkillBook, typeElement, typeMount, 11, 12, 13};
    private final String[] colorNames = {"\u5168\u90e8", "\u767d\u8272", "\u7eff\u8272", "\u9ec4\u8272", "\u6a59\u8272",
            "\u7d2b\u8272"};
    private int colorIndex = 0;
    private final int[] colorCodes = {-1, 0, 1, 2, 3, 4};
    private boolean ready = false;
    private int selectedTab = 0;
    private int selectedLevel = -1;
    private int selectedPart = 0;
    private final String[] equipSlotNames = {"\u5934\u76d4", "\u80f8\u7532", "\u978b\u5b50", "\u76fe\u724c", "\u6b66\u5668",
            "\u62a4\u817f", "\u62ab\u98ce"};
    private final String[] levelNames = {"15\u7ea7", "30\u7ea7", "45\u7ea7", "60\u7ea7", "70\u7ea7", "80\u7ea7", "85\u7ea7",
            "90\u7ea7", "95\u7ea7"};
    private final String[] helpTexts = {"\u602a\u7269\u6389\u843d\u7684\u5b9d\u77f3\u3002\u76f8\u540c\u76842\u4e2a\u5b9d\u77f3\u6709\u4e00\u5b9a\u51e0\u7387\u53ef\u4ee5\u5408\u6210\u4e00\u4e2a\u66f4\u9ad8\u7ea7\u7684\u5b9d\u77f3\u3002",
            "\u5b9d\u77f3\u5347\u7ea7\u5931\u8d25\u65f6\u4fdd\u62a4\u5143\u7d20\u5347\u7ea7\u77f3\u548c\u4f4e\u7ea7\u5143\u7d20\u4e0d\u53d7\u635f\u574f\u3002\u5b9d\u77f3\u5347\u7ea7\u65f6\u82e5\u4f7f\u7528\u4fdd\u62a4\u77f3\uff0c\u6bcf\u5931\u8d25\u4e00\u6b21\u4fdd\u62a4\u77f3\u6d88\u5931\u4e00\u4e2a\u3002\u4fdd\u62a4\u77f3\u53ef\u5728\u5546\u57ce\u8d2d\u4e70\u3002",
            "\u4e00\u4e2a\u4f4e\u7ea7\u5143\u7d20\u548c\u4e00\u4e2a\u5143\u7d20\u5347\u7ea7\u77f3\u53ef\u5408\u6210\u4e00\u4e2a\u66f4\u9ad8\u7ea7\u7684\u5b9d\u77f3\uff0c\u6bcf\u5bf9\u5355\u4e2a\u4f4e\u7ea7\u5143\u7d20\u5347\u7ea7\u4e00\u6b21\u6d88\u8017\u4e00\u4e2a\u5143\u7d20\u5347\u7ea7\u77f3\u3002\u4fdd\u62a4\u77f3\u53ef\u5728\u5546\u57ce\u8d2d\u4e70\u3002"};
    private final int[] levelRequirements = {15, 30, 45, 60, 70, 80, 85, 90, 95};
    private final int[] levelSteps = {0, 2, 3, 6, 7, 9, 10};
    private String[] categoryNames = {"\u4f4e\u7ea7\u5143\u7d20", GameConstants.specialItemNames[2], GameConstants.specialItemNames[1]};
    private String craftTarget = null;
    private String[] dateOptions = {"\u6309\u5f53\u5929\u67e5\u8be2", "10\u5929\u67e5\u8be2",
            "\u6307\u5b9a\u5e74\u6708\u67e5\u8be2"};
    private int slotCount = 3;
    private int[] offsets = {-240};
    private Horse ownPet = null;
    private Horse otherPet = null;
    private boolean autoRefresh = false;
    private ActorSprite cardInfo = null;
    private final int[][] borderPatch = Config.defaultLayout;
    private final String[] ringNames = {"\u7ea2\u5b9d\u77f3\u6212\u6307", "\u9ec4\u91d1\u6212\u6307",
            "\u767d\u91d1\u6212\u6307", "\u94bb\u77f3\u6212\u6307"};
    private final String[] flowerNames = {"1\u6735\u6367\u82b1", "9\u6735\u6367\u82b1", "99\u6735\u6367\u82b1",
            "999\u6735\u6367\u82b1"};
    private final String[] countLabels = {"1", "9", "99", "999"};

private TradeScreen()
    {
    }
private void initImages()
    {
        if(frameImage == null)
            frameImage = PixelImage.createFilled(232, 140, 0x66000000);
        if(leftImage == null)
        {
            leftImage = PixelImage.createFilled(232, MainCanvas.scrollAreaH + MainCanvas.rowH, 0x66000000);
        }
        if(rowImage == null)
        {
            rowImage = PixelImage.createFilled(228, MainMIDlet.fontHeight, 0x66000000);
        }
    }
private void clearImages()
    {
        frameImage = null;
        leftImage = null;
        rowImage = null;
    }
private void openItemMenu() throws IOException
    {
        switch(actionMenu.selectedIndex)
        {
        case 0:
            openMaterialMenu();
            actionMenu = null;
            break;

        case 1:
            PacketBuffer w = new PacketBuffer();
            w.output.writeUTF(context.name);
            w.output.writeInt(grid[cursorIndex][0]);
            Packet2 packet = new Packet((byte)16, (byte)5, canvas.player.playerId, w);
            packet.handler = this;
            canvas.connection.sendPacket(packet);
            // The chosen row's count is remembered here so the reply to this request can use it.
            selectedCount = grid[cursorIndex][1];
            break;

        default:
            break;
        }
    }
private void openSkillMenu() throws IOException
    {
        switch(actionMenu.selectedIndex)
        {
        case 0:
            openEquipMenu();
            actionMenu = null;
            break;

        case 1:
            openMaterialMenu();
            actionMenu = null;
            break;

        case 2:
            PacketBuffer w = new PacketBuffer();
            w.output.writeUTF(context.name);
            w.output.writeInt(grid[cursorIndex][0]);
            Packet2 packet = new Packet((byte)16, (byte)5, canvas.player.playerId, w);
            packet.handler = this;
            canvas.connection.sendPacket(packet);
            selectedCount = grid[cursorIndex][1];
            break;

        default:
            break;
        }
    }
private void openEquipMenu() throws IOException
    {
        Packet2 packet;
        if(cursorIndex < itemCount)
        {
            Sprite item = items[cursorIndex].getItem();
            PacketBuffer w = new PacketBuffer();
            w.output.writeInt(item.id);
            w.output.writeInt(items[cursorIndex].expireTime);
            // If the item is not an Equipment, Prop or Skill, packet stays null, and setting its
            // handler on the next line throws.
            if(item instanceof Equipment)
                packet = new Packet((byte)4, (byte)5, canvas.player.playerId, w);
            else
            if(item instanceof Prop)
                packet = new Packet((byte)5, (byte)4, canvas.player.playerId, w);
            else
            if(item instanceof Skill)
                packet = new Packet((byte)6, (byte)5, canvas.player.playerId, w);
            else
                packet = null;
            packet.handler = this;
            canvas.connection.sendPacket(packet);
        } else
        {
            // Cursor positions at or past itemCount index into extraCards, offset by itemCount.
            // For example, with 4 items, cursor 5 picks extraCards[1].
            Horse horse = extraCards[cursorIndex - itemCount];
            PacketBuffer w = new PacketBuffer();
            w.output.writeInt(horse.baseId);
            packet = new Packet((byte)28, (byte)9, canvas.player.playerId, w);
            packet.handler = this;
            canvas.connection.sendPacket(packet);
        }
    }
private void openMaterialMenu() throws IOException
    {
        PacketBuffer w = new PacketBuffer();
        w.output.writeUTF(context.name);
        w.output.writeInt(grid[cursorIndex][0]);
        Packet2 packet = new Packet((byte)16, (byte)6, canvas.player.playerId, w);
        packet.handler = this;
        canvas.connection.sendPacket(packet);
    }
private void clearText()
    {
        inputText = null;
        message = null;
    }
private void sendRefresh()
    {
        // Both refresh and query reset the cursor and count before sending, so a new result list
        // opens at the top.
        cursorIndex = 0;
        countValue = 0;
        PacketBuffer w = new PacketBuffer();
        Packet2 packet = new Packet((byte)16, (byte)4, canvas.player.playerId, w);
        packet.handler = this;
        canvas.connection.sendPacket(packet);
    }
private void sendQuery()
        throws IOException
    {
        cursorIndex = 0;
        countValue = 0;
        PacketBuffer w = new PacketBuffer();
        // Field order is year, page, mode, cursor, then the tag. The reading side is assumed to
        // expect this same order.
        w.output.writeUTF(context.name);
        w.output.writeInt(queryYear);
        w.output.writeInt(pageIndex);
        w.output.writeInt(mode);
        w.output.writeInt(cursor);
        w.output.writeUTF(queryTag);
        Packet2 packet = new Packet((byte)16, (byte)2, canvas.player.playerId, w);
        packet.handler = this;
        canvas.connection.sendPacket(packet);
    }
// True when a pet is selected whose entry allows it, or when any count in the table is zero
private boolean hasZeroCount()
    {
        // Returns true at once when a pet is selected and petData[4][1] is 0. Otherwise it is true
        // only if some value in petCounts is exactly 0, and false when the table is empty or every
        // count is non-zero. The values must be Integer objects, or the cast throws.
        if(selectedPet == null || petData[4][1] != 0)
        {
            Enumeration values = petCounts.elements();
            int remaining = petCounts.size();
            do
            {
                // The countdown stops the loop before nextElement runs past the last value. With
                // three entries, remaining goes 2, 1, 0, and on the fourth pass -1 returns false.
                if(--remaining < 0)
                    return false;
            } while(((Integer)values.nextElement()).intValue() != 0);
            return true;
        }
        return true;
    }
/**
 * Returns true only when no pet is selected and every entry of slots is null. Callers must set
 * slots to an array first, because its field starts out null and this loop would throw.
 */
private boolean isSelectionEmpty()
    {
        if(selectedPet == null)
        {
            for(int i = 0; i < slots.length; i++)
            {
                if(slots[i] != null)
                    return false;
            }
            return true;
        }
        return false;
    }
private void buyItem() throws IOException
    {
        // Caps the number pre-filled into the input box, not the amount allowed. A buy-back of 150
        // starts the box at 99, while inputMax stays at 150.
        int maxCount = 99;
        // This is a two-pass flow. The first call opens the number box and returns; the next call,
        // after canvas.inputDone is set, reads canvas.inputValue and sends the request.
        if(!canvas.inputDone)
        {
            canvas.openNumberInput();
            canvas.setInputPrompt("\u6570\u91cf:");
            // Buy-back is chosen by comparing the menu label text, so that entry must keep exactly
            // this string. It sends -1 where a shop keeper id would go, and inputMax limits it to
            // the stack's count.
            if(menuEntries[menu.selectedIndex].equals("\u8d2d\u56de"))
            {
                int available = TradeScreen.context.getSelectedSlot().count;
                canvas.inputValue = available <= 99 ? available : maxCount;
                canvas.inputMax = available;
            } else
            {
                canvas.inputValue = 1;
            }
        } else
        {
            Sprite item = TradeScreen.context.getSelectedSlot().getItem();
            // A zero amount only shows a prompt and sends nothing.
            if(canvas.inputValue == 0)
            {
                canvas.showMessage("\u8bf7\u586b\u5199\u8d2d\u4e70\u6570\u91cf");
            } else
            {
                PacketBuffer w = new PacketBuffer();
                if(menuEntries[menu.selectedIndex].equals("\u8d2d\u56de"))
                    w.output.writeInt(-1);
                else
                    w.output.writeInt(TradeScreen.context.shop.keeper.id);
                w.output.writeInt(item.getCategory());
                w.output.writeInt(TradeScreen.context.getSelectedSlot().bound ? 1 : 0);
                w.output.writeInt(item.id);
                w.output.writeInt(canvas.inputValue);
                w.output.writeInt(TradeScreen.context.getSelectedSlot().expireTime);
                Packet packet = new Packet((byte)10, (byte)1, canvas.player.playerId, w);
                // The payload carries a new slot holding the requested count, bound flag and
                // expiry, kept for when the packet's reply reaches this handler.
                packet.setPayload(new Object[]{new ItemSlot2(item, canvas.inputValue, TradeScreen.context.getSelectedSlot().bound, TradeScreen.context.getSelectedSlot().expireTime)});
                packet.handler = this;
                canvas.connection.sendPacket(packet);
            }
        }
    }
private void sellItem() throws IOException
    {
        // This fast path runs only when the selected stack holds exactly one item. It sells that
        // single item without asking for a number, and the request count is fixed at 1.
        if(canvas.player.getSelectedSlot() != null && canvas.player.getSelectedSlot().count == 1)
        {
            Sprite item = canvas.player.getSelectedSlot().getItem();
            if(item == null)
                return;
            // The checks run in this order: premium props, then zero-price non-skills, then
            // stacked slots. Only the first one that fails shows its message.
            if(canvas.inputValue <= canvas.player.getSelectedSlot().count)
            {
                if(item instanceof Prop && ((Prop)item).premiumType != 0)
                {
                    canvas.showMessage("\u589e\u503c\u9053\u5177\u4e0d\u80fd\u5356");
                    return;
                }
                if(item.price == 0 && !(item instanceof Skill))
                {
                    canvas.showMessage("\u6b64\u7269\u54c1\u65e0\u6cd5\u5356\u51fa");
                    return;
                }
                if(isStacked(canvas.player.getSelectedSlot()))
                {
                    canvas.showMessage("\u6b64\u7269\u54c1\u65e0\u6cd5\u5356\u51fa");
                    return;
                }
                PacketBuffer w = new PacketBuffer();
                w.output.writeUTF(TradeScreen.context.name);
                w.output.writeInt(item.getCategory());
                w.output.writeInt(canvas.player.getSelectedSlot().bound ? 1 : 0);
                w.output.writeInt(item.id);
                w.output.writeInt(1);
                w.output.writeInt(canvas.player.getSelectedSlot().expireTime);
                Packet packet = new Packet((byte)10, (byte)2, canvas.player.playerId, w);
                packet.setPayload(new Object[]{item, new Integer(1), new Integer(canvas.player.getSelectedSlot().bound ? 1 : 0)});
                packet.handler = this;
                canvas.connection.sendPacket(packet);
                // The return after sending keeps control from reaching the number-input branch
                // below. When the count check fails, the method shows a message and then falls
                // through into that input flow.
                return;
            }
            canvas.showMessage("\u60a8\u6ca1\u6709\u8fd9\u4e48\u591a\u7269\u54c1");
        }
        // Multi-item stacks use the same two-pass flow as buying. Here getSelectedSlot() is called
        // without a null check, so a slot must be selected when the box is opened.
        if(!canvas.inputDone)
        {
            canvas.openNumberInput();
            canvas.setInputPrompt("\u6570\u91cf:");
            int available = canvas.player.getSelectedSlot().count;
            canvas.inputValue = available > 99 ? 99 : available;
            canvas.inputMax = available;
            // The box's x position moves left by panelOffset when the player's side is not 0.
            canvas.placeInput(canvas.player.side == 0 ? 120 : 120 - canvas.panelOffset, 160, 99);
        } else
        if(canvas.player.getSelectedSlot() != null)
        {
            Sprite item = canvas.player.getSelectedSlot().getItem();
            if(canvas.inputValue == 0)
            {
                canvas.showMessage("\u8bf7\u586b\u5199\u5356\u51fa\u6570\u91cf");
            } else
            if(item instanceof Prop && ((Prop)item).premiumType != 0)
            {
                canvas.showMessage("\u589e\u503c\u9053\u5177\u4e0d\u80fd\u5356");
            } else
            if(canvas.inputValue > canvas.player.getSelectedSlot().count)
            {
                canvas.showMessage("\u60a8\u6ca1\u6709\u8fd9\u4e48\u591a\u7269\u54c1");
            } else
            if(item.price == 0 && !(item instanceof Skill))
            {
                canvas.showMessage("\u4efb\u52a1\u7269\u54c1\u4e0d\u80fd\u5356");
            } else
            if(isStacked(canvas.player.getSelectedSlot()))
            {
                canvas.showMessage("\u6b64\u7269\u54c1\u65e0\u6cd5\u5356\u51fa");
            } else
            {
                PacketBuffer w = new PacketBuffer();
                w.output.writeUTF(TradeScreen.context.name);
                w.output.writeInt(item.getCategory());
                w.output.writeInt(canvas.player.getSelectedSlot().bound ? 1 : 0);
                w.output.writeInt(item.id);
                w.output.writeInt(canvas.inputValue);
                w.output.writeInt(canvas.player.getSelectedSlot().expireTime);
                // The payload records the item, the amount sold and the bound flag as 1 or 0, the
                // same as the single-item path.
                Packet packet = new Packet((byte)10, (byte)2, canvas.player.playerId, w);
                packet.setPayload(new Object[]{item, new Integer(canvas.inputValue), new Integer(canvas.player.getSelectedSlot().bound ? 1 : 0)});
                packet.handler = this;
                canvas.connection.sendPacket(packet);
            }
        }
    }
/**
 * Static setters let other classes write private query fields. Each returns the value passed in,
 * so it can be used inside an expression.
 */
static int setQueryYear(TradeScreen ui, int value)
    {
        ui.queryYear = value;
        return value;
    }
static String setQueryTag(TradeScreen ui, String value)
    {
        ui.queryTag = value;
        return value;
    }
private void drawSlots(GraphicsBase g, int x, int y, int start, int count)
    {
        // Drawing stops at the end of itemIds, even if count asks for more rows. Entries below 0,
        // such as the -1 fillers from setListItems, draw no icon.
        for(int i = 0; i < count && start + i <= itemIds.length - 1; i++)
        {
            if(itemIds[start + i] >= 0)
                ItemMenu.tskFiles[itemIds[start + i]].draw(g, x + 10, ScrollList.calcRowOffset(itemIds.length) + y + MainMIDlet.fontHeight + MainMIDlet.fontHeight * i - 3);
        }
    }
private void drawPanel(GraphicsBase g, String title)
    {
        MainCanvas.drawTitle(g, title);
        if(frameImage != null)
            frameImage.draw(g, 5, 25, 20);
        if(leftImage != null)
            leftImage.draw(g, 5, 167, 20);
        Config.drawBox(g, 123, 25, 116, 140, MainCanvas.frameColors, -1);
        Config.drawBox(g, 5, 25, 116, 140, -1);
    }
/**
 * Builds parallel arrays in this order: the suffix labels, then an optional header row, then one
 * row per name in context. All five arrays (menuEntries, itemLabels, itemIds, itemSlots, labels)
 * end up the same length, so one index addresses all of them.
 */
private final void setListItems(String[] suffixLabel)
    {
        String header = "";
        // The header is used only when context.unusedCount is non-zero. It comes from a fixed
        // label when status 1 is 12, else from the actor's variant, else from a different fixed
        // label.
        if(context.actor.getStatus((byte)1) == 12)
        {
            header = context.unusedCount != 0 ? "\u4f20\u9001" : "";
        } else
        if(context.actor.variant != null)
            header = context.unusedCount != 0 ? context.actor.variant : "";
        else
            header = context.unusedCount != 0 ? "\u5bf9\u8bdd" : "";
        if(suffixLabel != null)
        {
            // The same -1 array is shared by itemIds and itemSlots. They stay aliased only until
            // the merge below replaces both with new arrays.
            int fill[] = new int[suffixLabel.length];
            for(int i = 0; i < fill.length; i++)
                fill[i] = -1;

            menuEntries = suffixLabel;
            itemIds = fill;
            itemSlots = fill;
            itemLabels = menuEntries;
            labels = new String[suffixLabel.length];
            for(int i = 0; i < labels.length; i++)
                labels[i] = "";

        } else
        {
            menuEntries = new String[0];
            itemLabels = menuEntries;
            itemIds = new int[0];
            itemSlots = new int[0];
            labels = new String[0];
        }
        String nameList[] = context.labels;
        int levelsArr[] = context.valuesA;
        int countsArr[] = context.valuesB;
        String labelsArr[] = context.labelsB;
        int listLength = 0;
        if(!header.equals(""))
            listLength++;
        String trimmedLabels[];
        if(nameList != null)
        {
            listLength += nameList.length;
            trimmedLabels = new String[nameList.length];
            for(int i = 0; i < trimmedLabels.length; i++)
                trimmedLabels[i] = new StringBuffer().append(nameList[i]).append(" [").append(countsArr[i]).append("]").toString();
        } else
        {
            trimmedLabels = null;
        }
        if(listLength > 0)
        {
            String joinedNames[] = new String[listLength];
            String joinedLabels[] = new String[listLength];
            int paddedLevels[] = new int[listLength];
            int paddedCounts[] = new int[listLength];
            String paddedLabels[] = new String[listLength];
            if(!header.equals(""))
            {
                joinedNames[0] = header;
                joinedLabels[0] = header;
                paddedLevels[0] = -1;
                paddedCounts[0] = -1;
                paddedLabels[0] = "";
            }
            if(nameList != null)
            {
                // The destination offset is 1 when a header row was written and 0 otherwise. Each
                // check is set up to match what the header step wrote into slot 0 of that array.
                System.arraycopy(trimmedLabels, 0, joinedNames, joinedNames[0] != null ? 1 : 0, trimmedLabels.length);
                // The header writes -1 into both int arrays. Without a header, slot 0 of a new int
                // array is 0, so the offset here is 0.
                System.arraycopy(levelsArr, 0, paddedLevels, paddedLevels[0] == -1 ? 1 : 0, levelsArr.length);
                System.arraycopy(countsArr, 0, paddedCounts, paddedCounts[0] == -1 ? 1 : 0, countsArr.length);
                // paddedLabels[0] is "" with a header and null without one, so the != null test
                // picks the offset.
                System.arraycopy(labelsArr, 0, paddedLabels, paddedLabels[0] != null ? 1 : 0, labelsArr.length);
                System.arraycopy(nameList, 0, joinedLabels, joinedLabels[0] != null ? 1 : 0, nameList.length);
            }
            // With two suffix labels, a header and three names, every merged array has 2 + 1 + 3 =
            // 6 entries.
            String mergedNames[] = new String[menuEntries.length + joinedNames.length];
            String mergedLabels[] = new String[itemLabels.length + joinedLabels.length];
            int mergedLevels[] = new int[itemIds.length + paddedLevels.length];
            int mergedCounts[] = new int[itemSlots.length + paddedCounts.length];
            String mergedSuffix[] = new String[labels.length + paddedLabels.length];
            System.arraycopy(menuEntries, 0, mergedNames, 0, menuEntries.length);
            System.arraycopy(joinedNames, 0, mergedNames, menuEntries.length, joinedNames.length);
            System.arraycopy(itemLabels, 0, mergedLabels, 0, itemLabels.length);
            System.arraycopy(joinedLabels, 0, mergedLabels, itemLabels.length, joinedLabels.length);
            System.arraycopy(itemIds, 0, mergedLevels, 0, itemIds.length);
            System.arraycopy(paddedLevels, 0, mergedLevels, itemIds.length, paddedLevels.length);
            System.arraycopy(itemSlots, 0, mergedCounts, 0, itemSlots.length);
            System.arraycopy(paddedCounts, 0, mergedCounts, itemSlots.length, paddedCounts.length);
            System.arraycopy(labels, 0, mergedSuffix, 0, labels.length);
            System.arraycopy(paddedLabels, 0, mergedSuffix, labels.length, paddedLabels.length);
            menuEntries = mergedNames;
            itemLabels = mergedLabels;
            itemIds = mergedLevels;
            itemSlots = mergedCounts;
            labels = mergedSuffix;
        }
    }
public static boolean isNotSellable(ItemSlot2 slot)
    {
        // A slot counts as not sellable in three cases: it is category 1 with attrBonuses[1] equal
        // to 0, it is bound, or isStacked is true for it. Category 1 items are cast to Prop, so
        // items in that category must be Prop objects.
        return slot.getItem().getCategory() == 1 && ((Prop)slot.getItem()).attrBonuses[1] == 0 || slot.bound || isStacked(slot);
    }
/**
 * Returns the live slotIds array, not a copy, so a caller that writes to it changes this screen's
 * type table.
 */
static int[] getSlotIds(TradeScreen ui)
    {
        return ui.slotIds;
    }
}
