package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Screen for an NPC's trade and service menus; shared UI pieces are static, so only one instance
 * is live at a time.
 */
public final class TradeScreen implements LifecycleHooks, GameScreen {
    public static ItemMenu menu;
    public static Popup popup;
    public static GridView grid;
    private static int[][] layoutTable;
    private static ItemSlot2[] cachedSlots;
    private static Horse[] horses;
    private static final String[] tradeOptions = new String[]{"\u4e70", "\u5356", "\u8d2d\u56de"};
    private static final String[] soulOptions = new String[]{"\u9b42\u9b44\u6362\u88c5"};
    private static final String[] restoreOptions = new String[]{"\u6062\u590d", "\u8bbe\u7f6e\u56de\u57ce\u70b9"};
    private static final String[][] factionOptions = new String[][]{new String[]{"\u521b\u5efa\u5e2e\u6d3e"}, new String[]{"\u67e5\u8be2\u9053\u5177\u8d2d\u4e70\u8be6\u60c5", "\u67e5\u770b\u5e2e\u6d3e\u4fe1\u606f"}};
    private int mode;
    private int cursor;
    private int state;
    private String inputText;
    private int stageAction;
    private ScrollList detailList;
    private int[] materialCounts;
    private ForgeResult forgeResult;
    private GoodsList goods;
    private int amount;
    private boolean waiting;
    public ScrollList list;
    private int column;
    private int row;
    private ScrollList subList;
    private boolean confirmed;
    private String[] options;
    private String[] labels;
    private MainCanvas canvas = MainMIDlet.canvas;
    private ItemSlot2[] slots = null;
    private final String[] qualityNames = new String[]{"\u5168\u90e8", "\u767d\u8272", "\u7eff\u8272", "\u9ec4\u8272", "\u6a59\u8272", "\u7d2b\u8272"};
    private boolean showAll = false;
    private final int[][] levelTable = Config.levelTable;
    private final String[] ringNames = new String[]{"\u7ea2\u5b9d\u77f3\u6212\u6307", "\u9ec4\u91d1\u6212\u6307", "\u767d\u91d1\u6212\u6307", "\u94bb\u77f3\u6212\u6307"};

    @Override
    public final void writePacket(Packet2 message) throws IOException {
        Packet packet = (Packet) message;
        byte group = packet.group;
        byte subtype = packet.subtype;
        byte cmd = packet.cmd;
        DataInputStream data = packet.payload.data;
        switch (group) {
        case 10:
            switch (subtype) {
            case 11:
                this.setTradeState(0);
                break;
            default:
                break;
            }
            break;
        case 16:
            switch (subtype) {
            case 2:
            case 4:
                // Subtypes 2 and 4 both close the list action the same way.
                this.onListAction(-1);
                break;
            default:
                break;
            }
            break;
        case 17:
            switch (subtype) {
            case 11:
                switch (cmd) {
                case 1:
                    // Forging failed: deduct the cost and remove the used materials from the bag
                    this.canvas.activeMenu.inventory.contents.addMoney(-data.readInt());
                    // The protective item at slot 1 is the only thing consumed when present;
                    // otherwise the main material loses materialCounts[0] and slot 2 loses one.
                    if (this.slots[1] != null && this.slots[1].getItem().name.equals(Client.specialPropName[2])) {
                        this.canvas.activeMenu.getInventory().contents.addItem(this.slots[1].getItem(), -1, this.slots[1].column, this.slots[1].row);
                    } else {
                        if (this.slots[0] != null) {
                            this.canvas.activeMenu.getInventory().contents.addItem(this.slots[0].getItem(), -this.materialCounts[0], this.slots[0].column, this.slots[0].row);
                        }

                        if (this.slots[2] != null) {
                            this.canvas.activeMenu.getInventory().contents.addItem(this.slots[2].getItem(), -1, this.slots[2].column, this.slots[2].row);
                        }
                    }

                    // Forge state is reset only after the bag is updated, because the slot
                    // references are still needed above.
                    this.onStageAction(-1);
                    this.forgeResult = null;
                    this.canvas.failedAction("\u953b\u9020\u5931\u8d25");
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 21:
            switch (subtype) {
            case 1:
                this.onServiceAction(-1);
                break;
            default:
                TradeScreen.popup.setVisible(true);
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public final void releaseResources() {
        // A bag is created lazily under the menu's name so the pushed screens can assume
        // menu.inventory is non-null.
        if (menu.inventory == null) {
            menu.inventory = new BagBlock(menu.name);
        }

        // NPC attribute 1 selects which service screen to open; any unlisted value falls back to
        // the generic NPC screen.
        switch (menu.actor.getAttribute((byte) 1)) {
        case 0:
            Screen.pushNew("tPlayer");
            break;
        case 2:
            Screen.pushNew("tItem");
            break;
        case 3:
            Screen.pushNew("tSkill");
            break;
        case 4:
            Screen.pushNew("tFetch");
            break;
        case 5:
            Screen.pushNew("tChecker");
            break;
        case 6:
            Screen.pushNew("tSmith");
            break;
        case 8:
            Screen.pushNew("tRelive");
            break;
        case 9:
            Screen.pushNew("tFaction");
            break;
        case 11:
            Screen.pushNew("tmarriage");
            break;
        default:
            // The generic screen is pushed and removed again at once when there are no options, so
            // an NPC with nothing to offer shows no menu.
            Screen.pushNew("tNpc");
            if (this.options == null || this.options.length == 0) {
                Screen.removeByName("tNpc");
            }
        }

    }

    /**
     * Draws the active trade mode: -1 is the option list, 0 buy, 1 sell, 2 buy back; nothing is
     * drawn until the list exists.
     */
    public final void paint5(Graphics graphics) {
        short panelY = 160;
        int panelX = 120;
        if (this.list != null) {
            switch (this.mode) {
            case -1:
                this.list.paint(graphics);
                // Slots are drawn over the list with its origin and scroll offset so they scroll
                // together.
                this.drawSlots(graphics, this.list.originX, this.list.originY, this.list.scrollOffset, this.list.maxVisibleRows);
                break;
            case 0:
                if (!TradeScreen.menu.inventory.contents.isEmpty()) {
                    TradeScreen.menu.drawTitle(graphics, "\u4e70");
                    if (TradeScreen.menu.currentItem() != null) {
                        // The price badge depends on the currency: type 5 props print contribution
                        // as text, type 4 props and type 2 equipment use icon 20, and everything
                        // else uses icon 23 with the plain price.
                        if (TradeScreen.menu.currentItem().getItem() instanceof Prop && ((Prop) TradeScreen.menu.currentItem().getItem()).currencyType == 5) {
                            graphics.setColor(5251593);
                            graphics.drawString(new StringBuffer().append("\u4e2a\u4eba\u5e2e\u8d21:").append(((Prop) TradeScreen.menu.currentItem().getItem()).cost).toString(), 90, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, 20);
                        } else if (TradeScreen.menu.currentItem().getItem() instanceof Prop && ((Prop) TradeScreen.menu.currentItem().getItem()).currencyType == 4) {
                            MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.icons[20], ((Prop) TradeScreen.menu.currentItem().getItem()).cost, 0);
                        } else if (TradeScreen.menu.currentItem().getItem() instanceof Equipment && ((Equipment) TradeScreen.menu.currentItem().getItem()).currencyType == 2) {
                            MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.icons[20], ((Equipment) TradeScreen.menu.currentItem().getItem()).price, 0);
                        } else {
                            MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.icons[23], TradeScreen.menu.currentItem().getItem().price, 0);
                        }

                        // When the menu's stateFlag is set, the detail panel moves left by
                        // detailPanel so it stays on screen.
                        this.canvas.setPanelPosition(TradeScreen.menu.stateFlag != 0 ? 120 - this.canvas.detailPanel : panelX, 160, 99);
                        this.canvas.paintPanel(graphics);
                    }

                    // Own money is shown unless the item is paid with guild contribution
                    if (TradeScreen.menu.currentItem() == null || TradeScreen.menu.currentItem().getItem() instanceof Prop && ((Prop) TradeScreen.menu.currentItem().getItem()).currencyType != 5 || !(TradeScreen.menu.currentItem().getItem() instanceof Prop)) {
                        MainCanvas.drawBadge(graphics, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.icons[23], this.canvas.activeMenu.inventory.contents.money, 0);
                    }
                }
                break;
            case 1:
                // Sell mode draws only while the selected option is the sell entry, so another
                // option in mode 1 leaves the bar empty.
                if (this.options[this.list.selectedIndex].equals(tradeOptions[1])) {
                    this.canvas.activeMenu.drawTitle(graphics, "\u5356");
                    MainCanvas.drawBadge(graphics, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.icons[23], this.canvas.activeMenu.inventory.contents.money, 0);
                    if (this.canvas.activeMenu.currentItem() != null) {
                        // Sell price is a quarter of the item price, using integer division; for
                        // example, a price of 10 shows 2.
                        MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.icons[23], this.canvas.activeMenu.currentItem().getItem().price / 4, 0);
                        this.canvas.setPanelPosition(this.canvas.activeMenu.stateFlag != 0 ? 120 - this.canvas.detailPanel : panelX, panelY, 99);
                        this.canvas.paintPanel(graphics);
                    }
                }
                break;
            case 2:
                TradeScreen.menu.drawTitle(graphics, "\u8d2d\u56de");
                if (TradeScreen.menu.currentItem() != null) {
                    // Buy back shows the full price, unlike selling.
                    MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.icons[23], TradeScreen.menu.currentItem().getItem().price, 0);
                    this.canvas.setPanelPosition(this.canvas.activeMenu.stateFlag != 0 ? 120 - this.canvas.detailPanel : panelX, panelY, 99);
                    this.canvas.paintPanel(graphics);
                }

                MainCanvas.drawBadge(graphics, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.icons[23], this.canvas.activeMenu.inventory.contents.money, 0);
                break;
            default:
                break;
            }
        }

    }
}
