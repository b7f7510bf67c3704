package unnamed;

import game.MainMIDlet;
import java.io.IOException;

/**
 * Trade and service screen for several NPC kinds. It keeps one static item menu and slot cache,
 * and per-instance state for the shop, inn, crafting and guild flows.
 */
public final class TradeScreen implements LifecycleHooks, GameScreen
{
    public static ItemMenu itemMenu;
    public static AccountForm accountForm;
    public static TextInputField textInput;
    private static ItemSlot2[] cachedSlots;
    private static TradeScreen instance;
    /**
     * The action tables below are compared against menuItems2 entries. handleTaskKey compares by
     * reference with ==, so menus must hold these same String instances, not equal copies.
     */
    private static final String[] shopActions = {"\u4e70", "\u5356", "\u8d2d\u56de"};
    private static final String[] skillActions = {"\u4e70\u6280\u80fd\u4e66", "\u51fa\u552e\u7269\u54c1", "\u5347\u7ea7\u6280\u80fd", "\u8d2d\u56de"};
    private static final String[] innActions = {"\u6062\u590d", "\u8bbe\u7f6e\u56de\u57ce\u70b9"};
    private static final String[] craftActions = {"\u5143\u7d20\u5347\u7ea7", "\u5206\u89e3\u88c5\u5907.\u5b9d", "\u88c5\u5907\u953b\u9020", "\u5206\u89e3\u88c5\u5907.\u6750", "\u88c5\u5907\u5347\u7ea7"};
    private static final String[][] guildActions = {{"\u521b\u5efa\u5e2e\u6d3e"}, {"\u67e5\u8be2\u9053\u5177\u8d2d\u4e70\u8be6\u60c5", "\u67e5\u770b\u5e2e\u6d3e\u4fe1\u606f"}};
    private String[] labels;
    private int maxStock;
    private int cursor2;
    private int lastY;
    private ScrollList infoPanel;
    private ScrollList detailPanel;
    private ScrollList choicePanel;
    private int[] slotCounts;
    private RichText richText;
    private PixelImage background;
    private int actionState;
    private ScrollList inputField;
    private RichText effect;
    private String inputText;
    private int countValue;
    private int goldCost;
    private int fee;
    private int helpPageCount;
    private PixelImage banner;
    private ItemBag petPool;
    private boolean busy2;
    public ScrollList menu;
    private ScrollList activeMenu;
    private boolean visible;
    private String[] menuItems2;
    private int[] itemIds;
    private int[] itemSlots;
    private MainCanvas context2 = MainMIDlet.gameEngine;
    private String[] buttonLabels = {"\u66ff\u6362", "\u53d6\u6d88"};
    private ItemSlot2[] slots = null;
    private int selected = -1;
    private final String[] colorNames = {"\u5168\u90e8", "\u767d\u8272", "\u7eff\u8272", "\u9ec4\u8272", "\u6a59\u8272", "\u7d2b\u8272"};
    private int chosenPart = 0;
    private int chosenLevel = -1;
    private int chosenCount = 0;
    private final String[] equipSlotNames = {"\u5934\u76d4", "\u80f8\u7532", "\u978b\u5b50", "\u76fe\u724c", "\u6b66\u5668", "\u62a4\u817f", "\u62ab\u98ce"};
    private final String[] levelNames = {"15\u7ea7", "30\u7ea7", "45\u7ea7", "60\u7ea7", "70\u7ea7", "80\u7ea7", "85\u7ea7", "90\u7ea7", "95\u7ea7"};
    private final int[] levelRequirements = {15, 30, 45, 60, 70, 80, 85, 90, 95};
    private final int[] levelSteps = {0, 2, 3, 6, 7, 9, 10};
    private String[] categoryNames = {"\u4f4e\u7ea7\u5143\u7d20", GameConstants.specialItemNames[2], GameConstants.specialItemNames[1]};
    private String craftTarget = null;
    private final int[][] layoutTable = Config.layoutTable;

    /**
     * Dispatches a key to the current crafting step, chosen by lastY. The result is false only
     * when key 16384 arrives at the top-level menu (lastY -1), which lets the caller leave the
     * screen. Every other path returns true.
     */
    public final boolean handleCraftKey(int key) throws IOException
    {
        switch (this.lastY)
        {
            case -1:
                if (this.menu != null)
                {
                    switch (key)
                    {
                        case 256:
                        case 8192:
                        case 8388608:
                            // The menu's selected row picks which crafting step startTalk opens.
                            this.startTalk(this.menu.selectedIndex);
                            break;
                        case 16384:
                            return false;
                        default:
                            this.menu.handleKey(key);
                    }
                }
                break;
            case 0:
                if (this.visible)
                {
                    switch (key)
                    {
                        case 256:
                        case 8192:
                            // The item under the bag cursor goes into slot cursor2. What is
                            // accepted depends on both the item's type and the slot.
                            Sprite picked = this.context2.player.currentItem().getItem();
                            if (picked instanceof Equipment)
                            {
                                // These checks run in this order. An entered count of 0 is
                                // rejected first, then a count above the stack size, then any
                                // count above 2. Valid counts are therefore 1 or 2, limited
                                // further by the stack.
                                if (this.context2.inputValue == 0)
                                {
                                    this.context2.showError("\u8bf7\u60a8\u8f93\u5165\u8981\u5347\u7ea7\u7684\u5143\u7d20\u7684\u6570\u91cf");
                                    return true;
                                }

                                if (this.context2.inputValue > this.context2.player.currentItem().count)
                                {
                                    this.context2.showError("\u60a8\u5305\u88f9\u4e2d\u6570\u91cf\u4e0d\u591f");
                                    return true;
                                }

                                if (this.context2.inputValue > 2)
                                {
                                    this.context2.showError("\u4e0d\u7b26\u5408\u953b\u9020\u89c4\u5219");
                                    return true;
                                }

                                this.slots[this.cursor2] = this.context2.player.currentItem();
                                this.slotCounts[this.cursor2] = this.context2.inputValue;
                            }
                            else if (picked instanceof Prop)
                            {
                                if (this.cursor2 != 1 || !picked.name.equals(GameConstants.specialItemNames[2]))
                                {
                                    if (this.cursor2 != 2 || !picked.name.equals(GameConstants.specialItemNames[1]))
                                    {
                                        this.context2.showError("\u8bf7\u6309\u5bf9\u5e94\u9879\u8fdb\u884c\u9009\u62e9");
                                        return true;
                                    }
                                }

                                this.slots[this.cursor2] = this.context2.player.currentItem();
                                this.slotCounts[this.cursor2] = 1;
                            }

                            // Items that are neither Equipment nor Prop fall through to here. The
                            // bag then closes without filling the slot.
                            this.visible = false;
                            this.context2.setInputActive(false);
                            return true;
                        case 16384:
                            this.visible = false;
                            this.context2.setInputActive(false);
                            break;
                        default:
                            this.context2.handleInputKey(key);
                            this.context2.player.handleKey(key);
                    }

                    return true;
                } else
                {
                    // touch input: select one of the category rows
                    if (key == 0)
                    {
                        // Touch rows start two font lines below y 177, and there is one row per
                        // category. With fontHeight 16 the accepted band is 209 to 257.
                        if (Config.touchY < MainMIDlet.fontHeight * 2 + 177 || Config.touchY > MainMIDlet.fontHeight * (this.categoryNames.length + 2) + 177)
                        {
                            break;
                        }

                        // Example with fontHeight 16: touchY 230 gives (230 - 177 - 32) / 16 = 1.
                        // A touch exactly on the lower edge yields row == length, and the range
                        // check below rejects it.
                        int row = (Config.touchY - 177 - MainMIDlet.fontHeight * 2) / MainMIDlet.fontHeight;
                        if (row >= 0 && row < this.categoryNames.length)
                        {
                            // Tapping the row that is already selected acts like a press and
                            // release of key 8, so a second tap confirms the row.
                            if (this.cursor2 == row)
                            {
                                MainMIDlet.gameEngine.pressKey(8);
                                MainMIDlet.gameEngine.releaseKey(8);
                                break;
                            }

                            this.cursor2 = row;
                        }

                        return true;
                    }

                    switch (key)
                    {
                        case 2:
                        case 1048576:
                            // The cursor wraps over the slot count in both directions. Each move
                            // also refreshes the help text for the new slot.
                            --this.cursor2;
                            if (this.cursor2 < 0)
                            {
                                this.cursor2 = this.slots.length - 1;
                            }

                            this.richText.setText(this.helpTexts[this.cursor2]);
                            break;
                        case 64:
                        case 67108864:
                            ++this.cursor2;
                            if (this.cursor2 > this.slots.length - 1)
                            {
                                this.cursor2 = 0;
                            }

                            this.richText.setText(this.helpTexts[this.cursor2]);
                            break;
                        case 256:
                        case 8388608:
                            if (this.context2.player.combatant() != null)
                            {
                                // Nothing can be set or cleared while the inventory has no entries
                                // under filter -8. The error is shown instead.
                                if (this.context2.player.combatant().inventory.filter(-8).size() <= 0)
                                {
                                    this.context2.showError("\u60a8\u6ca1\u6709\u226eCf60c27\u5347\u7ea7\u7684\u5143\u7d20\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u6253\u602a\u226fC\u83b7\u5f97\u6216\u226eC1fccd7\u5bc4\u552eNPC\u226fC\u5904\u8d2d\u4e70");
                                    return true;
                                }

                                // Confirming a filled slot empties it. Confirming an empty slot
                                // fills it.
                                if (this.slots[this.cursor2] != null)
                                {
                                    this.slots[this.cursor2] = null;
                                    this.slotCounts[this.cursor2] = 0;
                                } else
                                {
                                    switch (this.cursor2)
                                    {
                                        case 0:
                                            // Slot 0 opens the bag filtered to -8 with a fresh
                                            // count input. The visible branch above then handles
                                            // the pick.
                                            this.context2.player.openBag(-8);
                                            this.context2.resetInput();
                                            this.context2.setPanelLabel("\u6570\u91cf");
                                            this.visible = true;
                                            break;
                                        case 1:
                                        {
                                            // Slot 1 is filled automatically with the first
                                            // matching inventory item. When there is none, a
                                            // dialog offers to open the shop screen.
                                            ItemSlot2 found = this.context2.player.combatant().inventory.findByName(GameConstants.specialItemNames[2], 1, 0);
                                            if (found != null)
                                            {
                                                this.slots[this.cursor2] = found;
                                                this.slotCounts[this.cursor2] = 1;
                                            } else
                                            {
                                                TaskWidget dialog = new TaskWidget("\u5b89\u5168\u4fdd\u62a4", "\u4fdd\u62a4\u77f3\u53ef\u4ee5\u4fdd\u8bc1\u5143\u7d20\u5347\u7ea7\u5931\u8d25\u65f6\uff0c\u5143\u7d20\u4e0d\u4f1a\u635f\u574f\uff08\u4fdd\u62a4\u77f3\u6d88\u5931\uff09\uff0c\u60a8\u73b0\u5728\u6ca1\u6709\u4fdd\u62a4\u77f3\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u4fdd\u62a4\u77f3");
                                                dialog.setLeftAction(1, "addScrn(sBuy,\u5929\u5de5\u5f00\u7269)");
                                                dialog.setRightAction(24, "!back");
                                                MainCanvas.showDialog(dialog);
                                            }
                                            break;
                                        }
                                        case 2:
                                        {
                                            // Slot 2 needs an item in slot 0 first. It is refused
                                            // once slot 0 already holds a count of 2.
                                            if (this.slots[0] == null)
                                            {
                                                this.context2.showError("\u8bf7\u60a8\u5148\u9009\u62e9\u8981\u5347\u7ea7\u7684\u5143\u7d20");
                                            } else if (this.slotCounts[0] >= 2)
                                            {
                                                this.context2.showError("\u5df2\u67092\u4e2a\u5143\u7d20\u4e0d\u9700\u8981\u5347\u7ea7\u77f3!");
                                            } else
                                            {
                                                ItemSlot2 found = this.context2.player.combatant().inventory.findByName(GameConstants.specialItemNames[1], 1, 0);
                                                if (found != null)
                                                {
                                                    this.slots[this.cursor2] = found;
                                                    this.slotCounts[this.cursor2] = 1;
                                                } else
                                                {
                                                    TaskWidget dialog = new TaskWidget("\u5143\u7d20\u5347\u7ea7", "\u4e00\u4e2a\u4f4e\u7ea7\u5143\u7d20\u52a0\u4e00\u4e2a\u5143\u7d20\u5347\u7ea7\u77f3\u53ef\u8fdb\u884c\u5143\u7d20\u5347\u7ea7\uff0c\u60a8\u6ca1\u6709\u5143\u7d20\u5347\u7ea7\u77f3\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u5143\u7d20\u5347\u7ea7\u77f3");
                                                    dialog.setLeftAction(1, "addScrn(sBuy,\u5929\u5de5\u5f00\u7269)");
                                                    dialog.setRightAction(24, "!back");
                                                    MainCanvas.showDialog(dialog);
                                                }
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case 8192:
                            // Request layout: the menu name, the constant 1, then slot 0's id,
                            // count and stacked flag. Next comes the number of filled extra slots,
                            // followed by an id and count pair for slot 1 and then slot 2, each
                            // only if filled. The count is written before the pairs so the
                            // receiver knows how many follow. Nothing is sent while slot 0 is
                            // empty.
                            PacketBuffer buf = new PacketBuffer();
                            buf.output.writeUTF(itemMenu.name);
                            buf.output.writeInt(1);
                            if (this.slots[0] != null)
                            {
                                buf.output.writeInt(this.slots[0].getItem().id);
                                buf.output.writeInt(this.slotCounts[0]);
                                buf.output.writeInt(this.slots[0].stacked ? 1 : 0);
                                int idx = 0;

                                int count;
                                // Counts the filled slots after slot 0. With slot 1 filled and
                                // slot 2 empty, the value written is 1.
                                for (count = 1; count < this.slots.length; ++count)
                                {
                                    if (this.slots[count] != null)
                                    {
                                        ++idx;
                                    }
                                }

                                buf.output.writeInt(idx);
                                if (this.slots[1] != null)
                                {
                                    buf.output.writeInt(this.slots[1].getItem().id);
                                    buf.output.writeInt(this.slotCounts[1]);
                                }

                                if (this.slots[2] != null)
                                {
                                    buf.output.writeInt(this.slots[2].getItem().id);
                                    buf.output.writeInt(this.slotCounts[2]);
                                }

                                // Two combinations are rejected after the buffer is built, and the
                                // buffer is then discarded unsent. One is a single unit in slot 0
                                // alone. The other is a single unit in slot 0 plus a count of 1 in
                                // slot 1, with slot 2 empty.
                                if (this.slotCounts[0] == 1 && this.slots[1] == null && this.slots[2] == null
                                        || this.slotCounts[0] == 1 && this.slotCounts[1] == 1 && this.slots[2] == null)
                                {
                                    this.context2.showError("\u4e0d\u7b26\u5408\u953b\u9020\u89c4\u5219");
                                    break;
                                }

                                Packet2 msg = new Packet((byte) 17, (byte) 11, this.context2.player.sessionId, buf);
                                // Setting the handler routes the server's reply back to this
                                // screen.
                                msg.handler = this;
                                this.context2.connection.send(msg);
                            }
                            break;
                        case 16384:
                            this.startTalk(-1);
                            // Leaving this step drops the background image along with the return
                            // to the menu.
                            this.background = null;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                if (this.visible)
                {
                    switch (key)
                    {
                        case 8192:
                            Sprite picked = this.context2.player.currentItem().getItem();
                            if (picked != null)
                            {
                                // The picked item is cast to Equipment. Decomposing requires
                                // stats[3] of at least 3 and stats[1] of at least 15. Failing
                                // either check keeps the bag open with an error.
                                if (((Equipment) picked).stats[3] < 3 || ((Equipment) picked).stats[1] < 15)
                                {
                                    this.context2.showError("\u8be5\u88c5\u5907\u4e0d\u80fd\u5206\u89e3, \u53ea\u6709\u226eCf60c2715\u7ea7\u226fC\u4ee5\u4e0a\u7684\u226eCfc7e03\u6a59\u8272\u226fC\u548c\u226eC7e2ebb\u7d2b\u8272\u226fC\u88c5\u5907\u624d\u80fd\u5206\u89e3");
                                    break;
                                }

                                PacketBuffer buf = new PacketBuffer();
                                // The request carries the item id, whether its slot is stacked,
                                // and its slot index.
                                buf.output.writeInt(((Equipment) this.context2.player.currentItem().getItem()).id);
                                buf.output.writeInt(this.context2.player.currentItem().stacked ? 1 : 0);
                                buf.output.writeInt(this.context2.player.currentItem().slotIndex);
                                Packet2 msg = new Packet((byte) 17, (byte) 21, this.context2.player.sessionId, buf);
                                msg.handler = this;
                                this.context2.connection.send(msg);
                            }
                            break;
                        case 16384:
                            this.visible = false;
                            this.startTalk(-1);
                            break;
                        default:
                            this.context2.player.handleKey(key);
                    }
                }
                break;
            case 2:
                if (this.visible)
                {
                    switch (key)
                    {
                        case 256:
                        case 8192:
                            if (itemMenu.currentItem() != null)
                            {
                                // The target's name is stored before the request goes out, so it
                                // is still available when the reply arrives.
                                this.craftTarget = ((Equipment) itemMenu.currentItem().getItem()).name;
                                PacketBuffer buf = new PacketBuffer();
                                buf.output.writeInt(((Equipment) itemMenu.currentItem().getItem()).id);
                                Packet2 msg = new Packet((byte) 17, (byte) 23, this.context2.player.sessionId, buf);
                                msg.handler = this;
                                this.context2.connection.send(msg);
                            }
                            break;
                        case 16384:
                            this.visible = false;
                            break;
                        default:
                            itemMenu.handleKey(key);
                    }
                } else if (this.choicePanel != null)
                {
                    // The panel handles the key before selectedIndex is read, so a confirm uses
                    // the index after this key.
                    this.choicePanel.handleKey(key);
                    switch (key)
                    {
                        case 256:
                        case 8192:
                        case 8388608:
                            // chosenCount holds the requirement value, not the row index. For
                            // example, row 2 sends 45. levelNames and levelRequirements both have
                            // 9 entries, which keeps the index in range.
                            this.chosenCount = this.levelRequirements[this.choicePanel.selectedIndex];
                            PacketBuffer buf = new PacketBuffer();
                            buf.output.writeInt(this.chosenPart);
                            buf.output.writeInt(this.chosenCount);
                            buf.output.writeInt(this.chosenLevel);
                            Packet2 msg = new Packet((byte) 17, (byte) 22, this.context2.player.sessionId, buf);
                            msg.handler = this;
                            this.context2.connection.send(msg);
                            break;
                        case 16384:
                            this.choicePanel = null;
                    }
                } else if (this.detailPanel != null)
                {
                    this.detailPanel.handleKey(key);
                    switch (key)
                    {
                        case 256:
                        case 8192:
                        case 8388608:
                            // chosenLevel maps the detail row through levelSteps, so row 3 becomes
                            // 6. equipSlotNames and levelSteps both have 7 entries.
                            this.chosenLevel = this.levelSteps[this.detailPanel.selectedIndex];
                            this.choicePanel = new ScrollList(this.levelNames);
                            break;
                        case 16384:
                            this.detailPanel = null;
                    }
                } else if (this.infoPanel != null)
                {
                    this.infoPanel.handleKey(key);
                    switch (key)
                    {
                        case 256:
                        case 8192:
                        case 8388608:
                            this.chosenPart = this.infoPanel.selectedIndex;
                            this.detailPanel = new ScrollList(this.equipSlotNames);
                            break;
                        case 16384:
                            this.startTalk(-1);
                            this.infoPanel = null;
                    }
                }
                break;
            case 3:
                if (this.visible)
                {
                    switch (key)
                    {
                        case 8192:
                            Sprite sprite = this.context2.player.currentItem().getItem();
                            if (sprite == null)
                            {
                                return true;
                            }

                            // Refining rejects, in order: stats[3] of 0 or less, a stacked slot,
                            // and stats[2] equal to -2. An empty pick returns without an error.
                            if (((Equipment) sprite).stats[3] <= 0)
                            {
                                this.context2.showError("\u8be5\u88c5\u5907\u4e0d\u80fd\u7cbe\u70bc\uff0c\u8bf7\u9009\u62e9\u9664\u226eCf60c27\u767d\u8272\u4ee5\u5916\u7684\u88c5\u5907\u226fC\u8fdb\u884c\u7cbe\u70bc");
                                return true;
                            }

                            if (isStacked(this.context2.player.currentItem()))
                            {
                                this.context2.showError("\u8be5\u7269\u54c1\u4e0d\u80fd\u88ab\u7cbe\u7ec3");
                                return true;
                            }

                            if (((Equipment) sprite).stats[2] == -2)
                            {
                                this.context2.showError("\u5b9d\u77f3\u4e0d\u80fd\u7cbe\u7ec3!");
                                return true;
                            }

                            PacketBuffer buf = new PacketBuffer();
                            buf.output.writeInt(sprite.id);
                            buf.output.writeInt(this.context2.player.currentItem().stacked ? 1 : 0);
                            buf.output.writeInt(this.context2.player.currentItem().slotIndex);
                            Packet2 packet = new Packet((byte) 17, (byte) 25, this.context2.player.sessionId, buf);
                            packet.handler = this;
                            this.context2.connection.send(packet);
                            break;
                        case 16384:
                            this.visible = false;
                            this.startTalk(-1);
                            break;
                        default:
                            this.context2.player.handleKey(key);
                    }

                    return true;
                }
                break;
            case 4:
                switch (key)
                {
                    case 8192:
                        ItemSlot2 slot = this.context2.player.currentItem();
                        if (slot == null)
                        {
                            return true;
                        }

                        // Equipment of kind 1 is refused here. Every other kind is sent for
                        // upgrade by id alone.
                        if (((Equipment) slot.getItem()).kind == 1)
                        {
                            this.context2.showError("\u53ea\u6709\u953b\u9020\u88c5\u5907\u624d\u80fd\u5347\u7ea7");
                            return true;
                        }

                        PacketBuffer buf = new PacketBuffer();
                        buf.output.writeInt(slot.getItem().id);
                        Packet2 msg = new Packet((byte) 17, (byte) 26, this.context2.player.sessionId, buf);
                        msg.handler = this;
                        this.context2.connection.send(msg);
                        break;
                    case 16384:
                        this.startTalk(-1);
                        break;
                    default:
                        this.context2.player.handleKey(key);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Clears the static caches along with this screen's menu. A later screen then cannot see the
     * previous trade's item menu or slots.
     */
    public final void releaseResources()
    {
        cachedSlots = null;
        this.menu = null;
        this.context2.resetView();
        itemMenu = null;
    }

    /**
     * Handles the task and inn menu. Like the other handlers, the result is false only for key
     * 16384, which leaves the screen.
     */
    public final boolean handleTaskKey(int key) throws IOException
    {
        if (this.menu != null)
        {
            switch (key)
            {
                case 256:
                case 8192:
                case 8388608:
                    int index = this.menu.selectedIndex;
                    PacketBuffer buf = new PacketBuffer();
                    Packet2 msg;
                    if (this.menuItems2[index] == innActions[0])
                    {
                        Combatant combatant = this.context2.player.combatant();
                        // No request is sent when stat 4 equals stat 2 and stat 5 equals stat 3.
                        if (combatant.getStat(4) == combatant.getStat(2) && combatant.getStat(5) == combatant.getStat(3))
                        {
                            this.context2.showError("\u60a8\u4e0d\u9700\u8981\u6062\u590d");
                            return true;
                        }

                        buf.output.writeUTF(itemMenu.name);
                        msg = new Packet((byte) 8, (byte) 5, this.context2.player.sessionId, buf);
                        msg.handler = this;
                        this.context2.connection.send(msg);
                    } else if (this.menuItems2[index] == innActions[1])
                    {
                        buf.output.writeUTF(itemMenu.name);
                        buf.output.writeUTF(this.context2.getCurrentPage().mapName);
                        buf.output.writeInt(this.context2.player.position.x);
                        buf.output.writeInt(this.context2.player.position.y);
                        // The map name and a copy of the coordinates are attached to the packet,
                        // so the reply handler receives the values that were sent. The packet is
                        // marked not ready before sending.
                        Packet packet = new Packet((byte) 8, (byte) 6, this.context2.player.sessionId, buf);
                        packet.setArgs(new Object[]{this.context2.getCurrentPage().mapName, new int[]{this.context2.player.position.x, this.context2.player.position.y}});
                        packet.ready = false;
                        packet.handler = this;
                        this.context2.connection.send(packet);
                    } else if (this.itemIds[this.menu.selectedIndex] == 0)
                    {
                        this.context2.showError(
                                new StringBuffer().append("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u7b49\u7ea7\u8981\u6c42\u226fC")
                                        .append(this.itemSlots[this.menu.selectedIndex]).append("\u7ea7\uff0c\u8d76\u7d27\u53bb\u5347\u7ea7\u5427")
                                        .toString());
                    } else if (this.itemIds[this.menu.selectedIndex] == 1)
                    {
                        this.context2.showError(
                                new StringBuffer().append("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u58f0\u671b\u8981\u6c42\u226fC:")
                                        .append(this.labels[this.menu.selectedIndex]).toString());
                    } else
                    {
                        sendTradeRequest(this.menu.selectedIndex);
                    }
                    break;
                case 16384:
                    return false;
                default:
                    this.menu.handleKey(key);
            }
        }

        return true;
    }

    /**
     * Resets the stock limit and list items, and rebuilds the menu only when there are entries.
     * With an empty menuItems2, the previous menu stays in place.
     */
    public final void clearState()
    {
        this.maxStock = -1;
        this.setListItems((String[]) null);
        if (this.menuItems2 != null && this.menuItems2.length != 0)
        {
            this.menu = new ScrollList(this.menuItems2);
        }

    }

    public final boolean handleViewKey(int key) throws IOException {
        boolean handled = true;
        switch (actionState) {
            case -1:
                switch (key) {
                    case 256:
                    case 8192:
                    case 8388608:
                        // The guild entries are compared with equals, unlike the reference
                        // comparison in handleTaskKey.
                        if (menuItems2[menu.selectedIndex].equals(guildActions[1][0])
                                || menuItems2[menu.selectedIndex].equals(guildActions[1][1])) {
                            onStageAction(1);
                            break;
                        }

                        if (menuItems2[menu.selectedIndex].equals(guildActions[0][0])) {
                            onStageAction(0);
                            break;
                        }

                        onStageAction(3);
                        break;
                    case 16384:
                        handled = false;
                        break;
                    default:
                        menu.handleKey(key);
                }
                break;
            case 1:
                if (effect == null) {
                    if (context2.inputActive) {
                        switch (key) {
                            case 256:
                            case 8192:
                                inputText = String.valueOf(context2.inputValue);
                                // Only six-digit input is accepted. Of its content, only the last
                                // two digits are checked: 200913 is rejected and 200901 is sent.
                                if (inputText.length() == 6) {
                                    // the last two digits are the month
                                    int month = Integer.parseInt(
                                                    inputText.substring(inputText.length() - 2, inputText.length()));
                                    if (month > 12) {
                                        context2.showError("\u8f93\u5165\u4e0d\u5408\u6cd5\uff0c\u8bf7\u6309\u6b63\u786e\u683c\u5f0f\u8f93\u5165\u226eCf60c27\uff08\u4f8b\u5982200901\uff09\u226fC");
                                    } else {
                                        this.sendDecomposeRequest(inputField.selectedIndex);
                                    }
                                } else {
                                    context2.showError("\u8f93\u5165\u4e0d\u5408\u6cd5\uff0c\u8bf7\u6309\u6b63\u786e\u683c\u5f0f\u8f93\u5165\u226eCf60c27\uff08\u4f8b\u5982200901\uff09\u226fC");
                                }
                                break;
                            case 16384:
                                context2.inputActive = false;
                                break;
                            default:
                                context2.handleInputKey(key);
                        }
                    } else {
                        switch (key) {
                            case 256:
                            case 8192:
                            case 8388608:
                                // Row 2 does not send anything. It prefills the input with
                                // formatTime of the tick count, after which the input branch takes
                                // over.
                                if (inputField.selectedIndex == 2) {
                                    context2.resetInput();
                                    context2.inputValue = Integer.parseInt(MainMIDlet.formatTime(MainCanvas.tickCount, 4));
                                } else {
                                    sendDecomposeRequest(inputField.selectedIndex);
                                }
                                break;
                            case 16384:
                                // Closing the list returns to the top-level guild menu, state -1.
                                inputField = null;
                                actionState = -1;
                                break;
                            default:
                                inputField.handleKey(key);
                        }
                    }
                } else {
                    // touch input: the left and right page buttons
                    if (key == 0) {
                        // Touches in the button band are turned into key 4 (left) or key 32
                        // (right) and handled as those keys. Touches elsewhere are ignored.
                        if (Config.touchY >= 290 - MainMIDlet.fontHeight + 3 && Config.touchY <= 290 - MainMIDlet.fontHeight + 3 + ResManager.images[26].getHeight()) {
                            if (Config.touchX >= 20 && Config.touchX <= ResManager.images[26].getWidth() + 95) {
                                this.handleKey(4);
                            } else if (Config.touchX <= 220 && Config.touchX >= 145 - ResManager.images[26].getWidth()) {
                                this.handleKey(32);
                            }
                        }

                        return true;
                    }

                    switch (key) {
                        case 4:
                        case 4194304:
                            // fee works as the current page, kept between 1 and helpPageCount.
                            // Each page step scrolls goldCost lines. For example, goldCost 5 with
                            // fontHeight 16 moves the view 80 pixels.
                            if (fee > 1) {
                                fee--;
                                effect.scrollBy(-goldCost * MainMIDlet.fontHeight);
                            } else {
                                fee = 1;
                            }
                            break;
                        case 32:
                        case 16777216:
                            if (fee < helpPageCount) {
                                fee++;
                                effect.scrollBy(goldCost * MainMIDlet.fontHeight);
                            } else {
                                fee = helpPageCount;
                            }
                            break;
                        case 16384:
                            // Clearing effect sends later keys back to the input and list branch
                            // above.
                            effect = null;
                            context2.inputActive = false;
                            banner = null;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // The result is false only for key 16384 in state -1.
        return handled;
    }
}
