package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TradeScreen implements LifecycleHooks, GameScreen
{
    public static ItemMenu itemMenu;
    public static AccountForm accountForm;
    public static PanelState panelState;
    private static int[][] itemMatrix;
    private static ItemSlot2[] items;
    private static Horse[] extraCards;
    private static final String[] tradeActions = { "\u4e70\u6280\u80fd\u4e66", "\u51fa\u552e\u7269\u54c1",
            "\u5347\u7ea7\u6280\u80fd", "\u8d2d\u56de" };
    private static final String[] equipActions = { "\u9b42\u9b44\u6362\u88c5" };
    private static final String[] sellTabs = { "\u5bc4\u552e\u5546\u54c1", "\u5bc4\u552e\u5217\u8868",
            "\u6211\u7684\u5bc4\u552e" };
    private static final String[] recoverOptions = { "\u6062\u590d", "\u8bbe\u7f6e\u56de\u57ce\u70b9" };
    private String[] labels;
    private int count;
    private ScrollList dialog;
    private int itemSlot;
    private int cost;
    private String inputText;
    private int countValue;
    private int fee;
    private int selectedCount;
    private ScrollList activeMenu;
    private int tabIndex;
    private ScrollList actionMenu;
    private boolean busy;
    private Hashtable cache;
    private String message;
    private ScrollList confirmDialog;
    private int[] slotCounts;
    private ItemBag craftList;
    private PixelImage background;
    private Hashtable cache2;
    private RichText effect;
    private int cursorIndex;
    private int listTop;
    private int mode;
    private String actionTitle;
    private int auctionPrice;
    private int auctionCount;
    private long auctionStart;
    private long auctionEnd;
    private int helpPageCount;
    private int bagCount;
    private int goldCost;
    private PixelImage banner;
    private ItemSlot2[] boughtItems;
    private ItemBag itemPool;
    private ItemBag incomingPool;
    private int buyPrice;
    private boolean busy2;
    private boolean ready;
    private DepotMenu detailView;
    public ScrollList menu;
    private int cursor3;
    private int extraCardCount;
    private ScrollList infoPanel;
    private boolean visible;
    private String[] menuItems2;
    private String[] subMenuItems;
    private MainCanvas context2 = MainMIDlet.canvas;
    private ItemSlot2[] slots = null;
    private int[][] priceTable = null;
    private Horse pendingPet = null;
    private int selected = -1;
    private final String[] colorNames = { "\u5168\u90e8", "\u767d\u8272", "\u7eff\u8272", "\u9ec4\u8272", "\u6a59\u8272",
            "\u7d2b\u8272" };
    private boolean loaded = false;
    private int chosenPart = 0;
    private String craftTarget = null;
    private int slotCount = 3;
    private int[] offsets = { -240 };
    private Horse ownPet = null;
    private Horse otherPet = null;
    private ActorSprite cardInfo = null;
    private final int[][] borderPatch = UiTables.borderPatch;
    private final String[] ringNames = {
        "\u7EA2\u5B9D\u77F3\u6212\u6307", "\u9EC4\u91D1\u6212\u6307", "\u767D\u91D1\u6212\u6307", "\u94BB\u77F3\u6212\u6307"
    };

    @Override
    public final void readPacket(Packet2 packet2)
    {
        try
        {
        Packet packet = (Packet) packet2;
        byte byte1 = packet.group;
        byte byte2 = packet.subtype;
        DataInputStream dataInputStream = packet.payload.input;

        switch (byte1)
        {
        default:
            break;

        case 4: // '\004'
            switch (byte2)
            {
            case 5: // '\005'
                items[cursorIndex] = new ItemSlot2(new Equipment(dataInputStream), items[cursorIndex].amount, false, dataInputStream.readInt());
                break;
            }
            break;

        case 5: // '\005'
            switch (byte2)
            {
            case 4: // '\004'
                items[cursorIndex] = new ItemSlot2(new Prop(dataInputStream), items[cursorIndex].amount, false, dataInputStream.readInt());
                break;
            }
            break;

        case 6: // '\006'
            switch (byte2)
            {
            case 5: // '\005'
                items[cursorIndex] = new ItemSlot2(new Skill(dataInputStream), items[cursorIndex].amount, false, 0);
                break;
            }
            break;

        case 8: // '\b'
            switch (byte2)
            {
            case 3: // '\003'
                int i = dataInputStream.readInt();
                if (i == 0)
                {
                    context2.showError("\u60A8\u7684\u6280\u80FD\u226eCf60c27\u65E0\u6CD5\u8FDB\u884C\u5347\u7EA7\u226fC\u6216\u6280\u80FD\u6CA1\u6709\u8FBE\u5230\u226eCf60c27\u5347\u7EA7\u8981\u6C42\u226fC");
                    itemMenu.skillList = null;
                    itemSlot = -1;
                } else
                {
                    for (int k = 0; k < i; k++)
                    {
                        itemMenu.skillList.addItem(new Skill(dataInputStream), 0, false, 0);
                    }

                }
                break;

            case 4: // '\004'
                int j = dataInputStream.readInt();
                context2.player.inventory.inventory.addMoney(-j);
                context2.player.inventory.replaceSkill((Skill)packet.args[0]);
                setStage(2);
                context2.showError("\u5347\u7EA7\u6210\u529F\uFF0C\u82B1\u8D39" + j);
                break;

            case 5: // '\005'
                int l = dataInputStream.readInt();
                Combatant combatant = context2.player.getCombatant();
                combatant.inventory.addMoney(-l);
                combatant.stats[2] = combatant.getStat(4);
                combatant.stats[3] = combatant.getStat(5);
                if (l != 0)
                {
                    context2.showNotice(1, 6, null, "\u6062\u590D\u82B1\u8D39" + l);
                } else
                {
                    context2.showNotice(1, 6, null, "\u514D\u8D39\u6062\u590D");
                }
                break;

            case 6: // '\006'
                context2.player.slotLabels = (String)packet.args[0];
                int ai[] = (int[])packet.args[1];
                context2.player.selected = ai[0];
                context2.player.smallFont = ai[1];
                context2.showError("\u590D\u6D3B\u548C\u56DE\u57CE\u70B9\u5DF2\u7ECF\u4FEE\u6539\u6210\u529F");
                break;

            case 2: // '\002'
                ItemBag itembag = new ItemBag();
                itembag.limitId = dataInputStream.readInt();
                itembag.load(dataInputStream);
                itemMenu.inventory.inventory = itembag;
                if (itemMenu.inventory.inventory.isEmpty())
                {
                    setIndex(-1);
                    context2.showError("NPC\u7B49\u7EA7\u4E0D\u8DB3,\u6CA1\u6709\u53EF\u51FA\u552E\u7269\u54C1");
                    Screen.removeByName("tFetch");
                    Screen.removeByName("tSkill");
                    Screen.removeByName("tItem");
                } else
                {
                    if (itemMenu.actor.getStatus((byte) 1) == 3)
                    {
                        itemMenu.openList(-4);
                    } else
                    {
                        itemMenu.openList(-5);
                    }
                    dialog = null;
                }
                break;
            }
            break;

        case 10: // '\n'
            switch (byte2)
            {
            case 9: // '\t'
                handleTradeAction(3);
                break;

            case 10: // '\n'
                context2.setScreenOrder(new int[] {
                    2, 30
                });
                ItemBag.subtractAll(context2.player.getCombatant().inventory, itemPool);
                ItemBag.addAll(context2.player.getCombatant().inventory, incomingPool);
                if (ownPet != null)
                {
                    DepotMenu.removeItem(context2.player, ownPet.id);
                    DepotMenu.compactArray(context2.player.getCombatant().horses);
                }
                if (otherPet != null)
                {
                    otherPet.speedBase = 0;
                    otherPet.stamina = 0;
                    DepotMenu.addToFirstEmptySlot(context2.player, otherPet);
                }
                Screen.removeByName("tPlayer");
                context2.showError("\u4EA4\u6613\u6210\u529F");
                break;

            case -11: 
                setTradeState(0);
                break;

            case 11: // '\013'
                setTradeState(0);
                break;

            case 8: // '\b'
                if (busy2)
                {
                    setTradeState(2);
                } else
                {
                    setTradeState(1);
                }
                buyPrice = 0;
                break;

            case -8: 
                incomingPool = new ItemBag(dataInputStream);
                int l1 = dataInputStream.readInt();
                if (l1 != -1)
                {
                    otherPet = new Horse(l1, dataInputStream);
                } else
                {
                    otherPet = null;
                }
                boughtItems = new ItemSlot2[slotCount - 1];
                int i2 = 0;
                int k3 = 0;
                for (int i4 = incomingPool.equipments.size(); k3 < i4; k3++)
                {
                    boughtItems[i2] = (ItemSlot2)incomingPool.equipments.elementAt(k3);
                    i2++;
                }

                int l3 = 0;
                for (int j4 = incomingPool.props.size(); l3 < j4; l3++)
                {
                    boughtItems[i2] = (ItemSlot2)incomingPool.props.elementAt(l3);
                    i2++;
                }

                int i5 = 0;
                for (int j5 = incomingPool.skills.size(); i5 < j5; i5++)
                {
                    boughtItems[i2] = (ItemSlot2)incomingPool.skills.elementAt(i5);
                    i2++;
                }

                if (ready)
                {
                    setTradeState(2);
                }
                busy2 = true;
                break;

            case 1: // '\001'
                ItemSlot2 itemslot2 = (ItemSlot2)packet.args[0];
                if (itemslot2.getItem() instanceof Skill)
                {
                    if (((Skill)itemslot2.getItem()).type == 2)
                    {
                        context2.player.inventory.inventory.addMoney(-((Skill)itemslot2.getItem()).cooldown * itemslot2.amount);
                    } else
                    {
                        context2.player.inventory.inventory.addMoney(-itemslot2.getItem().rarity * itemslot2.amount);
                    }
                    context2.player.inventory.inventory.addItem(itemslot2.getItem(), itemslot2.amount, itemslot2.stacked, 0);
                    TaskWidget learnPrompt = new TaskWidget("\u4F60\u662F\u5426\u76F4\u63A5\u5B66\u4E60\u8FD9\u4E2A\u6280\u80FD");
                    learnPrompt.setAction(4, "sendPt(true,6,3," + itemslot2.getItem().id + ")");
                    learnPrompt.setCancelAction(25, "!back");
                    learnPrompt.setProperty("listener", DepotMenu.getInstance());
                    MainCanvas.showDialog(learnPrompt);
                } else
                {
                    int k2 = dataInputStream.readInt();
                    int j3 = dataInputStream.readInt();
                    int j1 = dataInputStream.readInt();
                    if (k2 == 2)
                    {
                        new StringBuffer().append("type = ").append(k2).toString();
                        new StringBuffer().append("price = ").append(j3).toString();
                        context2.player.inventory.inventory.addItem(itemslot2.getItem(), itemslot2.amount, itemslot2.stacked, j1);
                        ItemSlot2 itemslot2_1 = context2.player.getCombatant().inventory.findByName("\u91D1\u6761", 1, 0);
                        if (itemslot2_1 != null)
                        {
                            if (itemslot2_1.amount < j3)
                            {
                                context2.player.getCombatant().inventory.addItem(itemslot2_1.getItem(), -itemslot2_1.amount, itemslot2_1.stacked, itemslot2_1.slot);
                            } else
                            {
                                context2.player.getCombatant().inventory.addItem(itemslot2_1.getItem(), -j3, itemslot2_1.stacked, itemslot2_1.slot);
                            }
                        }
                    } else
                    if (k2 == 1)
                    {
                        context2.player.inventory.inventory.addItem(itemslot2.getItem(), itemslot2.amount, itemslot2.stacked, j1);
                    } else
                    {
                        context2.player.inventory.inventory.addMoney(-itemslot2.getItem().rarity * itemslot2.amount);
                        context2.player.inventory.inventory.addItem(itemslot2.getItem(), itemslot2.amount, itemslot2.stacked, j1);
                    }
                }
                if (itemMenu.listMode == -7)
                {
                    ((BagBlock)itemMenu.inventory).bag.addItem(itemslot2.getItem(), -itemslot2.amount, itemslot2.stacked, itemslot2.slot);
                    itemMenu.openList(-7);
                }
                context2.resetInput();
                context2.setPanelLabel("\u6570\u91CF:");
                if (menuItems2 != null && menuItems2[menu.selectedIndex].equals("\u8D2D\u56DE") && itemMenu.currentItem() != null)
                {
                    int l = itemMenu.currentItem().amount;
                    context2.inputValue = l <= 99 ? l : 99;
                    context2.inputMaxValue = l;
                } else
                {
                    context2.inputValue = 1;
                }
                if (itemslot2.getItem() instanceof Prop && ((Prop)itemslot2.getItem()).subType == 3)
                {
                    context2.showError("\u8D2D\u4E70\u6210\u529F\uFF0C\u8BF7\u5728\u9A91\u5BA0\u680F\u5185\u67E5\u770B\u6B64\u9A91\u5BA0");
                } else
                {
                    context2.showError("\u8D2D\u4E70\u6210\u529F\uFF0C\u8BF7\u5728\u9053\u5177\u680F\u5185\u67E5\u770B\u6B64\u7269\u54C1");
                }
                break;

            case 2: // '\002'
                Sprite sprite = (Sprite)packet.args[0];
                int i1 = ((Integer)packet.args[1]).intValue();
                int i3 = dataInputStream.readInt();
                context2.player.inventory.inventory.addItem(sprite, -i1, ((Integer)packet.args[2]).intValue() == 1, 0);
                context2.player.inventory.inventory.addMoney(i3 * i1);
                if (((BagBlock)itemMenu.inventory).bag == null)
                {
                    ((BagBlock)itemMenu.inventory).bag = new ItemBag();
                }
                ((BagBlock)itemMenu.inventory).bag.addItem(sprite, i1, ((Integer)packet.args[2]).intValue() == 1, 0);
                context2.resetInput();
                context2.setPanelLabel("\u6570\u91CF:");
                if (context2.player.currentItem() != null)
                {
                    int i4 = context2.player.currentItem().amount;
                    context2.inputValue = i4 <= 99 ? i4 : 99;
                    context2.inputMaxValue = i4;
                }
                ItemMenu.listDirty = false;
                context2.player.openList(-1);
                context2.showError("\u5356\u51FA\u6210\u529F");
                break;
            }
            break;

        case 15: // '\017'
            switch (byte2)
            {
            case 3: // '\003'
                Equipment equipment = new Equipment(dataInputStream);
                int j2 = dataInputStream.readInt();
                context2.player.getCombatant().inventory.addItem(equipment, 1, j2 == 1, 0);
                context2.dismissInput();
                context2.showError("\u4EA4\u6613\u6210\u529F");
                context2.player.getCombatant().money -= cost;
                break;
            }
            break;

        case 16: // '\020'
            switch (byte2)
            {
            case 1: // '\001'
                for (int k = 0; k < slots.length; k++)
                {
                    if (slots[k] != null)
                    {
                        context2.player.getCombatant().inventory.addItem(slots[k].getItem(), -priceTable[k][0], slots[k].stacked, slots[k].slot);
                    }
                }

                if (pendingPet != null)
                {
                    DepotMenu.removeItem(context2.player, pendingPet.id);
                    DepotMenu.compactArray(context2.player.getCombatant().horses);
                    pendingPet = null;
                    detailView.cardView = null;
                }
                int k1 = dataInputStream.readInt();
                setMode(-1);
                context2.showError("\u5BC4\u552E\u624B\u7EED\u8D39\uFF1A" + k1);
                context2.player.getCombatant().inventory.addMoney(-k1);
                break;

            case 2: // '\002'
            case 4: // '\004'
                items = null;
                extraCards = null;
                itemMatrix = null;
                int l2 = dataInputStream.readInt();
                if (l2 == 0)
                {
                    if (menuItems2[tabIndex].equals(sellTabs[1]))
                    {
                        context2.showError("\u65E0\u8BE5\u7C7B\u7269\u54C1\u5BC4\u552E");
                    } else
                    if (menuItems2[tabIndex].equals(sellTabs[2]))
                    {
                        context2.showError("\u60a8\u6ca1\u6709\u5bc4\u552e\u4efb\u4f55\u7269\u54c1\uff0c\u5982\u679c\u60a8\u6709\u60f3\u51fa\u552e\u7684\u7269\u54c1\uff0c\u8bf7\u5728\u226eC1fccd7\u5bc4\u552e\u5546\u54c1\u226fC\u4e2d\u8fdb\u884c\u7269\u54c1\u5bc4\u552e");
                    }
                    setMode(-1);
                } else
                {
                    Vector vector = new Vector();
                    Vector vector2 = new Vector();
                    itemMatrix = new int[l2][3];
                    int ai[][] = new int[l2][3];
                    int ai1[][] = new int[l2][3];
                    int k4 = 0;
                    int l4 = 0;
                    for (int i5 = 0; i5 < l2; i5++)
                    {
                        int j1 = dataInputStream.readInt();
                        int k5 = dataInputStream.readInt();
                        int l5 = dataInputStream.readInt();
                        Sprite sprite1 = null;
                        Horse horse = null;
                        switch (k5)
                        {
                        case 0: // '\0'
                            ItemSlot2 itemslot2_2 = context2.player.getCombatant().inventory.findSlot(l5, 0, 0);
                            if (itemslot2_2 != null)
                            {
                                dataInputStream.readUTF();
                                sprite1 = itemslot2_2.getItem();
                            } else
                            {
                                sprite1 = new Equipment(l5, dataInputStream.readUTF());
                            }
                            break;

                        case 1: // '\001'
                            ItemSlot2 itemslot2_3 = context2.player.getCombatant().inventory.findSlot(l5, 1, 0);
                            if (itemslot2_3 != null)
                            {
                                dataInputStream.readUTF();
                                sprite1 = itemslot2_3.getItem();
                            } else
                            {
                                sprite1 = new Prop(l5, dataInputStream.readUTF());
                            }
                            break;

                        case 2: // '\002'
                            ItemSlot2 itemslot2_4 = context2.player.getCombatant().inventory.findSlot(l5, 2, 0);
                            if (itemslot2_4 != null)
                            {
                                dataInputStream.readUTF();
                                sprite1 = itemslot2_4.getItem();
                            } else
                            {
                                sprite1 = new Skill(l5, dataInputStream.readUTF());
                            }
                            break;

                        case 8: // '\b'
                            horse = new Horse(l5, dataInputStream.readUTF());
                            break;
                        }
                        if (k5 == 8)
                        {
                            vector2.addElement(horse);
                            dataInputStream.readInt();
                            int l6 = dataInputStream.readInt();
                            ai1[k4] = (new int[] {
                                j1, k5, l6
                            });
                            k4++;
                        } else
                        {
                            vector.addElement(new ItemSlot2(sprite1, dataInputStream.readInt(), false, 0));
                            ai[l4] = (new int[] {
                                j1, k5, dataInputStream.readInt()
                            });
                            l4++;
                        }
                    }

                    System.arraycopy(ai, 0, itemMatrix, 0, l4);
                    System.arraycopy(ai1, 0, itemMatrix, l4, k4);
                    if (vector2.size() >= 0)
                    {
                        extraCards = new Horse[vector2.size()];
                        for (int j6 = 0; j6 < extraCards.length; j6++)
                        {
                            extraCards[j6] = (Horse)vector2.elementAt(j6);
                        }

                        extraCardCount = extraCards.length;
                    } else
                    {
                        extraCardCount = 0;
                    }
                    if (vector.size() >= 0)
                    {
                        items = new ItemSlot2[vector.size()];
                        for (int k6 = 0; k6 < items.length; k6++)
                        {
                            items[k6] = (ItemSlot2)vector.elementAt(k6);
                        }

                        cursor3 = items.length;
                    } else
                    {
                        cursor3 = 0;
                    }
                }
                break;

            case 5: // '\005'
                context2.showError("\u6210\u529F\u53D6\u6d88\u5bc4\u552E");
                if (mode != 8)
                {
                    Sprite sprite2 = items[cursorIndex].getItem();
                    if (sprite2 instanceof Equipment)
                    {
                        sprite2 = new Equipment(dataInputStream);
                    } else
                    if (sprite2 instanceof Prop)
                    {
                        sprite2 = new Prop(dataInputStream);
                    } else
                    if (sprite2 instanceof Skill)
                    {
                        sprite2 = new Skill(dataInputStream);
                    }
                    context2.player.getCombatant().inventory.addItem(sprite2, items[cursorIndex].amount, false, items[cursorIndex].slot);
                    actionMenu = null;
                    sendRefresh();
                } else
                {
                    Horse horse1 = new Horse(dataInputStream);
                    DepotMenu.addToFirstEmptySlot(context2.player, horse1);
                    actionMenu = null;
                    sendRefresh();
                }
                break;

            case 3: // '\003'
                context2.showError("\u8D2D\u4E70\u7269\u54C1\u6210\u529F");
                if (mode != 8)
                {
                    Sprite sprite3 = items[cursorIndex].getItem();
                    if (sprite3 instanceof Equipment)
                    {
                        sprite3 = new Equipment(dataInputStream);
                    } else
                    if (sprite3 instanceof Prop)
                    {
                        sprite3 = new Prop(dataInputStream);
                    } else
                    if (sprite3 instanceof Skill)
                    {
                        sprite3 = new Skill(dataInputStream);
                    }
                    context2.player.getCombatant().inventory.addItem(sprite3, context2.inputValue, false, items[cursorIndex].slot);
                    context2.player.getCombatant().inventory.addMoney(-itemMatrix[cursorIndex][2] * context2.inputValue);
                } else
                {
                    Horse horse2 = new Horse(dataInputStream);
                    DepotMenu.addToFirstEmptySlot(context2.player, horse2);
                    context2.player.getCombatant().inventory.addMoney(-itemMatrix[cursorIndex][2]);
                }
                cursorIndex = 0;
                listTop = 0;
                sendQuery();
                context2.dismissInput();
                break;

            case 6: // '\006'
                actionTitle = dataInputStream.readUTF();
                auctionPrice = dataInputStream.readInt();
                auctionCount = dataInputStream.readInt();
                auctionStart = dataInputStream.readLong();
                auctionEnd = dataInputStream.readLong();
                message = dataInputStream.readUTF();
                busy = true;
                break;
            }
            break;

        case 17: // '\021'
            switch (byte2)
            {
            case 11: // '\013'
                context2.player.getCombatant().inventory.addItem(slots[0].getItem(), -slotCounts[0], slots[0].stacked, slots[0].slot);
                if (slots[2] != null && slots[2].getItem().name.equals(GameConstants.specialItemNames[1]))
                {
                    context2.player.getCombatant().inventory.addItem(slots[2].getItem(), -1, slots[2].stacked, slots[2].slot);
                }
                Equipment equipment1 = new Equipment(dataInputStream);
                context2.player.getCombatant().inventory.addItem(equipment1, 1, dataInputStream.readInt() == 1, 0);
                setTarget(-1);
                background = null;
                context2.showError("\u5347\u7EA7\u6210\u529F\n\u60A8\u5F97\u5230" + equipment1.name);
                context2.player.inventory.inventory.addMoney(-dataInputStream.readInt());
                break;

            case 21: // '\025'
                ItemSlot2 itemslot2_5 = context2.player.currentItem();
                context2.player.getCombatant().inventory.addItem(itemslot2_5.getItem(), -1, itemslot2_5.stacked, itemslot2_5.slot);
                context2.player.inventory.inventory.addMoney(-dataInputStream.readInt());
                Equipment equipment2 = new Equipment(dataInputStream);
                context2.player.getCombatant().inventory.addItem(equipment2, 1, itemslot2_5.stacked, 0);
                setTarget(-1);
                context2.showError("\u5206\u89E3\u88C5\u5907\u6210\u529F\n\u60A8\u5F97\u5230" + equipment2.name);
                break;

            case 22: // '\026'
                int i = dataInputStream.readInt();
                cache2 = new Hashtable();
                craftList = new ItemBag();
                for (int l3 = 0; l3 < i; l3++)
                {
                    Equipment equipment3 = new Equipment(dataInputStream);
                    String as1[][] = new String[dataInputStream.readInt()][2];
                    for (int i6 = 0; i6 < as1.length; i6++)
                    {
                        as1[i6][0] = dataInputStream.readUTF();
                        as1[i6][1] = Integer.toString(dataInputStream.readInt());
                    }

                    cache2.put(equipment3.name, as1);
                    for (int k2 = 0; k2 < as1.length; k2++)
                    {
                        if (k2 == 0)
                        {
                            equipment3.appendText("\u6240\u9700\u7269\u54C1:");
                        }
                        equipment3.appendText(as1[k2][0].concat(as1[k2][1]).concat(" \u4E2A,"));
                    }

                    craftList.addItem(equipment3, 1, false, 0);
                }

                itemMenu.inventory.inventory = craftList;
                itemMenu.openList(-3);
                visible = true;
                break;

            case 23: // '\027'
                craftTarget = ((Equipment)itemMenu.currentItem().getItem()).name;
                String as[][] = (String[][])cache2.get(craftTarget);
                for (int j3 = 0; j3 < as.length; j3++)
                {
                    ItemSlot2 itemslot2_6 = context2.player.getCombatant().inventory.findByName(as[j3][0], 1, itemMenu.currentItem().slot);
                    if (itemslot2_6 != null)
                    {
                        context2.player.getCombatant().inventory.addItem(itemslot2_6.getItem(), -Integer.parseInt(as[j3][1]), itemslot2_6.stacked, itemslot2_6.slot);
                    }
                }

                Equipment equipment4 = new Equipment(dataInputStream);
                context2.player.getCombatant().inventory.addItem(equipment4, 1, false, 0);
                setTarget(-1);
                context2.showError("\u953B\u9020\u6210\u529F\n\u60A8\u5F97\u5230" + equipment4.name);
                break;

            case 25: // '\031'
                ItemSlot2 itemslot2_7 = context2.player.currentItem();
                context2.player.getCombatant().inventory.addItem(itemslot2_7.getItem(), -1, itemslot2_7.stacked, itemslot2_7.slot);
                int k3 = dataInputStream.readInt();
                context2.player.inventory.inventory.addMoney(-k3);
                Prop prop = new Prop(dataInputStream);
                int l4 = dataInputStream.readInt();
                context2.player.getCombatant().inventory.addItem(prop, l4, false, 0);
                setTarget(-1);
                context2.showError("\u7cbe\u70bc\u6210\u529f\n\u60a8\u5f97\u5230" + prop.name + l4 + "\u4e2a" + "," + "\u5931\u53bb" + k3 + "\u91d1\u5e01");
                break;

            case 26: // '\032'
                Equipment equipment5 = new Equipment(dataInputStream);
                TaskWidget upgradePrompt = new TaskWidget(equipment5.getTitle() + "\n" + dataInputStream.readUTF());
                ItemSlot2 itemslot2_8 = context2.player.currentItem();
                upgradePrompt.setAction(1, Screen.buildSendPt(true, 17, 27, new Object[] { new Integer(itemslot2_8.getItem().id), new Integer(itemslot2_8.stacked ? 1 : 0), new Integer(itemslot2_8.slot) }));
                upgradePrompt.setCancelAction(24, "!back");
                upgradePrompt.setProperty("listener", this);
                MainCanvas.showDialog(upgradePrompt);
                break;

            case 27: // '\033'
                ItemSlot2 itemslot2_9 = context2.player.currentItem();
                context2.player.getCombatant().inventory.addItem(itemslot2_9.getItem(), -1, itemslot2_9.stacked, itemslot2_9.slot);
                Equipment equipment6 = new Equipment(dataInputStream);
                int i4 = dataInputStream.readInt();
                context2.player.getCombatant().inventory.addItem(equipment6, 1, i4 == 1, 0);
                int j4 = dataInputStream.readInt();
                for (int j5 = 0; j5 < j4; j5++)
                {
                    Sprite sprite1 = context2.player.getCombatant().inventory.findSlot(dataInputStream.readInt(), 1, 0).getItem();
                    context2.player.getCombatant().inventory.addItem(sprite1, -dataInputStream.readInt(), false, 0);
                }

                context2.showError("\u5347\u7EA7\u6210\u529F");
                break;
            }
            break;

        case 21: // '\025'
            switch (packet.subtype)
            {
            case 1: // '\001'
                accountForm = null;
                context2.player.getCombatant().inventory.money -= packet.payload.input.readInt();
                context2.player.getCombatant().factionName = packet.args[0].toString();
                Screen.removeByName("tFaction");
                context2.showError("\u521B\u5EFA\u5E2E\u6D3E\u6210\u529F!");
                menu = null;
                break;

            case 15: // '\017'
                int i2 = dataInputStream.readInt();
                if (i2 == 0)
                {
                    context2.showError("\u5728\u60a8\u8f93\u5165\u7684\u65f6\u95f4\u5185\u226eCfb8cff\u65e0\u9053\u5177\u8d2d\u4e70\u8bb0\u5f55\u226fC\uff0c\u8bf7\u60a8\u91cd\u65b0\u8f93\u5165");
                    break;
                }
                StringBuffer stringbuffer1 = new StringBuffer();
                for (int i1 = 0; i1 < i2; i1++)
                {
                    stringbuffer1.append("  \u540d\u5b57:").append(dataInputStream.readUTF()).append("  \u65f6\u95f4:")
                            .append(dataInputStream.readUTF()).append("  \u9053\u5177\u540d:").append(dataInputStream.readUTF())
                            .append("  \u6570\u91cf:").append(String.valueOf(dataInputStream.readInt())).append("\n");
                }

                effect = new RichText(stringbuffer1.toString(), MainMIDlet.font, 190, 200 - (MainMIDlet.fontHeight << 1));
                effect.setAnchor(3);
                effect.setOrigin(120, 170);
                effect.setDefaultColor(0xfff3d6);
                if (banner == null)
                {
                    banner = PixelImage.createFilled(240, 300, 0x66000000);
                }
                effect.lockScroll();
                bagCount = 1;
                helpPageCount = (200 - (MainMIDlet.fontHeight << 1)) / MainMIDlet.fontHeight;
                int j2 = effect.contentHeight / MainMIDlet.fontHeight;
                goldCost = j2 < helpPageCount ? 1 : j2 % helpPageCount != 0 ? (j2 / helpPageCount) + 1 : j2 / helpPageCount;
                context2.setScreenOrder(new int[] {
                    0, 24
                });
                break;

            case 16: // '\020'
                int k = dataInputStream.readInt();
                int k1 = dataInputStream.readInt();
                String s = dataInputStream.readUTF();
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append("\u5E2E\u6D3E\u7B49\u7EA7\uFF1A") .append(k).append("\n") .append("\u5E2E\u6D3E\u8D21\u732E: ") .append(k1).append("\n") .append("\u5E2E\u4E3B\uFF1A").append(s).append("\n");
                int l1 = dataInputStream.readInt();
                if (l1 == -1)
                {
                    stringbuffer.append("\u5F53\u524D\u4E3A\u6700\u9AD8\u7B49\u7EA7");
                } else
                {
                    stringbuffer.append("\u4E0B\u4E00\u7EA7\u9700\u8981:") .append("\u91D1\u94B1  ").append(dataInputStream .readInt()).append(",").append("\n") .append("\u5E2E\u8D21 ").append(dataInputStream .readInt()).append(",");
                    for (int l2 = 0; l2 < l1; l2++)
                    {
                        if (l2 == l1 - 1)
                        {
                            stringbuffer.append(dataInputStream .readUTF()).append(dataInputStream .readInt()).append("\u4E2A").append("\n");
                        } else
                        {
                            stringbuffer.append(dataInputStream .readUTF()).append(dataInputStream .readInt()).append("\u4E2A");
                        }
                    }

                }
                onStageAction(-1);
                context2.showError(stringbuffer.toString());
                break;
            }
            break;

        case 28: // '\034'
            switch (byte2)
            {
            case 9: // '\t'
                if (detailView == null)
                {
                    detailView = DepotMenu.getInstance();
                }
                extraCards[cursorIndex - cursor3] = new Horse(dataInputStream);
                cardInfo = DepotMenu.buildAvatar(extraCards[cursorIndex - cursor3]);
                cardInfo.state2 = extraCards[cursorIndex - cursor3].growthStats == 0 ? (byte)0 : (byte)1;
                detailView.cardView = extraCards[cursorIndex - cursor3].buildInfoPanel(136, 37, 91, 115);
                break;
            }
            break;
        }
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }
}
