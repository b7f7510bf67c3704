package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This is a trade screen driven by screenState: -1 is the top menu, 0 is consignment setup with
 * four item rows and one mount row, 1 is buying from the shop list, and 2 is buy-back.
 */
public final class TradeScreen implements LifecycleHooks, GameScreen {

    public static ItemMenu hero;

    public static TextInputField connection;

    public static AccountForm listWindow;

    private static int[][] grid;

    private static ItemSlot2[] items;

    private static Horse[] extraCards;

    private static final String[] labelsBuy = { "买", "卖", "购回" };

    private static final String[] itemActions = { "买技能书", "出售物品", "升级技能", "购回" };

    private static final String[] itemSwapLabels = { "魂魄换装" };

    private static final String[] recoverLabels = { "恢复", "设置回城点" };

    private static final String[] elementOptions = { "元素升级", "分解装备.宝", "装备锻造", "分解装备.材", "装备升级" };

    private static final String[][] helpActions = {
            { "创建帮派" },
            { "查询道具购买详情", "查看帮派信息" }
    };

    private static final String[] bondActions = { "喜结良缘", "缘尽今生", "缘分详解" };

    private int pageIndex;

    private ScrollList dialogMenu;

    private int cols;

    private int sortOrder;

    private int mode;

    private int bagCount;

    private int cost;

    private int cursor3;

    private ScrollList confirmDialog;

    private int screenState;

    private ScrollList actionMenu;

    private boolean busy;

    private int cursor2;

    private Hashtable cache;

    private ScrollList detailPanel;

    private ScrollList popupMenu;

    private ScrollList choicePanel;

    private int[] slotCounts;

    private SpinnerChoice categoryList;

    private int cursorIndex;

    private int countValue;

    private RichText listView;

    private int selectedCount;

    private int drawState;

    private ScrollList ringMenu;

    private ScrollList confirmMenu;

    private ItemBag petPool;

    private boolean busy2;

    private DepotMenu detailView;

    public ScrollList menu;

    private int cursor;

    private int count;

    private ScrollList activeMenu;

    private boolean visible;

    private String[] itemLabels;

    private String[] menuItems2;

    private MainCanvas context2 = MainMIDlet.gameEngine;

    private String[] buttonLabels = { "替换", "取消" };

    private final String[] classNames = { "狂战士", "武士", "神射手", "道士" };

    private ItemSlot2[] slots = null;

    private String[] menuItems = { "物品属性", "详细信息", "购买", "取消寄售", "比较" };

    private String[] categories = { "物品", "技能", "装备" };

    private int[][] priceTable = null;

    private Horse pendingPet = null;

    private final String[] colorNames = { "全部", "白色", "绿色", "黄色", "橙色", "紫色" };

    private boolean loaded = false;

    private int chosenPart = 0;

    private ActorSprite cardInfo = null;

    /**
     * Returns false only when key 16384 is pressed in the top menu. Every other path returns true.
     * Writes to the connection may throw IOException.
     */
    public final boolean handleKeyPress(int singlekey)
        throws IOException
    {
        switch(screenState) {
        case -1:
            menu.handleKey(singlekey);
            switch(singlekey) {
            case 256:
            case 8192:
            case 8388608:
                setMode(menu.selectedIndex);
                break;

            case 16384:
                return false;
            }
            break;

        // Overlays are checked in a fixed order: category dialog, replace menu, quantity input,
        // mount picker, touch, then row keys. Only the first active one gets the key.
        case 0:
            if(confirmDialog != null) {
                switch(singlekey) {
                case 256:
                case 8192:
                    switch(confirmDialog.selectedIndex) {
                    case 0:
                        context2.inventory.setFilter(-13);
                        break;

                    case 1:
                        context2.inventory.setFilter(-4);
                        break;

                    case 2:
                        context2.inventory.setFilter(-14);
                        break;
                    }
                    visible = true;
					if(context2.inventory.getSelectedItem() != null)
					{
						context2.resetInput();
						context2.setPanelLabel("\u6570\u91CF:");
						// The quantity field starts at the stack size capped at 99. The stack size
						// stays the upper bound, so a stack of 250 opens at 99 with a maximum of
						// 250.
						int amount = context2.inventory.getSelectedItem().count;
						context2.inputValue = amount > 99 ? 99 : amount;
						context2.inputMaxValue = amount;
					}
					confirmDialog = null;
					break;
				case 16384:
					confirmDialog = null;
					MainMIDlet.gameEngine.showScreens(new int[] { 1, 24, 34 });
					break;
				default:
					confirmDialog.handleKey(singlekey);
					break;
                }
            } else
            if(activeMenu != null) {
                activeMenu.handleKey(singlekey);
                switch(singlekey) {
                case 8192:
                    switch(activeMenu.selectedIndex) {
                    case 0:
                        // Row 4 is the mount row. Replacing it reopens the depot mount picker
                        // instead of the inventory quantity input.
                        if(cursor2 == 4) {
							detailView = DepotMenu.getInstance();
							detailView.setStage(2);
							detailView.busy3 = true;
							pendingPet = null;
							activeMenu = null;
						} else
						{
							visible = true;
							context2.resetInput();
							context2.setPanelLabel("\u6570\u91CF:");
							activeMenu = null;
						}
						MainMIDlet.gameEngine.showScreens(new int[]{1, 24});
						break;
                    case 1:
                        if(cursor2 == 4) {
							pendingPet = null;
							activeMenu = null;
						} else
						{
							// Removing an item drops both its cache entry and its slot, so the
							// count sent with the listing stays correct.
							cache.remove(new Integer(slots[cursor2].getSprite().id));
							slots[cursor2] = null;
						}
						MainMIDlet.gameEngine.showScreens(new int[] {1, 24, 34});
						activeMenu = null;
                        break;
                    }
                    break;
                case 16384:
					MainMIDlet.gameEngine.showScreens(new int[] {1, 24, 34});
					activeMenu = null;
					break;
                }
            } else
            if(visible) {
                switch(singlekey) {
                case 8192:
					ItemSlot2 selected = context2.inventory.getSelectedItem();
					if(selected != null)
						if(context2.inputValue == 0)
						{
							context2.showError("\u8BF7\u5148\u8F93\u5165\u5BC4\u552E\u7269\u54C1\u7684\u6570\u91CF\uFF01");
						} else
						if(context2.inputValue > selected.count)
						{
							context2.showError("\u60A8\u5305\u88F9\u4E2D\u7684\u7269\u54C1\u6570\u91CF\u4E0D\u591F!");
						} else
						if(isNotSellable(context2.inventory.getSelectedItem()))
						{
							context2.showError("\u60A8\u9009\u4E2D\u7684\u7269\u54C1\u4E0D\u80FD\u5BC4\u552E");
						} else
						{
							// A slot holds only one item. The old item is cleared and its id
							// removed from the cache before the duplicate check, so re-adding the
							// same item to the same slot succeeds.
							ItemSlot2 previous = slots[cursor2];
							if(previous != null)
							{
								slots[cursor2] = null;
								cache.remove(new Integer(previous.getSprite().id));
							}
							// The cache is keyed by sprite id, so one item cannot sit in two slots
							// at once.
							if(cache.containsKey(new Integer(selected.getSprite().id)))
							{
								context2.showError("\u60A8\u5DF2\u7ECF\u6DFB\u52A0\u4E86\u8BE5\u7269\u54C1");
							} else
							{
								cache.put(new Integer(selected.getSprite().id), new Integer(0));
								// Column 0 of a price row is the quantity; column 1 is the unit
								// price.
								priceTable[cursor2][0] = context2.inputValue;
								slots[cursor2] = context2.inventory.getSelectedItem();
								visible = false;
								context2.resetInput();
								context2.setPanelLabel("\u5355\u4EF7");
								MainMIDlet.gameEngine.showScreens(new int[] {1, 24, 34});
							}
						}
                    break;


                case 16384:
					visible = false;
					context2.resetInput();
					context2.setPanelLabel("");
					MainMIDlet.gameEngine.showScreens(new int[] {1, 24, 34});
					break;

                default:
					context2.handleInputKey(singlekey);
					context2.inventory.handleKey(singlekey);
					switch(singlekey)
					{
					default:
						break;

					// After the inventory cursor moves, the quantity default and its maximum are
					// reset to the newly selected stack.
					case 2:
					case 4:
					case 32:
					case 64:
						if(context2.inventory.getSelectedItem() != null) {
							int amount = context2.inventory.getSelectedItem().count;
							context2.inputValue = amount > 99 ? 99 : amount;
							context2.inputMaxValue = amount;
						}
						break;
					}
                }
            } else
            if(detailView != null && detailView.busy3) {
                switch(singlekey) {
                case 8192:
                case 256:
                case 8388608:
                    pendingPet = detailView.getCurrentPet();
                    if(pendingPet != null) {
                        // The built string is discarded; this line has no effect on state.
                        new StringBuffer().append("----horse_checker.isBand = ").append(pendingPet.bound).toString();
                        // Bound mounts are rejected here, so pendingPet may hold a bound mount
                        // without being shown as chosen.
                        if(pendingPet.bound) {
                            context2.showError("该骑宠已绑定，不能邮寄");
                        } else {
                            cardInfo = DepotMenu.buildAvatar(pendingPet);
                            detailView.bufferPanelA = pendingPet.buildInfoPanel(136, 37, 91, 115);
                            detailView.busy3 = false;
                            MainMIDlet.gameEngine.showScreens(new int[] { 1, 24, 34 });
                        }
                    }
                    break;

                case 16384:
                    detailView.busy3 = false;
                    detailView.bufferPanelA = null;
                    MainMIDlet.gameEngine.showScreens(new int[] { 1, 24, 34 });
                    break;

                default:
                    detailView.switchPetSlot(singlekey);
                    break;
                }
            } else
            if(singlekey == 0) {
                // touch on the slot rows; touching the selected row again acts as a key press
                if(TouchInput.touchY >= 177 && TouchInput.touchY <= 297) {
                    // Rows start at y 177 and are one font height tall. Only rows 0 to 4 map to
                    // slots, so touches below row 4 inside the 177 to 297 band are ignored.
                    int row = (TouchInput.touchY - 177) / MainMIDlet.fontHeight;
                    if(row >= 0 && row < 5)
                        if(cursor2 == row) {
                            MainMIDlet.gameEngine.sendKey(8);
                            MainMIDlet.gameEngine.releaseKey(8);
                        } else {
                            cursor2 = row;
                        }
                }
            } else {
                switch(singlekey) {
                case 2:
                    // The cursor wraps between rows 0 and 4 in both directions.
                    cursor2--;
                    if(cursor2 < 0)
                        cursor2 = 4;
                    break;

                case 64:
                    cursor2++;
                    if(cursor2 > 4)
                        cursor2 = 0;
                    break;

                case 256:
                    if(cursor2 == 4) {
                        if(pendingPet == null) {
                            detailView = DepotMenu.getInstance();
                            detailView.setStage(2);
                            detailView.busy3 = true;
                            pendingPet = null;
                            detailView.bufferPanelA = null;
                        } else {
                            activeMenu = new ScrollList(buttonLabels);
                        }
                    } else if(slots[cursor2] == null)
                        confirmDialog = new ScrollList(categories);
                    else
                        activeMenu = new ScrollList(buttonLabels);
                    break;

                case 8192:
                    if(isAllSlotsEmpty())
                        context2.showError("您没有寄售任何物品!");
                    else if(hasNoPrice())
                        context2.showError("寄售物品的单价不能为0!");
                    else {
                        PacketBuffer buff = new PacketBuffer();
                        buff.output.writeUTF(hero.name);
                        // The count sent to the server is the number of cached item ids, plus one
                        // when a mount is pending; it must match the records written below, so
                        // cache and slots have to stay in step.
                        int k = cache.size();
                        if(pendingPet != null)
                            k++;
                        // With no items and no mount, nothing is sent. The earlier isAllSlotsEmpty
                        // check normally stops this case before it is reached.
                        if(k > 0) {
                            buff.output.writeInt(k);
                            // Each filled slot writes five ints: sprite id, category, quantity
                            // from priceTable column 0, unit price from the cache, and bag index.
                            // Empty slots are skipped without shifting later ones.
                            for(int slot = 0; slot < slots.length; slot++) {
                                if(slots[slot] == null)
                                    continue;
                                buff.output.writeInt(slots[slot].getSprite().id);
                                buff.output.writeInt(slots[slot].getSprite().getCategory());
                                buff.output.writeInt(priceTable[slot][0]);
                                // The cache value is the unit price typed for that slot. It starts
                                // as 0 when the item is added and is only updated by digit keys on
                                // that row.
                                buff.output.writeInt(Integer.parseInt(cache.get(new Integer(slots[slot].getSprite().id)).toString()));
                                buff.output.writeInt(slots[slot].index);
                            }

                            // The pending mount is always written last, with category 8, quantity
                            // 1, the price from priceTable[4][1] and bag index 0, so slot 4 is
                            // reserved for it.
                            if(pendingPet != null) {
                                buff.output.writeInt(pendingPet.id);
                                buff.output.writeInt(8);
                                buff.output.writeInt(1);
                                buff.output.writeInt(priceTable[4][1]);
                                buff.output.writeInt(0);
                            }
                            // Replies to this request come back to this screen as its handler.
                            Packet2 packet = new Packet((byte)16, (byte)1, context2.inventory.userId, buff);
                            packet.handler = this;
                            context2.connection.writePacket(packet);
                        }
                    }
                    break;

                case 16384:
                    // Leaving the screen drops the cache, slots and counts. They must be rebuilt
                    // before this mode is used again, or the code above would dereference null.
                    cache = null;
                    slotCounts = null;
                    slots = null;
                    clearImages();
                    if(detailView != null)
                        detailView.clearCache();
                    MainMIDlet.gameEngine.showScreens(new int[] { 1, 24 });
                    setMode(-1);
                    break;

                default:
                    // On the mount row, digits edit only the mount price. On other rows they edit
                    // the unit price and copy it into the cache, which the send loop reads.
                    if(pendingPet != null && 4 == cursor2)
                        priceTable[4][1] = MainCanvas.limitNumber(singlekey, priceTable[4][1]);
                    else if(slots[cursor2] != null) {
                        priceTable[cursor2][1] = MainCanvas.limitNumber(singlekey, priceTable[cursor2][1]);
                        cache.put(new Integer(slots[cursor2].getSprite().id), new Integer(priceTable[cursor2][1]));
                    }
                    break;
                }
            }
            break;

        case 1:
            // Indices below cursor address items and grid. Indices from cursor up address
            // extraCards, offset by cursor.
            if(cursorIndex < cursor) {
                if(!loaded || items == null)
                    break;
                if(listView != null) {
                    switch(singlekey) {
                    case 8192:
                    case 16384:
                        listView = null;
                        break;

                    default:
                        listView.handleKey(singlekey);
                        break;
                    }
                    break;
                }
                if(busy) {
                    switch(singlekey) {
                    case 8192:
                    case 16384:
                        clearText();
                        busy = false;
                        break;
                    }
                    break;
                }
                if(context2.inputActive) {
				context2.handleInputKey(singlekey);
				switch(singlekey)
					{

					case 8192:
					if(context2.inputValue == 0)
					{
						context2.showError("\u8BF7\u8F93\u5165\u8981\u4E70\u7684\u6570\u91CF");
						break;
					}
					// The total price is unit price times quantity. With a price of 30 and a
					// quantity of 5, at least 150 gold is needed. The product is plain int
					// arithmetic with no overflow check.
					if(context2.inventory.getPlayer().wallet.gold < grid[cursorIndex][2]*context2.inputValue)
					{
						String str = "\u60A8\u7684\u226eCf60c27\u91D1\u94B1\u4E0D\u8DB3\u226fC\uFF0C\u53EF\u901A\u8FC7\u226eC1fccd7\u5B8C\u6210\u4EFB\u52A1\u6216\u6253\u602A\u226fC\u6765\u83B7\u5F97\u91D1\u94B1";
						context2.showError(str);
						break;
					}
					// The quantity is clamped to the stock count only after the gold check, so
					// that check may use the larger, unclamped amount.
					if(context2.inputValue > items[cursorIndex].count)
						context2.inputValue = items[cursorIndex].count;
					PacketBuffer buff = new PacketBuffer();
					buff.output.writeUTF(hero.name);
					buff.output.writeInt(grid[cursorIndex][0]);
					buff.output.writeInt(context2.inputValue);
					Packet2 packet = new Packet((byte)16, (byte)3, context2.inventory.userId, buff);
					packet.handler = this;
					context2.connection.writePacket(packet);
					actionMenu = null;
					// selectedCount keeps the grid column 1 value of the bought row so the reply
					// handler can use it after the cursor moves.
					selectedCount = grid[cursorIndex][1];
					break;

					case 16384:
						context2.inputActive = false;
						break;
				}
                }
                else if(actionMenu != null) {
                    switch(singlekey) {
					default:
						actionMenu.handleKey(singlekey);
						break;

					case 8192:
						// A non-null model selects the equipment action list, which may include
						// the compare entry, index 4 of menuItems.
						if(items[cursorIndex].getSprite().model != null) {
							switch(actionMenu.selectedIndex) {
							case 0:
								openMaterialMenu();
								actionMenu = null;
								break;

							case 1:
								context2.resetInput();
								context2.setPanelLabel("\u6570\u91CF:");
								context2.inputValue = 1;
								// The input box is centred horizontally on a 240-wide area: x is
								// (240 minus box width) halved.
								context2.setPanelPosition(240 - context2.inputBoxW >> 1, 160, 99);
								context2.inputActive = true;
								break;

							case 2:
							{
								DepotMenu.getInstance();
								StringBuffer buffer = DepotMenu.describeEquipment((Equipment) items[cursorIndex].getSprite(), findEquipTemplate(bagCount));
								listView = new RichText(buffer.toString(), MainMIDlet.font, 126, 145);
								listView.setOrigin(60, 88);
								listView.setDefaultColor(8609288);
								TouchInput.scrollState = 0;
								break;
							}
							}
						} else {
							switch(actionMenu.selectedIndex) {
							case 0:
								openEquipMenu();
								actionMenu = null;
								break;

							case 1:
								openMaterialMenu();
								actionMenu = null;
								break;

							case 2:
								context2.resetInput();
								context2.setPanelLabel("\u6570\u91CF:");
								context2.setPanelPosition(240 - context2.inputBoxW >> 1, 160, 99);
								context2.inputActive = true;
								break;
							}
						}
						break;

					case 16384:
						actionMenu = null;
						break;

				}
			}
			else {
				switch(singlekey) {
				default:
					handleScroll(singlekey);
					break;

				case 8192:
					if(items.length > 0) {
						if(items[cursorIndex].getSprite().model != null) {
							// The compare option is offered only when findEquipTemplate finds a
							// match for bagCount.
							int[] options = findEquipTemplate(bagCount) != null ? new int[] {1, 2, 4} : new int[] {1, 2};
							actionMenu = new ScrollList(ScrollList.pickStrings(options, menuItems));
							break;
						}
						int[] options = {0, 1, 2};
						actionMenu = new ScrollList(ScrollList.pickStrings(options, menuItems));
					}
					break;

				case 16384:
					setMode(-1);
					items = null;
					grid = null;
					clearImages();
					if(detailView != null)
						detailView.clearCache();
					break;
				}
			}
			break;
            }
            if(busy) {
                switch(singlekey) {
                case 8192:
                case 16384:
                    clearText();
                    busy = false;
                    break;
                }
                break;
            }
            if(actionMenu != null) {
                switch(singlekey) {
                case 8192:
                    // In the second list, a placeholder card gets the three-entry menu. A
                    // non-placeholder gets only entries 1 and 2, so selectedIndex 1 there means
                    // buy.
                    if(!extraCards[cursorIndex - cursor].placeholder) {
                        switch(actionMenu.selectedIndex) {
                        case 0:
                            openMaterialMenu();
                            actionMenu = null;
                            break;

                        case 1:
                        {
                            // Cards are bought one at a time, so only a single unit price is
                            // checked against gold.
                            if(context2.inventory.getPlayer().wallet.gold < grid[cursorIndex][2]) {
                                context2.showError("\u60A8\u7684\u226eCf60c27\u91D1\u94B1\u4E0D\u8DB3\u226fC\uFF0C\u53EF\u901A\u8FC7\u226eC1fccd7\u5B8C\u6210\u4EFB\u52A1\u6216\u6253\u602A\u226fC\u6765\u83B7\u5F97\u91D1\u94B1");
                                break;
                            }
                            PacketBuffer buff = new PacketBuffer();
                            buff.output.writeUTF(hero.name);
                            buff.output.writeInt(grid[cursorIndex][0]);
                            buff.output.writeInt(1);
                            Packet2 packet = new Packet((byte)16, (byte)3, context2.inventory.userId, buff);
                            packet.handler = this;
                            context2.connection.writePacket(packet);
                            actionMenu = null;
                            selectedCount = grid[cursorIndex][1];
                            break;
                        }
                        }
                        break;
                    }
                    switch(actionMenu.selectedIndex) {
                    case 0:
                        openEquipMenu();
                        actionMenu = null;
                        break;

                    case 1:
                        openMaterialMenu();
                        actionMenu = null;
                        break;

                    case 2:
                    {
                        PacketBuffer buff = new PacketBuffer();
                        buff.output.writeUTF(hero.name);
                        buff.output.writeInt(grid[cursorIndex][0]);
                        buff.output.writeInt(1);
                        Packet2 packet = new Packet((byte)16, (byte)3, context2.inventory.userId, buff);
                        packet.handler = this;
                        context2.connection.writePacket(packet);
                        actionMenu = null;
                        selectedCount = grid[cursorIndex][1];
                        break;
                    }
                    }
                    break;

                case 16384:
                    actionMenu = null;
                    break;

                default:
                    actionMenu.handleKey(singlekey);
                    break;
                }
                break;
            }
            switch(singlekey) {
            case 8192:
                if(count > 0) {
                    if(!extraCards[cursorIndex - cursor].placeholder) {
                        int[] options = {1, 2};
                        actionMenu = new ScrollList(ScrollList.pickStrings(options, menuItems));
                    } else {
                        int[] options = {0, 1, 2};
                        actionMenu = new ScrollList(ScrollList.pickStrings(options, menuItems));
                    }
                }
                break;

            case 16384:
                setMode(-1);
                items = null;
                grid = null;
                if(detailView != null)
                    detailView.clearCache();
                break;

            default:
                handleScroll(singlekey);
                break;
            }
            break;

		case 2:
			if(busy) {
				switch(singlekey) {
				case 8192:
				case 16384:
					clearText();
					busy = false;
					break;
				}
				break;
			}
			// actionMenu receives the key before the switch, so its selection is already updated
			// when key 8192 is handled.
			if(items != null && actionMenu != null) {
				actionMenu.handleKey(singlekey);
				switch(singlekey) {
				case 8192:
					if(cursorIndex < cursor) {
						if(items[cursorIndex].getSprite().model != null) {
							openItemMenu();
							break;
						}
						else {
							openSkillMenu();
							break;
						}
					} else if(cursor <= cursorIndex && cursorIndex < cursor + count) {
						if(!extraCards[cursorIndex - cursor].placeholder)
							openItemMenu();
						else
							openSkillMenu();
					}
					break;

				case 16384:
					actionMenu = null;
					break;

				}
				break;
			}
			switch(singlekey) {
			default:
				handleScroll(singlekey);
				break;

			case 8192:
			case 8388608:
				// cursor > 0 guards the items branch so items is not indexed when that list is
				// empty.
				if(cursor > 0 && cursorIndex < cursor) {
					if(items[cursorIndex].getSprite().model != null) {
						int amenu[] = { 1, 3 };
						actionMenu = new ScrollList(ScrollList.pickStrings(amenu, menuItems));
					} else {
						int amenu1[] = { 0, 1, 3 };
						actionMenu = new ScrollList(ScrollList.pickStrings(amenu1, menuItems));
					}
				} else if(cursor <= cursorIndex && cursorIndex < cursor + count)
					if(!extraCards[cursorIndex - cursor].placeholder) {
						int amenu2[] = { 1, 3 };
						actionMenu = new ScrollList(ScrollList.pickStrings(amenu2, menuItems));
					} else {
						int amenu3[] = { 0, 1, 3 };
						actionMenu = new ScrollList(ScrollList.pickStrings(amenu3, menuItems));
					}
				break;

			case 16384:
				clearImages();
				if(detailView != null)
					detailView.clearCache();
				setMode(-1);
				break;

			}
			break;
		}
		return true;
	}

    /**
     * hero is cleared before onShow runs, so onShow sees no current hero.
     */
    public final void release2() {
        hero = null;
        onShow();
    }

    public final void paint4(GraphicsBase gfx) {
        // drawState -2 draws only one overlay menu, with confirmMenu taking precedence over
        // ringMenu.
        if(drawState == -2) {
            if(confirmMenu != null)
                confirmMenu.paint(gfx);
            else if(ringMenu != null)
                ringMenu.paint(gfx);
            return;
        }
        if(drawState == -1 && menu != null) {
            menu.paint(gfx);
            // Slots are drawn in the menu's own coordinates and scroll window, so they line up
            // with the visible rows.
            drawSlots(gfx, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
        }
    }
}
