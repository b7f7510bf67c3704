package unnamed;

import game.MainMIDlet;
import java.io.IOException;

/**
 * NPC 交互界面管理类
 * 功能：处理 NPC 菜单、背包装备处理、帮派查询和交易状态
 */
public final class ItemRules implements InputListener, TouchListener {

    //-------------------------------------------------------------------------
    // 通用静态成员
    //-------------------------------------------------------------------------
    /** 当前交互的脚本文件 */
    public static ScriptFile context;

    public static Dialog2 listWindow;

    public static InfoPanel sharedPanel;

    /** 列表中各项的数据，第 2 列为显示的金额 */
    private static int[][] grid;

    /** 物品列表 */
    private static InventorySlot[] items;

    /** 扩展列表（宠物等） */
    private static HorseData[] extraCards;

    private static ItemRules instance;
    private static final String[] labelsBuy = {"买", "卖", "购回"};

    private static final String[] itemActions = {"买技能书", "出售物品", "升级技能", "购回"};

    private static final String[] itemSwapLabels = {"魂魄换装"};

    private static final String[] recoverLabels = {"恢复", "设置回城点"};
    private static final String[] elementOptions = {"元素升级", "分解装备.宝", "装备锻造", "分解装备.材", "装备升级"};
    private static final String[][] helpActions = {{"创建帮派"}, {"查询道具购买详情", "查看帮派信息"}};
    private static final String[] bondActions = {"喜结良缘", "缘尽今生", "缘分详解"};

    /** 各菜单项的声望要求 */
    private String[] labels;
    private int panelState;
    private int shopState;
    private int cols;
    private int pageIndex;
    private int mode;
    private int cursor2;
    private int cursor;
    private int selectedCount;
    private Dialog2 fallbackUi;
    private InfoPanel categoryList;
    private String message;
    private int forgeState;
    private ActionMenu infoPanel;
    private ActionMenu detailPanel;
    private ActionMenu choicePanel;
    private int[] slotCounts;
    private ItemBag craftList;
    private TextLabel background;
    private int actionState;
    private ActionMenu inputField;
    private String inputText;
    private NameField bagList;
    private InfoPanel detailInfo;
    private InfoPanel helpInfo;
    private NameField nameInput;
    private TextLabel frameImage2;
    private int cursorIndex;
    private int countValue;
    private String actionTitle;
    private int auctionPrice;
    private int auctionCount;
    private long auctionStart;
    private long auctionEnd;
    private int fee;
    private int helpPageCount;
    private ItemBag petPool;

    /** 交易状态 */
    private int maxQuantity;
    private String dealerName;
    private boolean busy2;
    private boolean ready;
    private int tradeAmount;
    private HorseStableScreen detailView;
    private boolean locked;
    public ActionMenu menu;
    private int cursor3;
    private int count;
    private ActionMenu activeMenu;
    private boolean visible;
    private String[] menuItems2;
    private String[] itemLabels;

    /** 各菜单项的要求类型：0 等级不足，1 声望不足 */
    private int[] itemIds;

    /** 各菜单项的等级要求 */
    private int[] itemSlots;

    /** 主引擎实例 */
    private Constants context2 = MainMIDlet.gameEngine;

    /** 通用按钮标签（替换/取消） */
    private String[] buttonLabels = {"替换", "取消"};

    //-------------------------------------------------------------------------
    // 背包系统成员
    //-------------------------------------------------------------------------
    private InventorySlot[] slots = null;

    private int selected = -1;

    /**
     * selected is still -1 when this initializer runs, so keyMap holds -1 at index 10; typeAll,
     * typeRoot and typeBack are read at construction time too.
     */
    private final int[] keyMap = {
        0, 1, 2, 3, 4, 6, 7, 8, 9, 10, selected, typeAll, typeRoot,
        typeBack, 11, 12, 13
    };

    private final String[] colorNames = {"全部", "白色", "绿色", "黄色", "橙色", "紫色"};
    private int colorFilter = 0;//筛选
    private final int[] colorCodes = {-1, 0, 1, 2, 3, 4};
    private boolean loaded = false;
    private int chosenPart = 0;
    private int chosenLevel = -1;
    private int chosenCount = 0;
    private String[] dateOptions = {"按当天查询", "10天查询", "指定年月查询"};
    private Config cardInfo = null;

    /**
     * These static accessors let other classes read and set private state; each setter returns the
     * value it stored.
     */
    static int setMode(ItemRules rules, int index) {
        rules.mode = index;
        return index;
    }

    static NameField getBagList(ItemRules rules) {
        return rules.bagList;
    }

    /**
     * 检查背包槽位有效性
     *
     * @param slot 背包槽位
     * @return 状态值大于 0 时返回true
     */
    public static boolean isActive(InventorySlot slot) {
        // A status of 0 or below counts as inactive; slot must not be null.
        return slot.status > 0;
    }

    static int setCursor2(ItemRules rules, int index) {
        rules.cursor2 = index;
        return index;
    }

    static InfoPanel getCategoryList(ItemRules rules) {
        return rules.categoryList;
    }

    static int setColorFilter(ItemRules rules, int filter) {
        rules.colorFilter = filter;
        return filter;
    }

    static InfoPanel getDetailInfo(ItemRules rules) {
        return rules.detailInfo;
    }

    static int setCursor(ItemRules rules, int index) {
        rules.cursor = index;
        return index;
    }

    /**
     * 单例获取方法
     *
     * @return ItemRules实例
     */
    public static ItemRules getInstance() {
        // There is one instance, created lazily on first use and without any locking.
        if (instance == null) {
            instance = new ItemRules();
        }
        return instance;
    }

    static InfoPanel getHelpInfo(ItemRules rules) {
        return rules.helpInfo;
    }

    static Constants getEngine(ItemRules rules) {
        return rules.context2;
    }

    static int[] getColorCodes(ItemRules rules) {
        return rules.colorCodes;
    }

    static NameField getNameInput(ItemRules rules) {
        return rules.nameInput;
    }

    static void callSendRequest(ItemRules rules) throws IOException {
        rules.sendRequest();
    }

    static boolean markLoaded(ItemRules rules) {
        rules.loaded = true;
        return true;
    }

    static Dialog2 getFallbackUi(ItemRules rules) {
        return rules.fallbackUi;
    }

    static Dialog2 clearFallbackUi(ItemRules rules) {
        rules.fallbackUi = null;
        return null;
    }

    /**
     * 显示物品列表面板
     *
     * @param canvas 游戏图形组件
     */
    private void drawItemList(GameEvent canvas) {
        // 绘制选择指示器
        int selectorY = 177 + (cursorIndex - countValue) * MainMIDlet.fontHeight;
        if (frameImage2 != null) {
            frameImage2.draw(canvas, 7, selectorY + 2, 20);
        }

        // 绘制物品/宠物列表
        if (items != null) {
            canvas.setLayer(0xfff3d6);
            for (int i = 0; i < 5; i++) {
                // 显示可见范围内的物品
                if (countValue + i < cursor3 + count) {
                    if (countValue + i < cursor3) {
                        // 显示物品名称和数量
                        ScriptFile.drawLabel(canvas, null,
                                items[countValue + i].getItem().name, 9, i * MainMIDlet.fontHeight + 177 + 3);
                        canvas.drawString(new StringBuffer()
                                .append("X").append(items[countValue + i].count).toString(),
                                116, i * MainMIDlet.fontHeight + 177 + 3, 24);

                        Constants.drawBadge(canvas, MainMIDlet.charWidth + 120,
                                i * MainMIDlet.fontHeight + 177 + 3,
                                ResourceStrings.faceImages[23],
                                grid[countValue + i][2], 0);
                    } else {
                        // 显示宠物名称
                        ScriptFile.drawLabel(canvas, null,
                                extraCards[countValue + i - cursor3].name, 9,
                                i * MainMIDlet.fontHeight + 177 + 3);

                        Constants.drawBadge(canvas, MainMIDlet.charWidth + 120,
                                i * MainMIDlet.fontHeight + 177 + 3,
                                ResourceStrings.faceImages[23],
                                grid[countValue + i][2], 0);
                    }
                }
            }

            // 绘制选中物品的详细信息
            if (cursorIndex < cursor3) {
                if (items[cursorIndex].getItem().getIcon() != null) {
                    items[cursorIndex].getItem().drawDetail(canvas, 134, 37, 92, 116);
                    items[cursorIndex].getItem().drawIcon(canvas, 63, 105);
                }
            } else if (count > 0 && !extraCards[cursorIndex - cursor3].hidden) {
                if (detailView != null && detailView.preview != null) {
                    detailView.preview.draw(canvas);
                    // The preview is released right after drawing, every frame it is shown.
                    Session.release(detailView.preview);
                }

                if (cardInfo != null) {
                    cardInfo.setSelected(false);
                    cardInfo.style = (extraCards[cursorIndex - cursor3].kind == 0) ?
                            (byte)0 : (byte)1;
                    cardInfo.draw(canvas, 63, 105);
                }
            }

            // 显示金币数量
            Constants.drawBadge(canvas, MainMIDlet.charWidth + 120,
                    Constants.chatBoxBottom + (Constants.rowH >> 1) - 2,
                    ResourceStrings.faceImages[23],
                    context2.player.profile.bag.money, 0);
        }
    }

    /**
     * 寄售详情
     *
     * @param canvas 游戏图形组件
     */
    private void drawAuctionDetail(GameEvent canvas) {
        // All rows are placed from the vertical centre of a 320-high screen using 7 of the 9 frame
        // rows, and each sits lineHeight further down; labels and values alternate by rows.
        int lineHeight = canvas.getModel().getHeight();
        int optCount = 9;

        Session.drawFrame(canvas, 0, 60, 240, lineHeight * optCount,
                ResourceStrings.frameImages[4], "11");
        canvas.setLayer(0x7bfdff);

        canvas.drawString(new StringBuffer()
                .append(actionTitle).append(" x ").append(auctionPrice).toString(),
                120, (320 - lineHeight * (optCount - 2) >> 1) - 20, 0x11);
        canvas.drawString("寄售时间 :", 27, (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 2 - 20, 0x14);
        canvas.drawString("结束时间 :", 27, (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 4 - 20, 0x14);
        canvas.drawString(new StringBuffer().append("寄售人 : ").append(message).toString(),
                27, (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 6 - 20, 0x14);

        Constants.drawBadge(canvas, 60, (320 - lineHeight * (optCount - 2) >> 1) + lineHeight - 20,
                ResourceStrings.faceImages[23], auctionCount, 0);

        canvas.setLayer(0xfffe96);
        canvas.drawString(MainMIDlet.formatDate(auctionStart, 1), 120,
                (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 3 - 20, 0x11);
        canvas.drawString(MainMIDlet.formatDate(auctionEnd, 1), 120,
                (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 5 - 20, 0x11);
    }

    static void callInitImages(ItemRules instance_) {
        instance_.initImages();
    }

    static void callClearImages(ItemRules instance_) {
        instance_.clearImages();
    }

    /**
     * A value of -1 means nothing was chosen. Choice 0 sends request 8/2 with the script name when
     * the bag is available, otherwise it passes key -6 to the script. Any other choice checks the
     * requirement type before talking.
     */
    private void navigate(int checked) throws IOException {
        cols = checked;
        if (cols == -1) {
            return;
        }
        if (cols == 0) {
            if (context.profile.bag.isAvailable()) {
                PacketWriter order = new PacketWriter();
                order.out.writeUTF(context.scriptName);
                Message2 msg = new NetMessage((byte)8, (byte)2, context2.player.sessionId, order);
                msg.listener = this;
                context2.network.send(msg);
            } else {
                context.onKey(-6);
            }
            return;
        } else {
            // Requirement type 0 shows the level from itemSlots and type 1 the reputation text
            // from labels; both reset cols to -1 so no talk starts.
            if (itemIds[menu.selectedIndex] == 0) {
                context2.showMessage(new StringBuffer()
                        .append("您还没有达到此任务的≮Cfb8cff等级要求≯C")
                        .append(itemSlots[menu.selectedIndex]).append("级，赶紧去升级吧").toString());
                cols = -1;
            } else if (itemIds[menu.selectedIndex] == 1) {
                context2.showMessage(new StringBuffer()
                        .append("您还没有达到此任务的≮Cfb8cff声望要求≯C:")
                        .append(labels[menu.selectedIndex]).toString());
                cols = -1;
            } else {
                startTalk(cols);
            }
            return;
        }
    }

    private void startTalk(int levelInfo) throws IOException {
        int idx = levelInfo;
        String methodName = "onTalkTask";
        // The plain talk entry, or one equal to the NPC title, calls onTalk when the target is
        // faction 3 or the player's own faction, and onChat otherwise.
        if (menuItems2[idx].equals("对话") ||
            menuItems2[idx].equals(context.info.title)) {
            if (context2.getTarget().faction == 3 ||
                context2.getTarget().faction == context2.player.getRole().faction) {
                methodName = "onTalk";
            } else {
                methodName = "onChat";
            }
            context2.player.callScript(context.scriptName, methodName, null, true);
        } else if (menuItems2[idx].equals("传送")) {
            methodName = "onTalk";
            context2.player.callScript(context.scriptName, methodName, null, true);
        } else {
            // Other entries call onTalkTask with their item label as the only argument.
            String arg = itemLabels[idx];
            new StringBuffer().append("NPC 势力 = ")
                    .append(ConfigStrings.factionNamesFull[0])
                    .append(methodName).append("_")
                    .append(context.getClass()).toString();
            context2.player.callScript(context.scriptName, methodName, new String[]{arg, }, true);
        }
        // The top entry of EventLogger is removed after every talk call, whichever branch ran.
        EventLogger.remove(EventLogger.peek());
    }

    private Equipment findEquipped(int slotIndex) {
        int chosen = -1;
        // The last two keyMap entries are never compared, so slot indexes 12 and 13 never match
        // and findEquipped returns null for them.
        for (int i = 0; i < keyMap.length - 2; i++) {
            if (slotIndex == keyMap[i]) {
                chosen = keyMap[i];
                break;
            }
        }

        Equipment found = null;
        if (chosen >= 0) {
            // Equipment is looked up by attribute 5 of the item under cursorIndex, not by
            // slotIndex; slotIndex only gates whether a lookup happens, so cursorIndex must point
            // into items.
            int keyId = ((Equipment)items[cursorIndex].getItem()).getValue(5);
            found = context2.player.getRole().findEquipment(keyId);
            if (found == null) {
                found = null;
            }
        }
        return found;
    }

    /**
     * 处理列表的触摸和上下键
     *
     * @param key 0 为触摸，2 为上，64 为下
     */
    private void handleListInput(int key) {
        if (key == 0) {
            // The touch area spans 177 to 297, which is five rows only when fontHeight is 24; row
            // is checked against 5 and the combined list length anyway.
            if (Session.touchY >= 177 && Session.touchY <= 297) {
                int row = (Session.touchY - 177) / MainMIDlet.fontHeight;
                if (row >= 0 && row < 5 && countValue + row < (items == null ? 0 : items.length)
                        + (extraCards == null ? 0 : extraCards.length)) {
                    // Touching the row that is already selected acts like pressing key -6,
                    // pressing and releasing it; touching another row only moves the cursor.
                    if (cursorIndex == countValue + row) {
                        MainMIDlet.gameEngine.keyPressed(-6);
                        MainMIDlet.gameEngine.keyReleased(-6);
                    } else {
                        cursorIndex = row + countValue;
                    }
                }
            }
        } else {
            int total;
            if (items != null) {
                total = items.length;
            } else {
                total = 0;
            }
            if (extraCards != null) {
                total += extraCards.length;
            }
            switch (key) {
                case 2:
                    // The decrement only happens while the cursor is non-negative, so one press
                    // never moves it below -1 before the wrap above.
                    cursorIndex -= cursorIndex >= 0 ? 1 : 0;
                    if (cursorIndex < 0) {
                        cursorIndex = total - 1;
                        // Wrapping from the top jumps to the last item and sets the page start to
                        // total rounded up to a multiple of 5; with total 7 that gives 10, and the
                        // following check subtracts 5, leaving the page start at 5.
                        countValue = total % 5 == 0 ? total / 5 * 5 : (total / 5 + 1) * 5;
                    }
                    // This keeps the page start a multiple of 5 at or below the cursor, so the
                    // cursor row stays inside the 5 visible rows.
                    if (cursorIndex - countValue < 0) {
                        countValue -= 5;
                    }
                    // Indexes from cursor3 upward address extraCards at cursorIndex - cursor3;
                    // detailView must be non-null here or the preview assignment throws.
                    if (cursorIndex >= cursor3) {
                        if (!extraCards[cursorIndex - cursor3].hidden) {
                            cardInfo = HorseStableScreen.createInfo(extraCards[cursorIndex - cursor3]);
                            detailView.preview = extraCards[cursorIndex - cursor3].createPreview(136, 37, 91, 115);
                            // A visible card keeps its new info and preview and skips the clearing
                            // below; a hidden card clears both so a stale preview is not drawn.
                            break;
                        }
                        cardInfo = null;
                        if (detailView != null && detailView.preview != null) {
                            detailView.preview = null;
                        }
                    }
                    break;
                case 64:
                    // Odd and even totals differ only in where the wrap happens; in both the
                    // cursor returns to 0 with the page start 0 after the last entry.
                    if ((total & 1) == 1) {
                        if (total - cursorIndex > 1) {
                            cursorIndex++;
                        } else if (total - cursorIndex > 0) {
                            cursorIndex = 0;
                            countValue = 0;
                        } else {
                            cursorIndex = cursorIndex;
                        }
                        // The page advances by 5 only when the cursor passes the last visible row
                        // and at least one entry lies beyond the current page; with total 7 and
                        // page start 0, moving to index 5 moves the page start to 5.
                        if (cursorIndex - (countValue + 5) >= 0 && total - countValue - 5 > 0) {
                            countValue += 5;
                        }
                    } else {
                        if (total - cursorIndex > 0) {
                            cursorIndex++;
                        }
                        if (cursorIndex > total - 1) {
                            cursorIndex = 0;
                            countValue = 0;
                        }
                        if (cursorIndex - (countValue + 5) >= 0 && total - countValue - 5 > 0) {
                            countValue += 5;
                        }
                    }
                    if (cursorIndex >= cursor3) {
                        if (!extraCards[cursorIndex - cursor3].hidden) {
                            cardInfo = HorseStableScreen.createInfo(extraCards[cursorIndex - cursor3]);
                            detailView.preview = extraCards[cursorIndex - cursor3].createPreview(136, 37, 91, 115);
                            break;
                        }
                        cardInfo = null;
                        if (detailView != null && detailView.preview != null) {
                            detailView.preview = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 装备处理菜单（分解、精炼、升级等）
     *
     * @param state 菜单状态
     * @throws IOException IO异常
     */
    private void setForgeState(int state) throws IOException {
        // The loop lets a failed check switch to state -1 through continue, which sets the soft
        // keys; every other path ends with return after one pass.
        while (true) {
            forgeState = state;
            switch (forgeState) {
                case -1:
                    context2.setSoftKeys(new int[]{1, 24});
                    break;
                case 0:
                    visible = false;
                    slots = new InventorySlot[3];
                    slotCounts = new int[3];
                    selectedCount = 0;
                    if (background == null) {
                        background = TextLabel.create(228, MainMIDlet.fontHeight, 1711276032);
                    }
                    MainMIDlet.gameEngine.setSoftKeys(new int[]{1, 24, 33});
                    break;
                case 1:
                    {
                        visible = false;
                        // An empty bag jumps straight to state -1 without scanning.
                        if (context2.player.getRole().bag.items.size() == 0) {
                            context2.showMessage("您包裹中无装备，只有≮Cf60c27 15级≯C以上的≮Cfc7e03橙色≯C和≮C7e2ebb紫色≯C装备才能分解");
                            state = -1;
                            continue;
                        }
                        int size = context2.player.getRole().bag.items.size();
                        int index = 0;
                        int found;
                        // 查找品质高于黄色的装备
                        while (true) {
                            if (index >= size) {
                                found = 0;
                                break;
                            }
                            if (((Equipment) ((InventorySlot) context2.player.getRole().bag.items.elementAt(index))
                                    .getItem()).attrs[3] > 2) {
                                found = 1;
                                break;
                            }
                            index++;
                        }
                        if (found == 0) {
                            context2.showMessage("您包裹中没有可分解装备，只有≮Cf60c27 15级≯C以上的≮Cfc7e03橙色≯C和≮C7e2ebb紫色≯C装备才能分解");
                            state = -1;
                            continue;
                        }
                        context2.player.openPanel(-11);
                        visible = true;
                        break;
                    }
                case 2:
                    visible = false;
                    craftList = new ItemBag();
                    chosenPart = 0;
                    chosenLevel = -1;
                    chosenCount = 0;
                    infoPanel = new ActionMenu(ConfigStrings.forgeOptions);
                    detailPanel = null;
                    choicePanel = null;
                    break;
                case 3:
                    visible = false;
                    if (context2.player.getRole().bag.items.size() == 0) {
                        context2.showMessage("您包裹中无可精炼装备，除≮Cf60c27白色以外的装备≯C均可精炼");
                        state = -1;
                        continue;
                    }
                    context2.player.openPanel(-12);
                    visible = true;
                    break;
                case 4:
                    if (context2.player.getRole().bag.items.size() == 0) {
                        context2.showMessage("您包裹中无可升级装备");
                        state = -1;
                        continue;
                    }
                    context2.player.openPanel(-3);
                    break;
                default:
                    // Any state without its own case is treated as a menu index and passes the
                    // same level and reputation checks as navigate before talking.
                    if (itemIds[menu.selectedIndex] == 0) {
                        context2.showMessage(new StringBuffer()
                                .append("您还没有达到此任务的≮Cfb8cff等级要求≯C")
                                .append(itemSlots[menu.selectedIndex]).append("级，赶紧去升级吧").toString());
                        forgeState = -1;
                        break;
                    }
                    if (itemIds[menu.selectedIndex] == 1) {
                        context2.showMessage(new StringBuffer()
                                .append("您还没有达到此任务的≮Cfb8cff声望要求≯C:")
                                .append(labels[menu.selectedIndex]).toString());
                        forgeState = -1;
                        break;
                    }
                    startTalk(forgeState);
                    break;
            }
            return;
        }
    }

    /**
     * A value of -1 rebuilds the upgrade menu. Case 0 shows the creation confirmation and returns
     * to -1 at once. Case 1 chooses between the date query options and request 21/16 by the
     * selected menu text.
     */
    private void setActionState(int levelInfo) throws IOException {
        actionState = levelInfo;
        switch (actionState) {
            case -1:
                initUpgradeMenu();
                break;
            case 0:
                ConfirmDialog dialog = new ConfirmDialog("创建帮派需要将军令和10000金币");
                dialog.addCommand(1, "fCrt");
                dialog.setBackCommand(24, "!back");
                Constants.showDialog(dialog);
                actionState = -1;
                break;
            case 1:
                // The date query resets the page number and query text before any page request is
                // sent.
                if (menuItems2[menu.selectedIndex].equals(helpActions[1][0])) {
                    inputField = new ActionMenu(dateOptions);
                    fee = 1;
                    helpPageCount = 0;
                    inputText = "";
                    actionState = 1;
                } else if (menuItems2[menu.selectedIndex].equals(helpActions[1][1])) {
                    Message2 msg = new NetMessage((byte)21, (byte)16,
                            context2.player.sessionId, new PacketWriter());
                    msg.listener = this;
                    context2.network.send(msg);
                }
                break;
            default:
                if (itemIds[menu.selectedIndex] == 0) {
                    context2.showMessage(new StringBuffer()
                            .append("您还没有达到此任务的≮Cfb8cff等级要求≯C")
                            .append(itemSlots[menu.selectedIndex]).append("级，赶紧去升级吧").toString());
                    actionState = -1;
                } else if (itemIds[menu.selectedIndex] == 1) {
                    context2.showMessage(new StringBuffer()
                            .append("您还没有达到此任务的≮Cfb8cff声望要求≯C:")
                            .append(labels[menu.selectedIndex]).toString());
                    actionState = -1;
                } else {
                    startTalk(menu.selectedIndex);
                }
                break;
        }
    }

    /**
     * Request 21/15 sends the page number followed by the current query text, so inputText must
     * not be null.
     */
    private void sendQueryPage(int levelInfo) throws IOException {
        PacketWriter data = new PacketWriter();
        data.out.writeInt(levelInfo);
        data.out.writeUTF(inputText);
        Message2 msg = new NetMessage((byte)21, (byte)15,
                context2.player.sessionId, data);
        msg.listener = this;
        context2.network.send(msg);
    }

    /**
     * 切换交易状态并更新提示文字
     *
     * @param checked 交易状态
     */
    private void setTradeState(int checked) {
        // Trade states run from 0 to 3. State 0 clears the amount and both ready flags; state 1
        // only marks this side ready; state 2 sets both flags; state 3 only changes the prompt.
        maxQuantity = checked;
        switch (maxQuantity) {
            case 0:
                dealerName = "请选择您要交易的物品和输入您要交易的金钱.";
                ready = false;
                busy2 = false;
                tradeAmount = 0;
                locked = true;
                break;
            case 1:
                dealerName = "选择完毕,等待对方选择完毕.";
                ready = true;
                break;
            case 2:
                dealerName = "请确定对方选择的交易物品和金钱是否正确,最后确定交易.";
                ready = true;
                busy2 = true;
                locked = true;
                break;
            case 3:
                dealerName = "您已经确定交易了,等待对方确定交易.";
                break;
            default:
                break;
        }
    }

    /**
     * Leaving after skill upgrading also clears the script selection; every exit sets shopState to
     * -1.
     */
    private void closeShop() {
        context2.closeMenu();
        if (menuItems2[menu.selectedIndex].equals(itemActions[2])) {
            context.selection = null;
        }
        shopState = -1;
    }

    @Override
    public final void close() {
        context = null;
        menu = null;
        menuItems2 = null;
        context2.setModal(false);
    }

    @Override
    public final void keyPressed(int target) {}

    @Override
    public final void paint(GameEvent canvas) {}
}
