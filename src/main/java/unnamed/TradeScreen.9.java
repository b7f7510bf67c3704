package unnamed;

import game.MainMIDlet;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 交易界面
 */
public final class TradeScreen implements LifecycleHooks, GameScreen {
    private static final String[] soulSwapMenu = {"魂魄换装"};
    private static final String[] sellMenu = {"寄售商品", "寄售列表", "我的寄售"};
    private static final String[] restoreMenu = {"恢复", "设置回城点"};
    private static final String[] upgradeMenu = {"元素升级", "分解装备.宝", "装备锻造", "分解装备.材", "装备升级"};
    private static final String[][] helpMenus = {{"创建帮派"}, {"查询道具购买详情", "查看帮派信息"}};
    private static final String[] marriageMenu = {"喜结良缘", "缘尽今生", "缘分详解"};
    public static ItemMenu context;
    public static AccountForm accountForm;
    public static TextInputField connection;
    private static ItemSlot2[] items;
    private static Horse[] extraCards;
    private static TradeScreen instance;
    private String[] buttonLabels;
    private final String[] colorNames;
    private final String[] ringNames = {"红宝石戒指", "黄金戒指", "白金戒指", "钻石戒指"};
    private final String[] flowerNames = {"1朵捧花", "9朵捧花", "99朵捧花", "999朵捧花"};
    private final String[] countLabels = {"1", "9", "99", "999"};
    private MainCanvas context2;
    private String[] labels;
    private int pendingBuffer;
    private int selectedRow;
    private ScrollList actionMenu;
    private String[] menuItems2;
    private String[] descriptions;
    private ItemSlot2[] slots;
    private boolean busy;
    private int cursor2;
    private Hashtable cache;
    private int lastY;
    private ScrollList infoPanel;
    private ScrollList detailPanel;
    private ScrollList choicePanel;
    private int selected;
    private RichText headerPanel;
    private int frame;
    private PixelImage background;
    private int actionState;
    private ScrollList inputField;
    private RichText effect;
    private PixelImage frameImage2;
    private int countValue;
    private int sortOrder;
    private ScrollList ringMenu;
    private ScrollList confirmMenu;
    private PixelImage banner;
    private ItemSlot2[] bagSlots;
    private ItemSlot2[] boughtItems;
    private ItemBag itemPool;
    private ItemBag petPool;
    private int activeSide;
    private int buyPrice;
    private int slotCount;
    private int maxQuantity;
    private String dealerName;
    private boolean busy2;
    private boolean ready;
    private int amount;
    private int[] itemIds;
    private int[] itemSlots;
    private Horse pendingPet;
    private int[] slotCounts;
    private DepotMenu detailView;
    private boolean locked;
    public ScrollList menu;
    private ScrollList activeMenu;
    private boolean visible;
    private Horse ownPet;
    private Horse otherPet;
    private boolean autoRefresh;
    private ActorSprite cardInfo;

    {
        context2 = MainMIDlet.gameEngine;
        colorNames = new String[]{"全部", "白色", "绿色", "黄色", "橙色", "紫色"};
        selected = -1;
        slotCount = 3;
        buttonLabels = new String[]{"替换", "取消"};
        slots = null;
        pendingPet = null;
        ownPet = null;
        otherPet = null;
        autoRefresh = false;

        cardInfo = null;
    }

    public final void initMenu() {
        selectedRow = -1;
        setListItems(sellMenu);
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final boolean handleKey2(int i) throws IOException {
        // While the mount picker is open, every key goes to the depot list until a mount is
        // confirmed or the picker is cancelled.
        if (autoRefresh)
            switch (i) {
                case 256:
                case 8192:
                case 8388608:
                    // An empty mount slot is rejected here, so ownPet stays unchanged and the
                    // picker stays open.
                    if (DepotMenu.isSlotEmpty(context2.player, detailView.heroIndex)) {
                        context2.showError("此栏没有骑宠");
                        break;
                    }
                    ownPet = context2.player.getPlayer().mounts[detailView.heroIndex];
                    detailView.cardView = ownPet.buildInfoPanel(0x88, 0x25, 0x5b, 0x73);
                    cardInfo = DepotMenu.buildAvatar(ownPet);
                    autoRefresh = false;
                    break;

                case 16384:
                    autoRefresh = false;
                    break;

                default:
                    detailView.switchPetSlot(i);
                    break;
            }
        else if (activeMenu != null) {
            activeMenu.handleKey(i);
            switch (i) {
                case 256:
                case 8192:
                case 8388608:
                    switch (activeMenu.selectedIndex) {
                        case 0:
                            // Row 0 is the mount slot: the first button there opens the depot list
                            // to pick a mount instead of the quantity input.
                            if (buyPrice == 0) {
                                detailView = DepotMenu.getInstance();
                                detailView.openList(2);
                                autoRefresh = true;
                                activeMenu = null;
                                break;
                            }
                            context2.player.selectItem(-1);
                            context2.resetInput();
                            context2.setPanelLabel("\u6570\u91cf:");
                            context2.inputValue = 1;
                            // Restores the soft keys of the plain trade view after the button menu
                            // closes; the same set is used on every exit from a submenu.
                            context2.setSoftKeys(new int[]{1, 24, 33});
                            visible = true;
                            activeMenu = null;
                            break;

                        case 1:
                            if (buyPrice == 0)
                                ownPet = null;
                            else {
                                // Rows 1..slotCount-1 map to bagSlots[buyPrice - 1]; row 0 is the
                                // mount slot, so buyPrice 0 never indexes the array.
                                itemPool.setCount(bagSlots[buyPrice - 1].getItem(), 0);
                                // After a removal the array is reallocated empty at full length,
                                // so rows past the remaining pool entries read as null and show as
                                // free.
                                bagSlots = new ItemSlot2[slotCount - 1];
                                int size = itemPool.equipments.size();
                                int index = 0;
                                for (int j = 0; j < size; j++) {
                                    bagSlots[index] = (ItemSlot2) itemPool.equipments.elementAt(j);
                                    index++;
                                }

                                int propCount = itemPool.props.size();
                                for (int j = 0; j < propCount; j++) {
                                    bagSlots[index] = (ItemSlot2) itemPool.props.elementAt(j);
                                    index++;
                                }

                                int skillCount = itemPool.skills.size();
                                for (int j = 0; j < skillCount; j++) {
                                    bagSlots[index] = (ItemSlot2) itemPool.skills.elementAt(j);
                                    index++;
                                }

                            }
                            activeMenu = null;
                            context2.setSoftKeys(new int[]{1, 24, 33});
                            break;
                    }

                    break;

                case 16384:
                    context2.setSoftKeys(new int[]{1, 24, 33});
                    activeMenu = null;
                    break;

            }
        } else if (visible) {
            if (context2.player.getSelectedItem() == null) {
                context2.showError("\u60a8\u5305\u88f9\u91cc\u6ca1\u4efb\u4f55\u7269\u54c1");
                context2.resetInput();
                visible = false;
            } else {
                context2.handleInputKey(i);
                context2.player.handleBagKey(i);
                switch (i) {
                    case 256:
                    case 8192:
                        // Zero or more than the bag holds is refused before the pool changes, so
                        // the pool never holds more of an item than the bag.
                        if (context2.inputValue == 0)
                            context2.showError("\u8bf7\u8f93\u5165\u6570\u91cf");
                        else if (context2.inputValue > context2.player.getSelectedItem().count)
                            context2.showError("\u60a8\u5305\u88f9\u4e2d\u7684\u6570\u91cf\u4e0d\u591f");
                        else if (isNotSellable(context2.player.getSelectedItem()))
                            context2.showError("\u60a8\u9009\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u4ea4\u6613");
                        else {
                            // The slot being replaced is zeroed in the pool first, so swapping one
                            // item for another in the same row leaves only the new one offered.
                            if (bagSlots[buyPrice - 1] != null)
                                itemPool.setCount(bagSlots[buyPrice - 1].getItem(), 0);
                            itemPool.setCount(context2.player.getSelectedItem().getItem(), context2.inputValue);
                            // The row array is rebuilt from the pool in a fixed order (equipment,
                            // props, skills); rows follow that order, not the order items were
                            // picked.
                            int size = itemPool.equipments.size();
                            int index = 0;
                            for (int j = 0; j < size; j++) {
                                bagSlots[index] = (ItemSlot2) itemPool.equipments.elementAt(j);
                                index++;
                            }

                            int propCount = itemPool.props.size();
                            for (int j = 0; j < propCount; j++) {
                                bagSlots[index] = (ItemSlot2) itemPool.props.elementAt(j);
                                index++;
                            }

                            int skillCount = itemPool.skills.size();
                            for (int j = 0; j < skillCount; j++) {
                                bagSlots[index] = (ItemSlot2) itemPool.skills.elementAt(j);
                                index++;
                            }

                            context2.resetInput();
                            visible = false;
                        }
                        break;

                    case 16384:
                        context2.resetInput();
                        context2.inputValue = 1;
                        visible = false;
                        break;

                }
            }
        } else if (i == 0) {
            // Touches on the offer area pick a side by x (left is own, right is other) through the
            // same key path as arrows, then choose a row from y.
            if (TouchInput.pointerY >= 0xaf && TouchInput.pointerY <= MainCanvas.listTop + MainCanvas.chatBoxBottom) {
                if (TouchInput.pointerX < 123)
                    handleKey8(4);
                else
                    handleKey8(32);
                int lastRow;
                // The extra row at index slotCount is the money field, reachable only on one's own
                // side while not ready; otherwise the last row is slotCount - 1.
                if (activeSide != 0 || ready)
                    lastRow = slotCount - 1;
                else
                    lastRow = slotCount;
                // The row is computed from a fixed top at 175, one font height per row; e.g. with
                // a 20 pixel font, y 215 gives row 2.
                final int row = (TouchInput.pointerY - 175) / MainMIDlet.fontHeight;
                // A touch at or below the money row jumps straight to the money field.
                if (lastRow == slotCount && row >= lastRow)
                    buyPrice = 3;
                else if (row >= 0 && row <= lastRow)
                    if (buyPrice == row && activeSide == 0)
                        handleKey8(256);
                    else
                        buyPrice = row;
            }
        }
        else {
            switch (i) {
                case 2:
                    buyPrice -= buyPrice > 0 ? 1 : 0;
                    break;
                case 4:
                    // Side switching is blocked while the money field is selected, since the field
                    // only exists on one's own side.
                    if (buyPrice == slotCount)
                        return true;
                    // Leaving the other side shows one's own mount card again, or clears the card
                    // when no mount is offered.
                    if (activeSide == 1) {
                        if (ownPet != null) {
                            this.cardInfo = DepotMenu.buildAvatar(ownPet);
                            detailView.cardView = ownPet
                                    .buildInfoPanel(0x88, 0x25, 0x5b, 0x73);
                        } else {
                            cardInfo = null;
                            detailView.cardView = null;
                        }
                    }
                    activeSide -= activeSide == 1 ? 1 : 0;
                    break;
                case 32:
                    if (buyPrice == slotCount)
                        return true;
                    if (activeSide == 0) {
                        if (otherPet != null) {
                            detailView.cardView = otherPet
                                    .buildInfoPanel(0x88, 0x25, 0x5b, 0x73);
                            cardInfo = DepotMenu.buildAvatar(otherPet);
                        } else {
                            cardInfo = null;
                            detailView.cardView = null;
                        }
                    }
                    activeSide += activeSide == 0 ? 1 : 0;
                    break;
                case 64:
                    // Once ready, or on the other side, the cursor stops at the last item row and
                    // cannot reach the money field.
                    if (activeSide == 0 && !ready)
                        buyPrice += buyPrice < slotCount ? 1 : 0;
                    else
                        buyPrice += buyPrice < slotCount - 1 ? 1 : 0;
                    break;

            }
            // maxQuantity holds the trade phase: 0 while editing the offer, 1 and 3 while waiting,
            // 2 while a confirmation is pending.
            switch (maxQuantity) {
                default:
                    break;

                case 0: // '\0'
                    if (buyPrice == slotCount && activeSide == 0) {
                        // Typed money is capped at the player's cash, so the offer never exceeds
                        // what the player holds.
                        amount = MainCanvas.limitNumber(i, amount);
                        if (amount >= context2.player.data.assets.money)
                            amount = context2.player.data.assets.money;
                        itemPool.money = amount;
                    } else if (visible && activeSide == 0)
                        context2.handleInputKey(i);
                    switch (i) {
                        case 256:
                            if (buyPrice == 0) {
                                if (ownPet != null) {
                                    activeMenu = new ScrollList(this.buttonLabels);
                                } else {
                                    detailView.openList(2);
                                    autoRefresh = true;
                                }
                                break;
                            }
                            // An occupied row asks for replace or cancel first; an empty row goes
                            // straight to bag selection.
                            if (bagSlots[buyPrice - 1] != null) {
                                activeMenu = new ScrollList(this.buttonLabels);
                                break;
                            }
                            context2.player.selectItem(-1);
                            context2.resetInput();
                            context2.setPanelLabel("\u6570\u91cf:");
                            visible = true;
                            break;

                        // Field order must match what the server reads: money, then for each list
                        // a count followed by id, count and slot per entry.
                        case 8192:
                            // offer: money, the three item lists, then the offered mount id
                            PacketBuffer buffer = new PacketBuffer();
                            ItemBag bag = itemPool;
                            DataOutputStream out = buffer.output;
                            out.writeInt(bag.money);
                            out.writeInt(bag.equipments.size());
                            int equipmentCount = bag.equipments.size();
                            for (int j = 0; j < equipmentCount; j++) {
                                out.writeInt(((ItemSlot2) bag.equipments
                                        .elementAt(j)).getItem().id);
                                out.writeInt(((ItemSlot2) bag.equipments
                                        .elementAt(j)).count);
                                out.writeInt(((ItemSlot2) bag.equipments
                                        .elementAt(j)).slot);
                            }

                            out.writeInt(bag.props.size());
                            int propCount = bag.props.size();
                            for (int j = 0; j < propCount; j++) {
                                out.writeInt(((ItemSlot2) bag.props
                                        .elementAt(j)).getItem().id);
                                out.writeInt(((ItemSlot2) bag.props
                                        .elementAt(j)).count);
                                out.writeInt(((ItemSlot2) bag.props
                                        .elementAt(j)).slot);
                            }

                            out.writeInt(bag.skills.size());
                            int skillCount = bag.skills.size();
                            for (int j = 0; j < skillCount; j++) {
                                out.writeInt(((ItemSlot2) bag.skills
                                        .elementAt(j)).getItem().id);
                                out.writeInt(((ItemSlot2) bag.skills
                                        .elementAt(j)).count);
                                out.writeInt(((ItemSlot2) bag.skills
                                        .elementAt(j)).slot);
                            }
                            if (ownPet != null) {
                                buffer.output.writeInt(ownPet.id);
                            } else {
                                // -1 marks that no mount is offered.
                                buffer.output.writeInt(-1);
                            }
                            final Packet2 packet = new Packet(
                                    (byte) 10, (byte) 8, context2.player.id, buffer);
                            packet.handler = this;
                            context2.network.send(packet);
                            break;

                        case 16384:
                            Packet in = new Packet(
                                    (byte) 10, (byte) 7, context2.player.id, new PacketBuffer());
                            // The cancel packet is sent without waiting for a reply, and the trade
                            // window is closed at once.
                            in.ready = false;
                            in.handler = this;
                            context2.network.send(in);
                            Screen.removeByName("tPlayer");
                            amount = 0;
                            break;

                        default:

                            break;

                    }
                    break;

                case 1: // '\001'
                    switch (i) {
                        default:

                            break;

                        case 16384:
                            Packet2 in = new Packet(
                                    (byte) 10, (byte) 11, context2.player.id,
                                    new PacketBuffer());
                            in.handler = this;
                            context2.network.send(in);
                            break;
                    }
                    break;

                case 2: // '\002'
                    switch (i) {
                        default:

                            break;

                        case 8192:
                            // locked lets the confirmation be sent once; further presses do
                            // nothing until it is set again.
                            if (locked) {
                                Packet2 in = new Packet(
                                        (byte) 10, (byte) 9, context2.player.id,
                                        new PacketBuffer());
                                in.handler = this;
                                context2.network.send(in);
                                locked = false;
                            }
                            break;

                        case 16384:
                            Packet2 in = new Packet(
                                    (byte) 10, (byte) 11, context2.player.id,
                                    new PacketBuffer());
                            in.handler = this;
                            context2.network.send(in);
                            break;

                    }
                    break;

                case 3: // '\003'
                    switch (i) {
                        default:

                            break;

                        case 16384:
                            Packet in = new Packet(
                                    (byte) 10, (byte) 7, context2.player.id, new PacketBuffer());
                            in.ready = false;
                            in.handler = this;
                            context2.network.send(in);
                            Screen.removeByName("tPlayer");
                            break;
                    }
                    break;

            }
        }
        return true;
    }

    /**
     * Drops static item lists and cached images, so the next screen of this kind starts with fresh
     * data.
     */
    public final void releaseResources2() {
        cache = null;
        TradeScreen.items = null;
        TradeScreen.extraCards = null;
        actionMenu = null;
        pendingPet = null;
        slots = null;
        slotCounts = null;
        context2.clearPanel();
        cursor2 = 0;
        clearImages();
        if (detailView != null)
            detailView.clearCache();
        detailView = null;
        context = null;
        ResManager.clearPending();
    }

    public final boolean handleMarriageKey(int i) throws IOException {
        switch (sortOrder) {
            default:
                break;

            case -1:
                switch (i) {
                    default:
                        menu.handleKey(i);
                        break;

                    case 256:
                    case 8192:
                    case 8388608:
                        int menuItemIdx = menu.selectedIndex;
                        // Index -2 and -3 are also accepted as the first two entries, so these
                        // actions can be started without the matching label in the list.
                        if (menuItems2[menu.selectedIndex].equals(marriageMenu[0])
                                || menuItemIdx == -2) {
                            // The checks run in order: a team of exactly two, a male leader as
                            // starter, and a partner of the other gender; the first failing rule
                            // is the one shown.
                            if (context2.player.team.members.size() == 1)
                                context2.showError("\u60a8\u7684\u961f\u4f0d\u91cc\u6ca1\u6709\u60a8\u7684\u53e6\u4e00\u534a");
                            else if (context2.player.getPlayer().gender == 1
                                    || !context2.player.isLeader())
                                context2.showError("\u7ed3\u5a5a\u53d1\u8d77\u8005\u5fc5\u987b\u4e3a\u7537\u6027");
                            else if (context2.player.team.members.size() > 2)
                                context2.showError("\u60a8\u961f\u4f0d\u91cc\u4eba\u6570\u8d85\u8fc7\u7ed3\u5a5a\u4eba\u6570\u8981\u6c42");
                            else if (((EquipScreen) context2.player.team.members
                                    .elementAt(1)).getPlayer().gender == 0)
                                context2.showError("\u540c\u6027\u4e0d\u80fd\u7ed3\u5a5a");
                            else {
                                ringMenu = new ScrollList(ringNames);
                                ringMenu
                                        .setScrollBar(new RichText(
                                                "\u8bf7\u9009\u62e9\u60a8\u51c6\u5907\u597d\u7684\u7ed3\u5a5a\u6212\u6307",
                                                null, 222, ScrollList.panelHeight));
                                ringMenu.getScrollBar().setAnchor(17);
                                ringMenu.getScrollBar().setOrigin(120, 10);
                                ringMenu.getScrollBar()
                                        .setDefaultColor(0xfff3d6);
                                sortOrder = -2;
                            }
                            break;
                        }
                        if (menuItems2[menu.selectedIndex].equals(marriageMenu[1])
                                || menuItemIdx == -3) {
                            TaskWidget dialog = new TaskWidget(
                                    "\u5343\u5e74\u4fee\u5f97\u540c\u8239\u6e21\uff0c\u4e07\u5e74\u4fee\u5f97\u5171\u6795\u7720\uff0c\u60a8\u771f\u7684\u8981\u548c\u60a8\u7684\u4f34\u4fa3\u5206\u9053\u626c\u9573\u5417\uff1f");
                            dialog.setAction(1, Screen.buildSendPt(true, 23, 4, null));
                            dialog.setCommand(24, "!back");
                            MainCanvas.showDialog(dialog);
                            Screen.removeByName("tmarriage");
                        } else if (menuItems2[menu.selectedIndex].equals(marriageMenu[2]))
                            context2.showError("\u8fd9\u5b9a\u60c5\u4e4b\u7269\u4ef7\u503c\u7684\u786e\u4e0d\u6590,\u5728\u5546\u57ce\u6709\u5356.\u5e26\u4e0a\u5b9a\u60c5\u4fe1\u7269,\u548c\u60a8\u7684\u7231\u4eba\u4e00\u8d77\u56de\u6765\u627e\u6211\u5427.");
                        else if (itemIds[menu.selectedIndex] == 0) {
                            context2.showError("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u7b49\u7ea7\u8981\u6c42\u226fC"
                                    + itemSlots[menu.selectedIndex] + "\u7ea7\uff0c\u8d76\u7d27\u53bb\u5347\u7ea7\u5427");
                            // sortOrder -1 is the main marriage list, -2 the ring and flower
                            // selection; a failed check stays on the main list.
                            sortOrder = -1;
                        } else if (itemIds[menu.selectedIndex] == 1) {
                            context2.showError("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u58f0\u671b\u8981\u6c42\u226fC:"
                                    + labels[menu.selectedIndex]);
                            sortOrder = -1;
                        } else {
                            startTalk(menu.selectedIndex);
                        }
                        break;

                    case 16384:
                        return false;

                }
                break;

            case -2:
                if (confirmMenu != null) {
                    switch (i) {
                        default:
                            confirmMenu.handleKey(i);
                            break;

                        // The request sends the chosen ring name, then the bouquet type, then the
                        // count label matching the flower chosen.
                        case 8192:
                            PacketBuffer out = new PacketBuffer();
                            out.output.writeUTF(ringMenu.items[ringMenu.selectedIndex][0].toString());
                            out.output.writeUTF("\u6367\u82b1");
                            out.output.writeUTF(countLabels[confirmMenu.selectedIndex]);
                            Packet2 pt = new Packet(
                                    (byte) 23, (byte) 1, context2.player.id, out);
                            pt.handler = this;
                            context2.network.send(pt);
                            Screen.removeByName("tmarriage");
                            return false;

                        case 16384:
                            confirmMenu = null;
                            break;

                    }
                } else if (ringMenu != null)
                    switch (i) {
                        default:
                            ringMenu.handleKey(i);
                            break;

                        case 8192:
                            // Confirming a ring opens the flower choice; cancelling that goes back
                            // to the ring list, and cancelling the ring list leaves the screen.
                            confirmMenu = new ScrollList(flowerNames);
                            confirmMenu
                                    .setScrollBar(new RichText("", null, 222, ScrollList.panelHeight));
                            confirmMenu.getScrollBar().setAnchor(17);
                            confirmMenu.getScrollBar().setOrigin(120, 10);
                            confirmMenu.getScrollBar().setDefaultColor(0xfff3d6);
                            break;

                        case 16384:
                            ringMenu = null;
                            return false;

                    }
                break;

        }
        return true;
    }

    public final void initSaleMenu() {
        lastY = -1;
        headerPanel = new RichText(helpTexts[0], MainMIDlet.font, 91, 115);
        headerPanel.setOrigin(133, 38);
        headerPanel.setAnchor(20);
        headerPanel.setDefaultColor(0xfff3d6);
        frame = 0;
        setListItems(upgradeMenu);
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final void releaseTradeState() {
        activeMenu = null;
        headerPanel = null;
        infoPanel = null;
        detailPanel = null;
        choicePanel = null;
        background = null;
        onShow();
    }

    public final void initRestoreMenu() {
        setListItems(restoreMenu);
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final void onResume() {
        onShow();
    }

    public final void initUpgradeMenu() {
        actionState = -1;
        // The menu shown depends on the actor's attribute 2 shifted right by two; only values 4
        // and 5 have a menu, others leave the list unchanged.
        switch ((byte) (context.actor.getAttribute((byte) 2) >> 2)) {
            case 4:
                setListItems(helpMenus[0]);
                break;
            case 5:
                setListItems(helpMenus[1]);
                break;
        }
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final void releaseMarriageState() {
        banner = null;
        inputField = null;
        effect = null;
        onShow();
    }

    public final void initTrade() {
        dealerName = "\u8bf7\u9009\u62e9\u60a8\u8981\u4ea4\u6613\u7684\u7269\u54c1";
        maxQuantity = 0;
        activeSide = 0;
        buyPrice = 0;
        itemPool = new ItemBag();
        petPool = new ItemBag();
        // Both offer arrays hold slotCount - 1 item rows; row 0 is the mount and the row after
        // them is money.
        bagSlots = new ItemSlot2[slotCount - 1];
        boughtItems = new ItemSlot2[slotCount - 1];
        visible = false;
        busy2 = false;
        ready = false;
        detailView = DepotMenu.getInstance();
        // The row highlight image is kept between trades and only built when missing.
        if (frameImage2 == null) {
            frameImage2 = PixelImage.createFilled(110, MainMIDlet.fontHeight
                    - 4, 0x66000000);
        }
    }

    public final void releaseTrade() {
        bagSlots = null;
        boughtItems = null;
        itemPool = null;
        petPool = null;
        visible = false;
        busy2 = false;
        ready = false;
        // Text input is turned off before the state is dropped so no typed number lands in a later
        // screen.
        context2.setInputActive(false);
        detailView = null;
        frameImage2 = null;
        onShow();
        // Mounts are cleared after onShow, so onShow still sees the mounts of the finished trade.
        ownPet = null;
        otherPet = null;
    }

    public final void initMarriage() {
        sortOrder = -1;
        setListItems(marriageMenu);
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final void releaseMarriageMenus() {
        confirmMenu = null;
        ringMenu = null;
        onShow();
    }
}
