package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The in-game menus. Screen hands every menu screen name to this one object (paint, keys, open,
 * close), and it takes the replies those menus ask for. The character sheet, bag, skills, tasks,
 * task rewards, horses, settings and quit work through the player's own panels
 * (EquipScreen / ItemMenu); the menus that no code or reply of the game backs show their title and
 * close with Back.
 */
public final class DepotMenu implements PacketHandler {
    /**
     * Created on first use. Every menu screen shares this one object and its fields.
     */
    private static DepotMenu instance;

    /** Set while the bag is open to fill an equipment or prop slot of the character sheet. */
    public static Object pending;

    /** The player a flower is sent to (set by the map's player menu). */
    public static String flowerName;

    /** Names of a horse's attributes: [0] is shown as a range of base stats 0 and 1. */
    public static final String[] attributeNames = {"攻击", "防御", "武功", "抗性", "必杀", "闪躲", "命中", "力量"};

    // The main menu: label, screen name, the screen's parameter (or null).
    private static final String[][] entries = {
        {"状态", "rState", "1"}, {"道具", "rProp", "-1"}, {"技能", "rSkill", null}, {"任务", "rTask", null},
        {"仓库", "rDepot", null}, {"骑宠", "rHorse", null}, {"称号", "rLabel", null}, {"声望", "rPstg", null},
        {"阵法", "rFrmt", null}, {"商城", "sBuy", "0"}, {"充值", "sVoucher", null}, {"邮件", "cMail", null},
        {"宝箱", "cTY", null}, {"帮派", "cFC", null}, {"地图", "stMap", null}, {"快捷键", "rKyeff", null},
        {"查询", "sQuery", null}, {"帮助", "sHelp", null}, {"好友", "sFriends", null}, {"黑名单", "sBlackName", null},
        {"组队", "sGroup", null}, {"排行", "sTop", null}, {"消费", "sCons", null}, {"邀请", "sInvite", "0"},
        {"送花", "flower", null}, {"设置", "stSetting", "1"}, {"游戏帮助", "sysHelp", null}, {"流量", "sysLL", null},
        {"退出", "sysQuit", null}};

    // Settings form rows, one group per row of MainCanvas.flags (ResManager.settingKeys). Row 0
    // is named for what its flags do where they are read: RoomScene refuses invitations and trade
    // requests, the battle result shows in an alert, MapSceneView paints the player's chat and the
    // minimap, ItemMenu shows the players' names, ActorSprite draws the other players.
    private static final String[][] settingLabels = {
        {"免打扰", "战斗结果提示", "显示聊天", "显示地图", "显示玩家名字", "显示角色"},
        {"联网方式", "流量提示"},
        {"世界滚屏速度", "势力滚屏速度", "地图滚屏速度", "门派滚屏速度", "队伍滚屏速度"}};

    /** The rewards of the task shown in "taskShow" (TaskReward, kinds 0 to 2). */
    public Vector rewards = new Vector();

    /** The fly state of the last map node: -2 no flying out of this scene, -1 no flying in. */
    public int count;

    /** The option list open over the current panel, or null. */
    public ScrollList menu;

    /** Gem inlay: the chosen stone and the equipment it goes into (bag entries). */
    public ItemSlot2 buyItem;
    public ItemSlot2 selectedItem;

    /** Gem inlay: true while the bag lists the stones to choose from. */
    public boolean dirty;

    /** Gem inlay: the socket position the stone goes into. */
    public int cacheLimit;

    /** Reset when the game is entered. */
    public int[] bonusTypes;

    /** Horse panel: the selected slot of the player's horses, its detail and the pickers' panels. */
    public int heroIndex;
    public RichText cardView;
    public RichText bufferPanelA;
    public RichText textBox;
    public RichText preview;
    public ActorSprite avatarSprite;
    public boolean busy3;
    public boolean shown;

    /** The settings form's current choice and the choice it was last applied to. */
    public SpinnerChoice activeField;
    private SpinnerChoice event;

    private ScrollList mainList;
    private int rewardIndex;
    private RichText rewardText;
    private String taskTitle;
    private String notice;
    private long noticeTime;
    private AccountForm settingsForm;
    private SpinnerChoice[] settingChoices;

    private DepotMenu() {
    }

    public static DepotMenu getInstance() {
        if (instance == null) {
            instance = new DepotMenu();
        }
        return instance;
    }

    private static MainCanvas game() {
        return MainMIDlet.gameEngine;
    }

    private static EquipScreen player() {
        return MainMIDlet.gameEngine.player;
    }

    // ==== the main menu ("Menu") ====

    public final void openMainMenu() {
        // The list index is the row of entries, so reordering entries changes what each list
        // position opens.
        String[] labels = new String[entries.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = entries[i][0];
        }
        this.mainList = new ScrollList(labels);
    }

    public final void paint(GraphicsBase g) {
        if (this.mainList != null) {
            this.mainList.paint(g);
        }
    }

    /**
     * Keys of the main menu. While the character sheet is on top (a tap on its focused slot lands
     * here) they go to the sheet.
     */
    public final boolean handleKey(int key) throws IOException {
        // The sheet check comes first, so its keys win even while the main list is still set.
        Screen top = Screen.peek();
        if (top != null && "rState".equals(top.screenName)) {
            return this.handleStateKey(key);
        }
        // Back is not consumed here (false). Neither is any key while no main list is open.
        if (key == 16384 || this.mainList == null) {
            return false;
        }
        if (key == 256 || key == 8192 || key == 8388608) {
            String[] entry = entries[this.mainList.selectedIndex];
            // A null parameter passes only the screen name. Otherwise the name and its parameter
            // go together.
            Screen.dispatchAction("addScrn", entry[2] == null ? new String[]{entry[1]} : new String[]{entry[1], entry[2]});
            return true;
        }
        this.mainList.handleKey(key);
        return true;
    }

    public final void closeMenu() {
        this.mainList = null;
    }

    // ==== option lists over a panel ====

    private void openOptions(String[] labels, SelectListener listener) {
        this.menu = new ScrollList(labels);
        this.menu.setListener(listener);
    }

    /** Keys for the open option list; Back closes it. */
    private boolean handleOptions(int key) throws IOException {
        ScrollList list = this.menu;
        // Back closes the list without passing the key to it.
        if (key == 16384) {
            this.menu = null;
        } else {
            // The list gets the key first. Its listener may open another option list and replace
            // this.menu.
            list.handleKey(key);
            if (key == 256 || key == 8192 || key == 8388608) {
                // The list is cleared only if it is still the one that took the key, so a list
                // opened by the choice stays open.
                if (this.menu == list) {
                    this.menu = null;
                }
            }
        }
        // While an option list is open, every key is consumed.
        return true;
    }

    // ==== the character sheet ("rState") ====

    public final void openState() {
        player().open(0);
    }

    public final void paintOverlay(GraphicsBase g) {
        player().drawTop(g);
        if (this.menu != null) {
            this.menu.paint(g);
        }
    }

    public final boolean handleStateKey(int key) throws IOException {
        if (this.menu != null) {
            return this.handleOptions(key);
        }
        final EquipScreen player = player();
        if (key == 16384) {
            return false;
        }
        if (player.tab == 2 && (key == 256 || key == 8388608)) {
            this.openSlotOptions(player);
            return true;
        }
        player.handleKey10(key);
        return true;
    }

    // The focused slot of the equipment tab: equip from the bag, take off, or look at it.
    private void openSlotOptions(final EquipScreen player) {
        // focusSlot is mapped through slotIndexes to a body position. Positions 14 and 15 are the
        // two prop slots, indexes 0 and 1.
        final int position = EquipScreen.slotIndexes[player.focusSlot];
        final RoleData role = player.getPlayer();
        if (position == 14 || position == 15) {
            final int index = position - 14;
            // A prop slot counts as worn only when its state is not -1 and the prop itself is
            // present.
            final boolean worn = (index == 0 ? role.propStateA : role.propStateB) != -1 && role.props != null && role.props[index] != null;
            this.openOptions(worn ? new String[]{"卸下", "查看"} : new String[]{"装备"}, new SelectListener() {
                public void onSelect(int choice) {
                    // With nothing worn the only option is to equip, so any choice opens the bag
                    // for props (-2).
                    if (!worn) {
                        DepotMenu.this.openBagFor(-2);
                    } else if (choice == 0) {
                        player.sendItemUse(role.props[index], position);
                    } else if (choice == 1) {
                        game().showError(role.props[index].getTitle());
                    }
                }
            });
            return;
        }
        final Equipment equipment = role.equipAt(position);
        this.openOptions(equipment != null ? new String[]{"卸下", "查看"} : new String[]{"装备"}, new SelectListener() {
            public void onSelect(int choice) {
                if (equipment == null) {
                    DepotMenu.this.openBagFor(position);
                } else if (choice == 0) {
                    player.sendEquip(position, false);
                } else if (choice == 1) {
                    game().showError(equipment.getTitle());
                }
            }
        });
    }

    // Opens the bag to fill a slot: a body position lists the equipment for it, -2 the props.
    private void openBagFor(int mode) {
        Screen bag = new Screen("rProp");
        bag.setProp("own_pos", Integer.toString(mode));
        Screen.push(bag);
    }

    /** Asks before the pending attribute points are sent (2/6); No drops them. */
    public final void confirmPoints() {
        TaskWidget dialog = new TaskWidget("是否确认分配属性点?");
        dialog.setShowCmd(4, "addPt");
        dialog.setExitCmd(25, "addPtc");
        dialog.setProp("listener", player());
        MainCanvas.showDialog(dialog);
    }

    public final void closeState() {
        this.menu = null;
        // Closing the sheet drops attribute points that were not yet sent.
        player().points = new int[4];
        player().reset();
    }

    // ==== the bag ("rProp") ====

    /** Opens the bag list: -1 the whole bag; a body position (or -2 for props) fills that slot. */
    public final void resetSelection(int mode) {
        // pending holds the mode only when a slot is being filled (a position >= 0, or -2). The
        // whole bag (-1) leaves it null.
        pending = mode >= 0 || mode == -2 ? (Object) Integer.valueOf(mode) : null;
        this.dirty = false;
        this.menu = null;
        player().openList(mode);
    }

    public final void paintStorage(GraphicsBase g) {
        EquipScreen player = player();
        player.drawTitle(g, this.dirty ? "选择宝石" : pending != null ? "选择装备" : "道具");
        g.setLayer(16774102);
        g.drawString("金钱:" + player.getPlayer().inventory.money, 10, MainCanvas.barY + 2, 20);
        this.paintNotice(g);
        if (this.menu != null) {
            this.menu.paint(g);
        }
    }

    public final boolean handlePropKey(int key) throws IOException {
        if (this.menu != null) {
            return this.handleOptions(key);
        }
        final EquipScreen player = player();
        if (key == 16384) {
            return false;
        }
        if (key != 256 && key != 8192 && key != 8388608) {
            player.handleKey(key);
            return true;
        }
        final ItemSlot2 slot = player.currentItem();
        if (slot == null) {
            return true;
        }
        final Sprite item = slot.getItem();
        // In inlay mode only a Prop can be chosen as the stone. Other entries consume the key and
        // do nothing.
        if (this.dirty) {
            if (item instanceof Prop) {
                TaskWidget dialog = new TaskWidget("将" + item.name + "镶嵌到" + this.selectedItem.getItem().name + "?");
                dialog.setShowCmd(4, "sDis");
                dialog.setProp("choose_besetstone", slot);
                dialog.setProp("choose_beseteq", this.selectedItem);
                dialog.setProp("beset_pos", Integer.valueOf(this.cacheLimit));
                MainCanvas.showDialog(dialog);
            }
            return true;
        }
        // Filling a body position takes equipment straight to it. A Prop picked in any
        // slot-filling mode is used instead, by the next check.
        if (pending instanceof Integer && ((Integer) pending).intValue() >= 0 && item instanceof Equipment) {
            this.equipItem(slot, ((Integer) pending).intValue());
            return true;
        }
        if (pending != null && item instanceof Prop) {
            player.useItem(slot);
            return true;
        }
        this.openItemOptions(player, slot);
        return true;
    }

    // What can be done with a bag entry: equip / use / open / inlay, drop, look.
    private void openItemOptions(final EquipScreen player, final ItemSlot2 slot) {
        final Sprite item = slot.getItem();
        // The socket is found before the list is built, so the inlay option appears only when the
        // piece has an open socket.
        final int socket = item instanceof Equipment ? this.openSocket((Equipment) item) : -1;
        final String first;
        if (item instanceof Equipment) {
            first = "装备";
        } else if (item instanceof Prop) {
            // Props of type 4 are opened (the reply is 4/12) rather than used.
            first = ((Prop) item).type == 4 ? "打开" : "使用";
        } else {
            first = null;
        }
        Vector labels = new Vector();
        if (first != null) {
            labels.addElement(first);
        }
        if (socket >= 0) {
            labels.addElement("镶嵌");
        }
        labels.addElement("丢弃");
        labels.addElement("查看");
        final String[] options = new String[labels.size()];
        labels.copyInto(options);
        this.openOptions(options, new SelectListener() {
            public void onSelect(int choice) {
                // The choice is matched by its label, because the list length varies and the
                // indexes would shift.
                String option = options[choice];
                if ("装备".equals(option)) {
                    // Stat 5 of the equipment is passed as the body position to fill.
                    DepotMenu.this.equipItem(slot, ((Equipment) item).getStat(5));
                } else if ("使用".equals(option)) {
                    player.useItem(slot);
                } else if ("打开".equals(option)) {
                    TaskWidget dialog = new TaskWidget("是否打开" + item.name + "?");
                    dialog.setShowCmd(4, "eOpen");
                    dialog.setProp("items", slot);
                    dialog.setProp("listener", DepotMenu.this);
                    MainCanvas.showDialog(dialog);
                } else if ("镶嵌".equals(option)) {
                    DepotMenu.this.selectedItem = slot;
                    DepotMenu.this.cacheLimit = socket;
                    DepotMenu.this.dirty = true;
                    // With dirty set, the prop list (-2) is shown as the stones to choose from.
                    player.openList(-2);
                } else if ("丢弃".equals(option)) {
                    player.sendItemAction(item.getCategory(), item.name, 1, slot.bound, slot.timeLimitId);
                } else {
                    game().showError(item.getTitle());
                }
            }
        });
    }

    // The first open socket (-1) of the equipment, or -1.
    private int openSocket(Equipment equipment) {
        // A null gems array means no sockets. An empty socket holds -1.
        for (int i = 0; equipment.gems != null && i < equipment.gems.length; i++) {
            if (equipment.gems[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Equips a bag entry at a body position (4/3). A worn piece there is taken off first (4/4 with
     * keep set), and its reply equips the bag's selected entry.
     */
    public final void equipItem(ItemSlot2 slot, int position) {
        if (player().getPlayer().equipAt(position) != null) {
            player().sendEquip(position, true);
        } else {
            player().equipItem(slot, position);
        }
    }

    /** Shows a short notice in the open panel (item gained, used or lost). */
    public final void showNotice(String text) {
        this.notice = text;
        this.noticeTime = System.currentTimeMillis();
    }

    private void paintNotice(GraphicsBase g) {
        // The notice shows for 3000 ms after showNotice. After that it is no longer painted,
        // though the text stays set.
        if (this.notice != null && System.currentTimeMillis() - this.noticeTime < 3000) {
            // Anchor 17 (HCENTER | TOP) centres the text on x 120, the middle of the 240-wide
            // screen.
            MainMIDlet.drawOutlinedText(g, this.notice, 120, MainCanvas.barY - MainMIDlet.fontHeight, 17, 0, 16774102);
        }
    }

    public final void closeProp() {
        pending = null;
        this.dirty = false;
        this.selectedItem = null;
        this.menu = null;
    }

    /** Horse props are used from the horse panel: it opens on the ridden horse. */
    public final void useOnHorse(Prop prop, Horse horse) {
        Screen.pushNew("rHorse");
        RoleData role = player().getPlayer();
        // There is no break, so if the same horse sits in two slots the last one is selected.
        for (int i = 0; role.horses != null && i < role.horses.length; i++) {
            if (role.horses[i] == horse) {
                this.heroIndex = i;
                this.onItemUpdate(horse);
            }
        }
        this.showNotice(prop.name);
    }

    // ==== skills ("rSkill") ====

    public final void openSkill() {
        player().refreshList();
    }

    public final void onCommand(GraphicsBase g) {
        player().drawSkillPanel(g);
    }

    /** Confirm uses the selected skill outside battle (6/4). */
    public final boolean handleSkillKey(int key) {
        EquipScreen player = player();
        if (key == 16384) {
            return false;
        }
        if (key == 256 || key == 8192 || key == 8388608) {
            // With no selected skill, confirm is consumed and nothing is sent.
            if (player.getSelectedSkill() != null) {
                player.sendSkillUse(player.getSelectedSkill());
            }
            return true;
        }
        player.handleSkillKey(key);
        return true;
    }

    // ==== tasks ("rTask", "taskShow") ====

    public final void openTask() {
        player().refreshTasks();
    }

    public final void onEventAlt(GraphicsBase g) {
        player().drawTaskPanel(g);
        if (this.menu != null) {
            this.menu.paint(g);
        }
    }

    /** Confirm on a task: look at its rewards (9/4) or abandon it (9/2 with action 0). */
    public final boolean handleTaskKey(int key) throws IOException {
        if (this.menu != null) {
            return this.handleOptions(key);
        }
        final EquipScreen player = player();
        if (key == 16384) {
            return false;
        }
        if (key == 256 || key == 8192 || key == 8388608) {
            final Task task = player.getSelectedTask();
            if (task != null) {
                this.openOptions(new String[]{"任务奖励", "放弃任务"}, new SelectListener() {
                    public void onSelect(int choice) {
                        if (choice == 0) {
                            // taskTitle must be set before the screen is pushed, because
                            // buildTaskInfo sends it in the request.
                            DepotMenu.this.taskTitle = task.title;
                            Screen.pushNew("taskShow");
                        } else if (choice == 1) {
                            player.sendTaskAction(task.title, 0);
                        }
                    }
                });
            }
            return true;
        }
        player.handleSelect(key);
        return true;
    }

    /** Asks for the rewards of the chosen task; the reply (9/4) lands in rewards. */
    public final void buildTaskInfo() {
        // The old rewards are cleared before the request, so they never show under the new task's
        // title.
        this.rewards.removeAllElements();
        this.rewardText = null;
        this.rewardIndex = 0;
        try {
            PacketBuffer buffer = new PacketBuffer();
            buffer.output.writeUTF(this.taskTitle);
            Packet packet = new Packet((byte) 9, (byte) 4, player().id, buffer);
            // The reply goes to the player's handler rather than to this object.
            packet.handler = player();
            game().connection.send(packet);
        } catch (Exception e) {
        }
    }

    /** The rewards have come in: show the first one. */
    public final void openPanel(int key) {
        this.rewardIndex = 0;
        this.buildRewardText();
    }

    private void buildRewardText() {
        this.rewardText = null;
        if (this.rewardIndex < this.rewards.size()) {
            this.rewardText = player().buildItemLabel((TaskReward) this.rewards.elementAt(this.rewardIndex), 220, 150);
            if (this.rewardText != null) {
                // The detail sits below the list. With 3 rewards and a 16-pixel font, y = 30 + 4 *
                // 16 = 94.
                this.rewardText.setOrigin(10, 30 + (this.rewards.size() + 1) * MainMIDlet.fontHeight);
            }
        }
    }

    public final void paintTaskShow(GraphicsBase g) {
        MainCanvas.drawTitle(g, this.taskTitle == null ? "任务奖励" : this.taskTitle);
        MainCanvas.drawFrame(g, 5, 25, 230, 270);
        for (int i = 0; i < this.rewards.size(); i++) {
            TaskReward reward = (TaskReward) this.rewards.elementAt(i);
            if (i == this.rewardIndex) {
                ItemMenu.drawHeader(g, 5, 28 + i * MainMIDlet.fontHeight);
            }
            g.setLayer(16578817);
            // kind indexes rewardTypeNames, so it must lie within that table.
            g.drawString(GameConstants.rewardTypeNames[reward.kind] + ":" + reward.label + " X" + reward.amount, 10, 28 + i * MainMIDlet.fontHeight, 20);
        }
        if (this.rewardText != null) {
            this.rewardText.paint(g);
        }
    }

    public final void handleTaskShowKey(int key) {
        if (key == 16384) {
            Screen.removeByName("taskShow");
        } else if ((key == 2 || key == 1048576) && this.rewards.size() > 0) {
            // Adding the size before subtracting keeps the index non-negative. Index 0 of 3 goes
            // to 2.
            this.rewardIndex = (this.rewardIndex + this.rewards.size() - 1) % this.rewards.size();
            this.buildRewardText();
        } else if ((key == 64 || key == 67108864) && this.rewards.size() > 0) {
            this.rewardIndex = (this.rewardIndex + 1) % this.rewards.size();
            this.buildRewardText();
        }
    }

    public final void closeTaskShow() {
        this.rewards.removeAllElements();
        this.rewardText = null;
    }

    // ==== the depot ("rDepot"): a plain frame. The role record carries the depot's size and
    // password, but no request or reply of the game lists, stores or takes back a depot's items. ====

    public final void checkDepotAccess() {
    }

    public final void drawWarehouse(GraphicsBase g) {
        paintPlain(g, "仓库");
    }

    public final boolean handleDepotKey(int key) {
        return false;
    }

    public final void closeDepot() {
    }

    // ==== horses ("rHorse", and the horse picker of the trade screens) ====

    /** Opens the horse panel; mode 2 is the picker the trade screens use. */
    public final void openHorse(int mode) {
        this.heroIndex = 0;
        this.shown = true;
        Horse[] horses = player().getPlayer().horses;
        // The detail is built only when slot 0 holds a horse. Otherwise no card is shown.
        this.cardView = horses != null && horses.length > 0 && horses[0] != null ? horses[0].buildInfoPanel(136, 37, 91, 115) : null;
    }

    public final void paintPetPanel(GraphicsBase g) {
        Horse[] horses = player().getPlayer().horses;
        MainCanvas.drawTitle(g, "骑宠");
        MainCanvas.drawFrame(g, 5, 25, 116, 270);
        MainCanvas.drawFrame(g, 123, 25, 116, 270);
        // A null horse array counts as no slots, and the "no horses" line is drawn.
        int slots = horses == null ? 0 : horses.length;
        for (int i = 0; i < slots; i++) {
            if (i == this.heroIndex) {
                ItemMenu.drawHeader(g, 5, 28 + i * MainMIDlet.fontHeight);
            }
            g.setLayer(16774102);
            g.drawString(horses[i] == null ? "空" : horses[i].name, 10, 28 + i * MainMIDlet.fontHeight, 20);
        }
        if (slots == 0) {
            g.setLayer(16774102);
            g.drawString("没有骑宠", 10, 28, 20);
        }
        if (this.cardView != null) {
            this.cardView.paint(g);
        }
    }

    public final boolean handleHorseKey(int key) {
        if (key == 16384) {
            return false;
        }
        this.switchPetSlot(key);
        return true;
    }

    /** Up and down move the selection over the player's horse slots. */
    public final void switchPetSlot(int key) {
        Horse[] horses = player().getPlayer().horses;
        // Without this return, an empty array would mean a modulo by zero below.
        if (horses == null || horses.length == 0) {
            return;
        }
        if (key == 2 || key == 1048576) {
            this.heroIndex = (this.heroIndex + horses.length - 1) % horses.length;
        } else if (key == 64 || key == 67108864) {
            this.heroIndex = (this.heroIndex + 1) % horses.length;
        } else {
            return;
        }
        // An empty slot clears the detail instead of keeping the previous horse's card.
        this.cardView = horses[this.heroIndex] != null ? horses[this.heroIndex].buildInfoPanel(136, 37, 91, 115) : null;
    }

    public final Horse getCurrentPet() {
        Horse[] horses = player().getPlayer().horses;
        // An index past the end, for example after the slots shrank, gives null.
        return horses != null && this.heroIndex < horses.length ? horses[this.heroIndex] : null;
    }

    public final void onHorseSelected(Horse horse) {
        Horse[] horses = player().getPlayer().horses;
        for (int i = 0; horses != null && i < horses.length; i++) {
            if (horses[i] == horse) {
                this.heroIndex = i;
            }
        }
    }

    /** A horse's data changed: its detail is rebuilt when it is the selected one. */
    public final void onItemUpdate(Horse horse) {
        if (horse != null && horse == this.getCurrentPet()) {
            this.cardView = horse.buildInfoPanel(136, 37, 91, 115);
        }
    }

    public final void clearCache() {
        this.cardView = null;
        this.bufferPanelA = null;
        this.textBox = null;
        this.preview = null;
    }

    public final void closeHorse() {
        this.shown = false;
        this.avatarSprite = null;
        this.clearCache();
    }

    /** The horse's picture for a trade or shop card. */
    public static ActorSprite buildAvatar(Horse horse) {
        ActorSprite sprite = ResManager.getSprite(horse.id);
        // A missing sprite gives an empty ActorSprite, so this never returns null.
        return sprite != null ? sprite : new ActorSprite();
    }

    public static boolean isSlotEmpty(EquipScreen player, int index) {
        Horse[] horses = player.getPlayer().horses;
        // A null array or an index past the end counts as empty.
        return horses == null || index >= horses.length || horses[index] == null;
    }

    public static void addToFirstEmptySlot(EquipScreen player, Horse horse) {
        Horse[] horses = player.getPlayer().horses;
        for (int i = 0; horses != null && i < horses.length; i++) {
            // Only the first empty slot is filled. With no empty slot, or no array, the horse is
            // not stored.
            if (horses[i] == null) {
                horses[i] = horse;
                return;
            }
        }
    }

    public static void removeItem(EquipScreen player, int id) {
        Horse[] horses = player.getPlayer().horses;
        for (int i = 0; horses != null && i < horses.length; i++) {
            if (horses[i] != null && horses[i].id == id) {
                // Every slot with that id is cleared, and gaps stay where they were. compactArray
                // closes them.
                horses[i] = null;
            }
        }
    }

    /** Moves the filled slots to the front, keeping their order. */
    public static void compactArray(Horse[] horses) {
        int filled = 0;
        for (int i = 0; i < horses.length; i++) {
            if (horses[i] != null) {
                Horse horse = horses[i];
                // The slot is cleared before the write. When filled == i the horse goes back into
                // its own slot. In the other order that slot would end up null. Example: [A, null,
                // B] becomes [A, B, null].
                horses[i] = null;
                horses[filled++] = horse;
            }
        }
    }

    // ==== equipment texts and cards ====

    /** The other piece's text, then how each of its stats differs from the worn piece. */
    public static StringBuffer compare(Equipment worn, Equipment other) {
        StringBuffer buffer = new StringBuffer(other.getTitle());
        buffer.append("\n与").append(worn.name).append("相比:\n");
        // The argument order makes the difference other minus worn, so a stat higher on the other
        // piece shows as a gain.
        appendDifferences(buffer, other, worn);
        return buffer;
    }

    /** The item's text, then how its stats differ from the template piece. */
    public static StringBuffer describeEquipment(Equipment item, Equipment template) {
        StringBuffer buffer = new StringBuffer(item.getTitle());
        if (template != null && template.stats != null) {
            buffer.append("\n");
            appendDifferences(buffer, item, template);
        }
        return buffer;
    }

    private static void appendDifferences(StringBuffer buffer, Equipment item, Equipment base) {
        for (int i = 0; i < Equipment.gemAttrIds.length; i++) {
            // The difference is item minus base: 12 against 9 prints "+3". A negative difference
            // prints its own minus sign.
            int diff = item.getStat(Equipment.gemAttrSlots[i]) - base.getStat(Equipment.gemAttrSlots[i]);
            if (diff != 0) {
                // Tag 3 is followed directly by the colour: 00ff00 for a gain, ff0000 for a loss.
                buffer.append(RichText.openTags[3]).append(diff > 0 ? "00ff00" : "ff0000")
                    .append(GameConstants.attributeNames[Equipment.gemAttrIds[i]]).append(diff > 0 ? "+" : "").append(diff)
                    .append(RichText.closeTags[3]).append("\n");
            }
        }
    }

    /** An observed player's equipment piece, drawn as an icon with its text beside it. */
    public static void drawBadge(GraphicsBase g, Equipment equipment) {
        if (equipment == null) {
            return;
        }
        MainCanvas.drawFrame(g, 5, 25, 230, 150);
        equipment.draw(g, 40, 90);
        equipment.drawScaled(g, 80, 30, 150, 140);
    }

    // ==== the settings ("stSetting"): a form over MainCanvas.flags, saved with flush ====

    /** The settings screen opened: its form is built on its first paint, once the menu has set the tab. */
    public final void exitScreen() {
        // Clearing the form makes openHome build it again on the next paint, using the tab chosen
        // since.
        this.settingsForm = null;
    }

    // The settings form for the tab chosen in the menu (MainCanvas.settingTab).
    private void buildSettings() {
        // A tab past the last row is clamped to row 2. It is final because the listener below
        // reads it.
        final int row = Math.min(game().settingTab, settingLabels.length - 1);
        this.settingsForm = new AccountForm("设置");
        this.settingChoices = new SpinnerChoice[settingLabels[row].length];
        for (int c = 0; c < this.settingChoices.length; c++) {
            String[] items;
            int selection = MainCanvas.flags[row][c];
            if (row == 1 && c == 0) {
                items = MainCanvas.connectionNames;
            } else if (row == 2) {
                items = new String[]{"1", "2", "3", "4", "5"};
                // Speed rows are stored as 1..5 and shown as list index 0..4. A stored value of 0
                // or less shows as "1".
                selection = selection > 0 ? selection - 1 : 0;
            } else {
                items = new String[]{"关", "开"};
            }
            this.settingChoices[c] = new SpinnerChoice(settingLabels[row][c], items);
            // Clamping keeps a stored value outside the list's range from selecting a missing
            // item.
            this.settingChoices[c].setSelection(Math.min(Math.max(selection, 0), items.length - 1));
            this.settingsForm.append(this.settingChoices[c]);
        }
        this.event = this.settingChoices[0];
        this.activeField = this.settingChoices[0];
        this.settingsForm.setListener(new LifecycleHooks() {
            public void onShow3() {
                for (int c = 0; c < DepotMenu.this.settingChoices.length; c++) {
                    int value = DepotMenu.this.settingChoices[c].getSelectedIndex();
                    // Speed rows add the 1 back: list index 2 is saved as 3. Other rows store the
                    // index as it is.
                    MainCanvas.flags[row][c] = row == 2 ? value + 1 : value;
                }
                // flush runs before the screen is removed, so the choices are saved even if
                // removal closes the form.
                MainCanvas.flush();
                Screen.removeByName("stSetting");
            }

            public void onHide2() {
                Screen.removeByName("stSetting");
            }
        });
    }

    /** Shows the settings form over the game when its screen is painted first. */
    public final void openHome() {
        if (this.settingsForm == null) {
            this.buildSettings();
            this.settingsForm.setShown(true);
        }
    }

    public final boolean handleSettingKey(int key) {
        return false;
    }

    static SpinnerChoice getEvent(DepotMenu menu) {
        return menu.event;
    }

    // ==== quit ("sysQuit") ====

    /** Back to the start menu (the connection is dropped) or leave the game. */
    public final void createRoleMenu() {
        this.menu = new ScrollList(new String[]{"返回主菜单", "退出游戏"});
        this.menu.setListener(new SelectListener() {
            public void onSelect(int choice) {
                if (choice == 0) {
                    Screen.clearAll();
                    // The cursor is reset before mode 0, so the start menu opens on its first
                    // entry.
                    game().menuCursor = 0;
                    game().setMode(0);
                } else if (choice == 1) {
                    MainCanvas.shutdown();
                }
            }
        });
    }

    public final void paintOverlay2(GraphicsBase g) {
        if (this.menu != null) {
            this.menu.paint(g);
        }
    }

    public final boolean handleQuitKey(int key) throws IOException {
        // With no quit list open, every key is left unhandled.
        if (key == 16384 || this.menu == null) {
            return false;
        }
        this.menu.handleKey(key);
        return true;
    }

    public final void closeQuit() {
        this.menu = null;
    }

    // ==== replies ====

    /**
     * 1/22 account registered (args: account, password), 2/36 role renamed (args: name), 4/12
     * containers opened (args: the bag entry, all of whose count was opened; the reply is an ItemBag
     * stream of what they held), 6/3 a skill book learned (the skill, then an ItemBag stream of the
     * book used), and the plain confirmation of 5/5; 20/1 and 20/3 are the world map's (RaceMap.read).
     */
    public final void readPacket(Packet2 packet2) {
        // Every reply that reaches here is a Packet. Any read error below drops the whole reply
        // silently.
        Packet packet = (Packet) packet2;
        try {
            DataInputStream in = packet.payload.input;
            if (packet.group == 1 && packet.subtype == 22) {
                // The account and password come from the request's args, not from the reply.
                MainCanvas.username = (String) packet.args[0];
                MainCanvas.password = (String) packet.args[1];
                MainCanvas.saveCredentials();
                game().showError("注册成功");
            } else if (packet.group == 2 && packet.subtype == 36) {
                String name = (String) packet.args[0];
                player().name = name;
                player().getPlayer().name = name;
                // The new name is set in three places: the screen, the role record and the
                // sprite's label.
                player().actor.label = name;
                game().showError("改名成功");
            } else if (packet.group == 4 && packet.subtype == 12) {
                ItemSlot2 opened = (ItemSlot2) packet.args[0];
                ItemBag bag = player().getPlayer().inventory;
                // The full count of the opened entry is removed (negative count) before its
                // contents are added.
                bag.addItem(opened.getItem(), -opened.count, opened.bound, opened.timeLimitId);
                ItemBag.addAll(bag, new ItemBag(in));
                // The list is reloaded only after both changes, so it shows the final bag.
                player().reloadItems(bag);
                this.showNotice("打开了" + opened.getItem().name);
            } else if (packet.group == 5 && packet.subtype == 5) {
                game().showError("兑换成功");
            } else if (packet.group == 6 && packet.subtype == 3) {
                player().getPlayer().addSkill(new Skill(in));
                // The book's ItemBag stream is subtracted from the bag, after the skill has been
                // read.
                ItemBag.subtractAll(player().getPlayer().inventory, new ItemBag(in));
                player().reloadItems(player().getPlayer().inventory);
                game().showError("学习成功");
            } else if (packet.group == 20) {
                RaceMap.read(packet);
            }
        } catch (Exception e) {
        }
    }

    /** A refused request: its reply carries the reason as one UTF. */
    public final void writePacket(Packet2 packet2) {
        try {
            // The reason is the only thing read. A reply that cannot be read shows nothing.
            game().showError(((Packet) packet2).payload.input.readUTF());
        } catch (Exception e) {
        }
    }

    // ==== sending from the menus ====

    /** A message to the game master (14/1). */
    public final void sendGmMessage(String text) {
        player().sendDialog(text);
    }

    /** The question asked before flying to a map node. */
    public final Screen createTeleportDialog(int count) {
        return new TaskWidget("飞行", "是否飞往该地点?需要飞翔之翼" + count + "个");
    }

    /** Clears the notice and the option list of the open panel. */
    public final void clearPanel() {
        this.notice = null;
        this.menu = null;
    }

    /** The game is entered: no panel state of an earlier game survives (reset). */
    public final void clearStatusText() {
        this.reset();
    }

    /** The game was entered again: no panel state survives. */
    public final void reset() {
        pending = null;
        this.menu = null;
        this.mainList = null;
        this.notice = null;
        this.rewards.removeAllElements();
        this.dirty = false;
    }

    /** How many of a prop the player carries (all its bag entries). */
    public static int getItemIdByName(EquipScreen player, String name) {
        Vector props = player.getPlayer().inventory.props;
        int total = 0;
        for (int i = 0; i < props.size(); i++) {
            ItemSlot2 slot = (ItemSlot2) props.elementAt(i);
            // The name must match exactly. Counts add up across entries: stacks of 20 and 5 give
            // 25.
            if (name.equals(slot.getItem().name)) {
                total += slot.count;
            }
        }
        return total;
    }

    // ==== the menus that nothing of the game backs: title, empty panel, Back closes ====

    private static void paintPlain(GraphicsBase g, String title) {
        MainCanvas.drawTitle(g, title);
        MainCanvas.drawFrame(g, 5, 25, 230, 270);
        g.setLayer(16774102);
        g.drawString("暂无内容", 120, 40, 17);
    }

    public final void paintTitles(GraphicsBase g) {
        paintPlain(g, "称号");
    }

    public final void paintList(GraphicsBase g) {
        paintPlain(g, "声望");
    }

    public final void drawFormationList(GraphicsBase g) {
        paintPlain(g, "阵法");
    }

    public final void drawPaidItems(GraphicsBase g) {
        paintPlain(g, "商城");
    }

    public final void paintCards(GraphicsBase g) {
        paintPlain(g, "充值");
    }

    public final void paintMailPanel(GraphicsBase g) {
        paintPlain(g, "邮件");
    }

    public final void drawTreasure(GraphicsBase g) {
        paintPlain(g, "宝箱");
    }

    public final void paintSocialPanel(GraphicsBase g) {
        paintPlain(g, "帮派");
    }

    public final void paintFrame(GraphicsBase g) {
        if (RaceMap.current == null) {
            paintPlain(g, "地图");
            return;
        }
        // The world map covers the map page under it.
        g.setLayer(0x10203a);
        // The fill covers the whole 240 x 320 screen, so the map page under it does not show
        // through.
        g.fillRect(0, 0, 240, 320);
        MainCanvas.drawTitle(g, "地图");
        MainCanvas.drawFrame(g, 5, 25, 230, 270);
        RaceMap.current.drawMap(g);
    }

    /** The hot keys 1, 3, 7 and 9 and the item or skill each is bound to (MainCanvas.tokens, set in battle). */
    public final void drawEffects(GraphicsBase g) {
        MainCanvas.drawTitle(g, "快捷键");
        MainCanvas.drawFrame(g, 5, 25, 230, 270);
        g.setLayer(16774102);
        for (int i = 0; i < 4; i++) {
            // Keys 1, 3, 7 and 9 read tokens 0, 2, 4 and 6. A null or empty token shows as "not
            // set".
            String name = MainCanvas.tokens[i * 2];
            g.drawString(new int[]{1, 3, 7, 9}[i] + ": " + (name == null || name.length() == 0 ? "未设置" : name), 10, 28 + i * MainMIDlet.fontHeight, 20);
        }
    }

    public final void drawAccounts(GraphicsBase g) {
        paintPlain(g, "查询");
    }

    public final void drawGuide(GraphicsBase g) {
        paintPlain(g, "帮助");
    }

    /** The friends the player added from the map (EquipScreen.addFriend). */
    public final void paint2(GraphicsBase g) {
        paintNames(g, "好友", player().friends);
    }

    public final void paintBlacklist(GraphicsBase g) {
        paintNames(g, "黑名单", player().blacklist);
    }

    private static void paintNames(GraphicsBase g, String title, Vector names) {
        if (names.size() == 0) {
            paintPlain(g, title);
            return;
        }
        MainCanvas.drawTitle(g, title);
        MainCanvas.drawFrame(g, 5, 25, 230, 270);
        g.setLayer(16774102);
        for (int i = 0; i < names.size(); i++) {
            g.drawString((String) names.elementAt(i), 10, 28 + i * MainMIDlet.fontHeight, 20);
        }
    }

    /** The player's party (its Group, joined on the map), the leader first. */
    public final void paintTeamPanel(GraphicsBase g) {
        Vector names = new Vector();
        Group party = player().tracker;
        // A party of one lists no names, so the plain panel is shown instead.
        for (int i = 0; party != null && party.members.size() > 1 && i < party.members.size(); i++) {
            names.addElement(party.getMember(i).name);
        }
        paintNames(g, "组队", names);
    }

    public final void paintRanking(GraphicsBase g) {
        paintPlain(g, "排行");
    }

    public final void paintHelp(GraphicsBase g) {
        paintPlain(g, "游戏帮助");
    }

    public final void drawGoldGift(GraphicsBase g) {
        paintPlain(g, "消费");
    }

    public final void paintPanel(GraphicsBase g) {
        paintPlain(g, "邀请");
    }

    public final void paintHint(GraphicsBase g) {
        paintPlain(g, "流量");
    }

    public final void paintOverlay3(GraphicsBase g) {
        paintPlain(g, flowerName == null ? "送花" : "送花给" + flowerName);
    }

    // Keys of the plain menus: nothing to do but Back. Screens whose key result Screen ignores
    // (rLabel, rPstg, rFrmt) close themselves.
    public final void handleLabelKey(int key) {
        if (key == 16384) {
            Screen.removeByName("rLabel");
        }
    }

    public static void handlePstgKey(int key) {
        if (key == 16384) {
            Screen.removeByName("rPstg");
        }
    }

    public final void handleFormationKey(int key) {
        if (key == 16384) {
            Screen.removeByName("rFrmt");
        }
    }

    public final boolean handleBuyKey(int key) {
        return false;
    }

    public final boolean handleConsKey(int key) {
        return false;
    }

    public final boolean handleVoucherKey(int key) {
        return false;
    }

    public final boolean handleMailKey(int key) {
        return false;
    }

    public final boolean handleTreasureKey(int key) {
        return false;
    }

    public final boolean handleSocialKey(int key) {
        return false;
    }

    public final boolean handleMapKey(int key) {
        try {
            // An IOException from the map counts as the key not being handled.
            return RaceMap.current != null && RaceMap.current.handleKey(key);
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean handleEffectsKey(int key) {
        return false;
    }

    public final boolean handleQueryKey(int key) {
        return false;
    }

    public final boolean handleHelpKey(int key) {
        return false;
    }

    public final boolean handleFriendsKey(int key) {
        return false;
    }

    public final boolean handleBlacklistKey(int key) {
        return false;
    }

    public final boolean handleGroupKey(int key) {
        return false;
    }

    public final boolean handleRankingKey(int key) {
        return false;
    }

    public final boolean handleSysHelpKey(int key) {
        return false;
    }

    public final boolean handleInviteKey(int key) {
        return false;
    }

    public final boolean handleHintKey(int key) {
        return false;
    }

    public final void handleFlowerKey(int key) {
    }

    /** The invitation panel's tab (-1, 0 or 1): the plain panel has none. */
    public final void switchState(int state) {
    }

    public final void openLabel() {
    }

    public final void openFormation() {
    }

    public final void openBuy() {
    }

    public final void buildAgreement() {
    }

    public final void requestFormations() {
    }

    public final void openMenu() {
    }

    public final void resetState() {
    }

    public final void openGuildCreate() {
    }

    /** The world map ("stMap"): asks the server for it (RaceMap.request). */
    public final void requestReputation() {
        try {
            RaceMap.request();
        } catch (IOException e) {
        }
    }

    public final void openPanel() {
    }

    public final void requestAuth() {
    }

    public final void requestReset() {
    }

    public final void resetList() {
    }

    public final void resetCursor() {
    }

    public final void checkTeam() {
    }

    public final void show() {
    }

    public final void showHelp() {
    }

    public final void showDetail() {
    }

    public final void showOptions() {
    }

    public final void showShop() {
    }

    public final void closeLabel() {
    }

    public final void closePstg() {
    }

    public final void closeFormation() {
    }

    public final void closeBuy() {
    }

    public final void closeMail() {
    }

    public final void closeTreasure() {
    }

    public final void closeCons() {
    }

    public final void closeEffects() {
    }

    public final void closeFriends() {
    }

    public final void closeBlacklist() {
    }

    public final void closeGroup() {
    }

    public final void closeRanking() {
    }

    public final void closeSysHelp() {
    }

    public final void closeMap() {
        // With no current map, paintFrame falls back to the plain frame.
        RaceMap.current = null;
    }

    public final void closeInvite() {
    }

    public final void closeHint() {
    }

    public final void closeFlower() {
    }

    // The consignment and trade screens open the horse picker (mode 2) under these names.
    public final void setStage(int mode) {
        // The mode is passed on to openHorse as given.
        this.openHorse(mode);
    }

    public final void openList(int mode) {
        this.openHorse(mode);
    }
}
