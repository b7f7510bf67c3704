package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 交易屏幕，处理买卖、购回与寄售界面。
 */
public final class TradeScreen implements InputListener, TouchListener {
	private static final String[] labelsBuy = {
		"买", "卖", "购回"
	};
	/**
	 * 主菜单项数组
	 */
	private static final String[] itemActions = {
		"买技能书", "出售物品", "升级技能", "购回"
	};
	/**
	 * 物品动作标签
	 */
	private static final String[] itemSwapLabels = {
		"魂魄换装"
	};
	/**
	 * 恢复类标签
	 */
	private static final String[] recoverLabels = {
		"恢复", "设置回城点"
	};
	/**
	 * 装备加工标签
	 */
	private static final String[] elementOptions = {
		"元素升级", "分解装备.宝", "装备锻造", "分解装备.材", "装备升级"
	};
	/**
	 * 帮派动作标签
	 */
	private static final String[][] helpActions = {
		{"创建帮派"}, {"查询道具购买详情", "查看帮派信息"}
	};

	private boolean visible;

	private Constants context2 = MainMIDlet.gameEngine;
	/**
	 * 声望要求文本，按菜单项索引
	 */
	private String[] labels;
	/**
	 * 交易按钮标签，默认为"替换"和"取消"
	 */
	private String[] buttonLabels = {
		"替换", "取消"
	};
	/**
	 * 当前交易阶段：-1=菜单, 0=买技能, 1=卖物品, 2=购回
	 */
	private int pendingBuffer;
	/**
	 * 寄售物品槽
	 */
	private InventorySlot[] slots = null;
	private static InventorySlot[] inventorySlots;
	/**
	 * 寄售价格表：每行为 [数量, 单价]
	 */
	private int[][] priceTable = null;
	private ActionMenu dialog;
	/**
	 * 商店阶段标记，决定当前展示的界面类型
	 */
	private int itemSlot;
	/**
	 * 魂魄装备界面阶段
	 */
	private int cols;
	/**
	 * 当前选中魂魄装备的价格
	 */
	private int cost;
	/**
	 * 职业名称数组
	 */
	private final String[] classNames = {"狂战士", "武士", "神射手", "道士"};
	private static int[][] depotSlots;
	/**
	 * 寄售的骑宠列表
	 */
	private static HorseData[] horseList;
	/**
	 * 选中要寄售的骑宠
	 */
	private HorseData pendingPet = null;
	private boolean busy;
	/**
	 * 寄售列表中选中的行
	 */
	private int cursor2;
	/**
	 * 物品编号到单价的映射
	 */
	private Hashtable cache;
	/**
	 * 颜色标签数组
	 */
	private final String[] colorNames = {"全部", "白色", "绿色", "黄色", "橙色", "紫色"};
	/**
	 * 当前选中的颜色索引
	 */
	private int colorFilter = 0;
	/**
	 * 提示用文字
	 */
	private String message;
	private ActionMenu infoPanel;
	private DepotMenu detailView;
	private SpinnerChoice categoryList;
	/**
	 * 寄售界面阶段：-1=菜单, 0=寄售, 1=列表, 2=我的寄售
	 */
	private int panelState;
	private ItemBag petPool;
	public ActionMenu menu;

	private ActionMenu actionMenu;
	private RichText listView;
	private int chosenPart = 0;
	public static NameField nameField;
	private int[] offsets = {-240};
	public static HeroFile hero;
	private final String[] ringNames = {"红宝石戒指", "黄金戒指", "白金戒指", "钻石戒指"};

	public static Dialog2 dialogRef;
	private PixelImage frameImage2;
	private ActorSprite cardInfo = null;
	private ActionMenu activeMenu;

	private boolean busy2;
	private int count;
	private ActionMenu confirmDialog;
	/**
	 * 各菜单项的等级要求
	 */
	private int[] itemSlots;
	private int maxStock;
	private int mode;
	private int cursor;
	private int countValue;
	private boolean loaded = false;
	private ActionMenu choicePanel;
	private int lastY;
	/**
	 * 各菜单项的条件状态：0=等级不足, 1=声望不足
	 */
	private int[] itemIds;
	private int cursor3;
	private String[] itemLabels;
	private ActionMenu detailPanel;
	private String[] menuItems2;
	private ActionMenu dialogMenu;

	@Override
	public final boolean acceptKey(int key) {
		return true;
	}

	@Override
	public final void reset() {
	}

	/**
	 * 处理菜单选中事件，根据阶段分发
	 */
	public final void runAction(int selectedIndex) throws IOException {
		// pendingBuffer holds the selected index. Both the menu rows and the stage numbers -1 to 2
		// go through the same switch, so any index of 3 or more falls to default and is checked
		// against the row requirements.
		pendingBuffer = selectedIndex;
		switch (pendingBuffer) {
			default:
				if (itemIds[menu.selectedIndex] == 0) {
					// itemIds holds the blocked reason per menu row. 0 means the level is too low
					// and 1 means the reputation is too low. Any other value lets startTalk run.
					// Both arrays must be at least as long as the menu.
					context2.showError(new StringBuffer().append("您还没有达到此任务的\u226eCfb8cff等级要求\u226fC").append(itemSlots[menu.selectedIndex]).append("级，赶紧去升级吧").toString());
					pendingBuffer = -1;
				} else if (itemIds[menu.selectedIndex] == 1) {
					context2.showError(new StringBuffer().append("您还没有达到此任务的\u226eCfb8cff声望要求\u226fC:").append(labels[menu.selectedIndex]).toString());
					pendingBuffer = -1;
				} else {
					startTalk(menu.selectedIndex);
				}
				break;
			case -1: // 取消交互
				context2.resetLoginState();
				break;
			case 1: { // 打开卖物品
				// Selling needs at least one equipment, prop or skill. If all three are empty, the
				// stage falls back to the menu (-1) before openList, so currentItem() is never
				// read on an empty bag.
				if (context2.player.getCombatant().inventory.equipments.size() == 0 && context2.player.getCombatant().inventory.props.size() == 0 && context2.player.getCombatant().inventory.skills.size() == 0) {
					context2.showError("您没有可使用的物品，物品可通过\u226eCfb8cff打败怪物\u226fC随机获得，在\u226eCfb8cff杂货NPC\u226fC处购买或去\u226eCfb8cff菜单中商城\u226fC购买高级道具");
					pendingBuffer = -1;
					break;
				}
				context2.player.openList(-1);
				context2.resetInput();
				context2.setPanelLabel("数量:");
				int a = context2.player.currentItem().count;
				// The starting quantity is capped at 99, but the maximum stays at the full count.
				// A stack of 150 starts at 99 and can be raised to 150.
				context2.inputValue = a > 99 ? 99 : a;
				context2.inputMaxValue = a; // 设置最大可售数量
				break;
			}
			case 2: { // 打开购回物品界面
				if (((BagBlock) hero.inventory).bag == null || ((BagBlock) hero.inventory).bag.isEmpty()) {
					context2.showError("您无购回物品\u226eCfc7e03（购回功能可以让您将卖给NPC的物品重新买回到您身上）\u226fC");
					pendingBuffer = -1;
					break;
				}
				hero.openList(-7);
				context2.resetInput();
				context2.setPanelLabel("数量:");
				// openList(-7) can leave no current item even when the bag is non-empty. Input is
				// then switched off so later keys in stage 2 do not read the count of a missing
				// item.
				if (hero.currentItem() == null) {
					context2.showError("您无购回物品\u226eCfc7e03（购回功能可以让您将卖给NPC的物品重新买回到您身上）\u226fC");
					context2.setInputActive(false);
				} else {
					int a = hero.currentItem().count;
					context2.inputValue = a > 99 ? 99 : a; // 数量不能大于99
					context2.inputMaxValue = a; // 设置最大可购回数量
				}
				// Runs even when the buy-back list has no current item, so the quantity box is
				// placed at the fixed point (120, 160).
				context2.setPlayerPosition(120, 160, 99);
				break;
			}
			case 0: { // 购买技能
				// An empty skill list is fetched from the server with message (8, 2). The reply is
				// routed back here through handler, so openList(-5) only runs on the next visit
				// once the list is filled.
				if (hero.inventory.inventory.isEmpty()) { // 技能列表为空时向服务器请求
					PacketWriter bi1 = new PacketWriter();
					bi1.output.writeUTF(hero.name);
					Message2 cu1 = new NetMessage((byte) 8, (byte) 2, context2.player.playerId, bi1);
					cu1.handler = this;
					context2.connection.writePacket(cu1);
				} else {
					hero.openList(-5);
				}

				context2.resetInput();
				context2.setPanelLabel("数量:");
				// Skills are bought one at a time, so the quantity starts at 1 with no cap set
				// here.
				context2.inputValue = 1;
				break;
			}
		}

	}

	/**
	 * 绘画买卖页面
	 */
	public final void paintBuy(GraphicsBase g) {
		switch (itemSlot) {
			case -1: // 菜单阶段
				menu.paint(g);
				drawSlots(g, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
				break;
			case 0: // 买技能阶段：显示选中技能价格及金钱
				if (infoPanel != null) {
					infoPanel.paint(g);
					break;
				}

				// Nothing is drawn until the skill list has arrived from the server.
				if (!hero.inventory.inventory.isEmpty()) {
					hero.drawTitle(g, "买技能");
					if (hero.currentItem() != null) {
						if (((Skill) hero.currentItem().getItem()).type == 2) {
							Constants.drawBadge(g, 120, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23], ((Skill) hero.currentItem().getItem()).cooldown, 0);
						} else {
							Constants.drawBadge(g, 120, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23], hero.currentItem().getItem().rarity, 0);
						}
					}
					Constants.drawBadge(g, 13, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23], context2.player.inventory.inventory.money, 0);
				}
				break;
			case 3: // 购回阶段：显示价格与数量选择
				hero.drawTitle(g, "购回");
				if (hero.currentItem() != null) {
					Constants.drawBadge(g, 120, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23], hero.currentItem().getItem().rarity, 0);
					// The quantity box follows the selected row. With fontHeight 12, rowsCount 6
					// and rowOffset 1, y = 12*(3-1)+167+6+2 = 199. When sideIndex is not 0, the
					// box moves left by inputBoxW.
					context2.setPlayerPosition(context2.player.sideIndex != 0 ? 120 - context2.inputBoxW : 120, MainMIDlet.fontHeight * (context2.player.rowsCount / 2 - context2.player.rowOffset) + 167 + MainMIDlet.fontHeight / 2 + 2, 99);
					context2.paintPanel(g);
				}
				Constants.drawBadge(g, 13, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23], context2.player.inventory.inventory.money, 0);
				break;
			case 1: // 卖物品阶段：显示售价和数量选择
				context2.player.drawTitle(g, "卖");
				if (context2.player.currentItem() != null) {
					if (context2.player.currentItem().getItem() instanceof Skill
							&& ((Skill) context2.player.currentItem().getItem()).type == 2) {
						// Type-2 skills sell for a quarter of cooldown. The rarity badge below is
						// drawn at the same spot afterward, so it covers this one.
						Constants.drawBadge(g, 120, Constants.topOffset + (Constants.rowH >> 1) - 7,
								ResManager.faceImages[23],
								((Skill) context2.player.currentItem().getItem()).cooldown / 4, 0);
					}
					context2.setPlayerPosition(context2.player.sideIndex == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
					Constants.drawBadge(g, 120, Constants.topOffset + (Constants.rowH >> 1) - 7,
							ResManager.faceImages[23], context2.player.currentItem().getItem().rarity / 4, 0);
					context2.paintPanel(g);
				}
				Constants.drawBadge(g, 13, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23],
						context2.player.inventory.inventory.money, 0);
				break;

			case 2: // 升级技能阶段
				hero.drawTitle(g, "升级技能");
				if (hero.currentItem() != null) {
					Constants.drawBadge(g, 120, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23], ((Skill) hero.currentItem().getItem()).cooldown, 0);
				}
				Constants.drawBadge(g, 13, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23], context2.player.inventory.inventory.money, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * 提交帮派名称
	 */
	@Override
	public final void onShow3() throws IOException {
		// The name is only submitted while the dialog is open and flag 1 equals 9.
		if (dialogRef != null && hero.flags.getFlag((byte) 1) == 9) {
			// A name that is empty after trimming is refused locally. The untrimmed text is what
			// gets sent and stored as the argument.
			if (nameField.getText().trim().equals("")) {
				context2.showError("名字不合法");
			} else {
				PacketWriter bi1 = new PacketWriter();
				bi1.output.writeUTF(nameField.getText());
				NetMessage bn1 = new NetMessage((byte) 21, (byte) 1, context2.player.playerId, bi1);
				bn1.setArgs(new Object[]{nameField.getText()});
				bn1.handler = getInstance();
				context2.connection.writePacket(bn1);
			}
		}
	}

	@Override
	public final void dispose() {

	}

	/**
	 * 绘画魂魄装备页面
	 */
	public final void paintSell(GraphicsBase g) {
		switch (cols) {
			case -1: // 菜单阶段
				if (menu != null) {
					menu.paint(g);
					drawSlots(g, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
				}
				break;
			case 0: // 显示魂魄装备价格与玩家持有量
				if (!hero.inventory.inventory.isEmpty()) {
					hero.drawTitle(g, "魂魄装备");
					if (!hero.inventory.inventory.isEmpty() && hero.currentItem() != null) {
						int price = ((Equipment) hero.currentItem().getItem()).price;
						Constants.drawBadge(g, (MainMIDlet.font.measureChar('命') << 1) + 3, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[22], context2.player.getCombatant().money, 0);
						cost = price;
						Constants.drawBadge(g, 120, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[22], price, 0);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 处理按键事件，根据当前阶段分别处理
	 */
	public final boolean handleKeyDown(int n6) throws IOException {
		switch (pendingBuffer) {
			case -1:
				switch (n6) {
					// Keys 256, 8192 and 8388608 all confirm, and 16384 leaves the screen by
					// returning false.
					case 256:
					case 8192:
					case 8388608:
						runAction(menu.selectedIndex); // 执行选中的菜单项
						break;
					case 16384:
						return false;
					default:
						menu.handleKey(n6);
						break;
				}
				break;
			case 0:
				switch (n6) {
					case 8192:
						if (hero.currentItem() == null) {
							return true;
						}
						handleBuy();
						break;
					case 16384: // 返回菜单
						runAction(-1);
						break;
					default:
						if (context2.inputActive) {
							hero.handleKey(n6);
							context2.handleInputKey(n6); // 处理底部输入框
							context2.setPlayerPosition(context2.player.sideIndex == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
						}
						break;
				}
				break;
			case 1:
				switch (n6) {
					case 8192:
						handleSell(); // 执行出售物品业务
						break;
					case 16384: // 返回菜单
						runAction(-1);
						break;
					default:
						if (context2.inputActive) {
							context2.player.handleKey(n6);
							context2.handleInputKey(n6); // 处理底部输入框
							switch (n6) {
								case 2:
								case 4:
								case 32:
								case 64: // 切换选中物品后重置数量
									// After a move, the quantity is reset for the new row: capped
									// at 99, with the maximum set to the count. If no item is
									// current, the old values are kept.
									if (context2.player.currentItem() != null) {
										int a = context2.player.currentItem().count;
										context2.inputValue = a > 99 ? 99 : a;
										context2.inputMaxValue = a;
										context2.setPlayerPosition(context2.player.sideIndex == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
									}
									break;
								default:
									break;
							}
						}
						break;
				}
				break;
			case 2:
				switch (n6) {
					case 8192:
						if (hero.currentItem() == null) {
							return true;
						}
						// The quantity typed in cannot exceed the count that was sold. A larger
						// number is refused before handleBuy.
						if (context2.inputValue > hero.currentItem().count) { // 购回数量大于卖出数量
							context2.showError("您不能购回比您卖的还多的数量");
							return true;
						}
						handleBuy(); // 执行购回物品业务
						break;
					case 16384: // 返回菜单
						runAction(-1);
						break;
					default:
						if (context2.inputActive) {
							hero.handleKey(n6);
							context2.handleInputKey(n6); // 处理底部输入框
							switch (n6) {
								case 2:
								case 4:
								case 32:
								case 64: // 切换选中物品后重置数量
									// Changing the row resets the quantity to the full count,
									// without the cap of 99 used on entry. This reads
									// currentItem() with no null check.
									context2.inputValue = hero.currentItem().count;
									context2.setPlayerPosition(context2.player.sideIndex == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
									break;
								default:
									break;
							}
						}
						break;
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * 关闭帮派名称对话框
	 */
	@Override
	public final void closeDialog() {
		if (dialogRef != null) {
			dialogRef.setShown(false);
			nameField = null;
			dialogRef = null;
		}
	}

	/**
	 * 切换商店阶段
	 */
	public final void setStage(int n) throws IOException {
		itemSlot = n;
		switch (itemSlot) {
			case -1: {
				ResManager.clearPending();
				break;
			}
			default:
				// Stages outside -1 to 3 are menu rows. They get the same level and reputation
				// check as runAction, and a failure drops back to -1.
				if (itemIds[menu.selectedIndex] == 0) {
					context2.showError(new StringBuffer().append("您还没有达到此任务的\u226eCfb8cff等级要求\u226fC").append(itemSlots[menu.selectedIndex]).append("级，赶紧去升级吧").toString());
					itemSlot = -1;
				} else if (itemIds[menu.selectedIndex] == 1) {
					context2.showError(new StringBuffer().append("您还没有达到此任务的\u226eCfb8cff声望要求\u226fC:").append(labels[menu.selectedIndex]).toString());
					itemSlot = -1;
				} else {
					startTalk(menu.selectedIndex);
				}
				break;
			case 0: // 选择职业
				infoPanel = new ActionMenu(classNames);
				break;
			case 1: { // 打开卖物品
				if (context2.player.getCombatant().inventory.equipments.size() == 0 && context2.player.getCombatant().inventory.props.size() == 0 && context2.player.getCombatant().inventory.skills.size() == 0) {
					context2.showError("您没有可使用的物品，物品可通过\u226eCfb8cff打败怪物\u226fC随机获得，在\u226eCfb8cff杂货NPC\u226fC处购买或去\u226eCfb8cff菜单中商城\u226fC购买高级道具");
					itemSlot = -1;
					break;
				}
				context2.player.openList(-1);
				context2.resetInput();
				context2.setPanelLabel("数量:");
				int a = context2.player.currentItem().count;
				context2.inputValue = a > 99 ? 99 : a;
				context2.inputMaxValue = a; // 设置最大可售数量
				// Unlike runAction, the shop stages turn the input box on explicitly.
				context2.inputActive = true;
				break;
			}
			case 2: { // 升级技能：请求技能列表
				// A fresh ItemBag is set up before openList(-4). The upgrade list is then empty
				// until the reply to message (8, 3) arrives.
				hero.itemSource = new ItemBag();
				hero.openList(-4);
				PacketWriter bi1 = new PacketWriter();
				bi1.output.writeUTF(hero.name);
				Message2 cu1 = new NetMessage((byte) 8, (byte) 3, context2.player.playerId, bi1);
				cu1.handler = this;
				context2.connection.writePacket(cu1);
				break;
			}
			case 3: { // 打开购回物品界面
				if (((BagBlock) hero.inventory).bag == null || ((BagBlock) hero.inventory).bag.isEmpty()) {
					context2.showError("您无可购回的东西");
					itemSlot = -1;
					break;
				}
				hero.openList(-7);
				context2.resetInput();
				context2.setPanelLabel("数量:");
				if (hero.currentItem() != null) {
					int a = hero.currentItem().count;
					context2.inputValue = a > 99 ? 99 : a; // 数量不能大于99
					context2.inputMaxValue = a; // 设置最大可购回数量
				}
				context2.inputActive = true;
				break;
			}
		}
	}

	/**
	 * 在菜单阶段绘制菜单
	 */
	public final void paintOverlay(GraphicsBase g) {
		if (cursor == -1 && menu != null) {
			menu.paint(g);
			drawSlots(g, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
		}
	}

	/**
	 * 回到菜单阶段并清空已加载的列表
	 */
	public final void exit() {
		pendingBuffer = -1;
		// Lists loaded from the server are cleared on exit, so the next visit requests them again.
		if (hero.inventory != null && !hero.inventory.inventory.isEmpty()) {
			if (hero.inventory.inventory.equipments.size() > 0) {
				hero.inventory.inventory.equipments.removeAllElements();
			}
			if (hero.inventory.inventory.skills.size() > 0) {
				hero.inventory.inventory.skills.removeAllElements();
			}
			if (hero.inventory.inventory.props.size() > 0) {
				hero.inventory.inventory.props.removeAllElements();
			}
		}

		setListItems(labelsBuy);
		if (menuItems2 != null) {
			menu = new ActionMenu(menuItems2);
		}
		// A missing inventory is rebuilt last, after the list clearing above, which is skipped
		// when the inventory is null.
		if (hero.inventory == null) {
			hero.inventory = new BagBlock(hero.name);
		}
	}

	/**
	 * 绘画寄售页面
	 */
	public final void paintConsign(GraphicsBase g) {
		switch (panelState) {
			case -1: {
				menu.paint(g);
				drawSlots(g, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
				break;
			}
			case 0:
				if (visible) { // 正在从背包中选择物品
					context2.player.drawTitle(g, "物品");
					if (context2.player.currentItem() != null) {
						context2.setPlayerPosition(context2.player.sideIndex == 0 ? 120 : 120 - context2.inputBoxW,
								MainMIDlet.fontHeight * (context2.player.rowsCount / 2 - context2.player.rowOffset) + 167 + MainMIDlet.fontHeight / 2 + 2, 99);
						context2.paintPanel(g);
						Constants.drawBadge(g, (MainMIDlet.font.measureChar('命') << 1) + 3, Constants.topOffset + (Constants.rowH >> 1) - 7, ResManager.faceImages[23], context2.player.inventory.inventory.money,
								0);
					}
					break;
				}
				if (detailView != null && detailView.shown) {
					detailView.paint(g);
					break;
				}
				drawPanel(g, "寄售");
				// Row 4 is the mount row. The item details come from slots only for rows 0 to 3.
				if (cursor2 != 4 && slots[cursor2] != null) {
					slots[cursor2].getItem().drawInfo(g, 136, 37, 91, 115);
					slots[cursor2].getItem().drawIcon(g, 63, 105);
				}
				if (frameImage2 != null) {
					frameImage2.draw(g, 7, cursor2 * MainMIDlet.fontHeight + 177 + 1, 20);
				}
				g.setColor(16774102);
				for (int i = 0; i < slots.length; i++) {
					if (slots[i] != null) {
						// Every filled slot must have a unit price in cache, or unboxing the null
						// result fails. The price read here is copied into priceTable each frame.
						int intValue = (Integer) cache.get(new Integer(slots[i].getItem().id));
						priceTable[i][1] = intValue;
						HeroFile.drawItemName(g, null, slots[i].getItem().name, 9, MainMIDlet.fontHeight * i + 177 + 3);
						g.drawString(new StringBuffer().append("X").append(priceTable[i][0]).toString(), 124,
								MainMIDlet.fontHeight * i + 177 + 3, 24);
						Constants.drawBadge(g, MainMIDlet.fontHeight * 2 + 120 - 12, MainMIDlet.fontHeight * i + 177 + 3, ResManager.faceImages[23], priceTable[i][1],
								i == cursor2 ? 1 : 0);
						// A zero price shows the hint "单价" on rows that are not selected.
						if (i != cursor2 && priceTable[i][1] == 0) {
							g.setColor(16774102);
							g.drawString("单价", MainMIDlet.fontHeight * 3 + 120 + 2, MainMIDlet.fontHeight * i + 177 + 1, 20);
						}
					} else {
						g.setColor(16774102);
						g.drawString("请选择需要寄售的物品.", 6,
								MainMIDlet.fontHeight * i + 177, 20);
					}
				}
				// 第 5 行为骑宠
				if (pendingPet != null) {
					g.setColor(16774102);
					g.drawString(pendingPet.name, 124, MainMIDlet.fontHeight * 4 + 177 + 3, 24);
					Constants.drawBadge(g, MainMIDlet.fontHeight * 2 + 120 - 12, MainMIDlet.fontHeight * 4 + 177 + 3, ResManager.faceImages[23], priceTable[4][1],
							4 == cursor2 ? 1 : 0);
					if (4 != cursor2 && priceTable[4][1] == 0) {
						g.setColor(16774102);
						g.drawString("单价", MainMIDlet.fontHeight * 3 + 120 + 2, MainMIDlet.fontHeight * 4 + 177 + 1, 20);
					}
					if (cursor2 == 4) {
						// This uses detailView with no null check. A pending mount is expected to
						// have set it.
						if (detailView.textBox != null) {
							detailView.textBox.paint(g);
							UiHelper.updateScroll(detailView.textBox);
						}
						if (cardInfo != null) {
							cardInfo.setAnimating(false);
							// kind 0 picks sprite variant 0, and any other kind picks variant 1.
							cardInfo.variant = pendingPet.kind == 0 ? (byte) 0 : (byte) 1;
							cardInfo.paint(g, 63, 105);
						}
					}
				} else {
					g.setColor(8125951);
					g.drawString("请选择需要寄售的骑宠.", 6, MainMIDlet.fontHeight * 4 + 177,
							20);
				}
				// activeMenu is drawn in place of dialog, never together with it.
				if (activeMenu != null) {
					activeMenu.paint(g);
					break;
				}
				if (dialog != null) {
					dialog.paint(g);
				}
				break;
			case 1:
				// The list is drawn only after loading has finished. Its detail view, input box,
				// text view and action menu cover each other in that order of priority.
				if (loaded && inventorySlots != null) {
					drawPanel(g, filterTitles[colorFilter]);
					drawSaleList(g);
					if (busy) {
						drawSaleDetail(g);
						break;
					}
					if (context2.inputActive) {
						context2.paintPanel(g);
						break;
					}
					if (listView != null) {
						UiHelper.drawBox(g, 50, 80, 140, 160, ResManager.panelImages[4], "11");
						listView.paint(g);
						UiHelper.updateScroll(listView);
						break;
					}
					if (actionMenu != null) {
						actionMenu.paint(g);
					}
				}
				break;
			case 2:
				// Stage 2 draws nothing until at least one of the item list or the mount list has
				// arrived.
				if (inventorySlots == null && horseList == null) {
					break;
				}
				drawPanel(g, "我的寄售");
				drawSaleList(g);
				if (actionMenu != null) {
					actionMenu.paint(g);
				}
				if (busy) {
					drawSaleDetail(g);
				}
				break;
			default:
				break;
		}
	}
}
