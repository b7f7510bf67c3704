/*
 * Serves the NPC service screens from one shared, lazily created instance: shop buying, selling
 * and buy-back; skill purchase and upgrade; soul-equipment exchange; consignment; smithing; inn
 * actions; guild; marriage; and player-to-player trade. Each screen has its own state field
 * (pendingBuffer, itemSlot, cols, stage, lastY, actionState, sortOrder, maxStock, maxQuantity), an
 * init method that builds its menu through setListItems, a paint method, and a key handler that
 * changes that state and sends Packets whose handler is this instance. Server replies come back
 * through readPacket, which updates the player's inventory, money and mounts and usually returns
 * the screen to its menu. writePacket resets state for some of the same groups. The static context
 * holds the NPC's ItemMenu, which must be set before onEnter; onLeave and several close methods
 * null it. The consignment list lives in the static items, extraCards and grid arrays, which
 * cursorIndex indexes together.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Screen for an NPC's trade and service menus; shared UI pieces are static, so only one instance
 * is live at a time.
 * Trade and service screen for several NPC kinds. It keeps one static item menu and slot cache,
 * and per-instance state for the shop, inn, crafting and guild flows.
 * This is a trade screen driven by stage: -1 is the top menu, 0 is consignment setup with
 * four item rows and one mount row, 1 is buying from the shop list, and 2 is buy-back.
 * 交易屏幕，处理买卖、购回与寄售界面。
 * 交易界面
 * NPC 交互界面管理类
 * 功能：处理 NPC 菜单、背包装备处理、帮派查询和交易状态
 */
public final class TradeScreen implements LifecycleHooks, GameScreen
{
    //-------------------------------------------------------------------------
    // 通用静态成员
    //-------------------------------------------------------------------------
    /** 当前交互的脚本文件 */
    public static ItemMenu context;
	/**
	 * Guild-name form shared across calls. onShow3 submits only while it is set, and onHide2 hides
	 * it and clears it together with nameField. readPacket clears it after reply 21/1, and
	 * writePacket shows it again for other subtypes of group 21.
	 */
	public static AccountForm dialogRef;
	/**
	 * Text field of dialogRef whose content onShow3 sends as the name. The text is trimmed only
	 * for the blank check, so the untrimmed text is what goes into the packet and into the reply
	 * args.
	 */
	public static TextInputField nameField;
    /** 列表中各项的数据，第 2 列为显示的金额 */
    private static int[][] grid;
    /** 物品列表 */
    private static ItemSlot2[] items;
    /** 扩展列表（宠物等） */
    private static Horse[] extraCards;
    /**
     * The one instance handed out by getInstance. It is created on first request and then kept, so
     * per-instance fields survive between NPC visits unless an init or close method resets them.
     */
    private static TradeScreen instance;
    /**
     * Shop actions in menu order, so runAction receives 0 to buy, 1 to sell and 2 to buy back.
     * paint5 also compares the selected row with entry 1 before drawing the sell view.
     */
    private static final String[] labelsBuy = {"\u4e70", "\u5356", "\u8d2d\u56de"};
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
     * Consignment tabs. setMode receives their index, so 0 is the setup page, 1 the search list
     * and 2 the player's own listings. readPacket compares the current tab label with entries 1
     * and 2 to choose the message for an empty list.
     */
    private static final String[] sellTabs = { "\u5bc4\u552e\u5546\u54c1", "\u5bc4\u552e\u5217\u8868",
            "\u6211\u7684\u5bc4\u552e" };
    /**
     * Inn actions. handleTaskKey tests menu rows against these with ==, which works because
     * setListItems puts the same String references into menuItems2 instead of making new strings.
     */
    private static final String[] innActions = {"\u6062\u590d", "\u8bbe\u7f6e\u56de\u57ce\u70b9"};
    /**
     * Guild action rows. initUpgradeMenu uses row 0 when the shifted actor attribute is 4 and row
     * 1 when it is 5. handleViewKey compares the selected label with equals: entry [0][0] leads to
     * onStageAction(0), and both entries of row 1 lead to onStageAction(1).
     */
    private static final String[][] guildActions = {{"\u521b\u5efa\u5e2e\u6d3e"}, {"\u67e5\u8be2\u9053\u5177\u8d2d\u4e70\u8be6\u60c5", "\u67e5\u770b\u5e2e\u6d3e\u4fe1\u606f"}};
	/**
	 * 装备加工标签
	 */
	private static final String[] elementOptions = {
		"元素升级", "分解装备.宝", "装备锻造", "分解装备.材", "装备升级"
	};
    /**
     * Marriage menu. handleMarriageKey maps entry 0 to the team checks and ring list, entry 1 to a
     * confirmation dialog that sends 23/4, and entry 2 to an information message.
     */
    private static final String[] marriageMenu = {"喜结良缘", "缘尽今生", "缘分详解"};
	/**
	 * 声望要求文本，按菜单项索引
	 */
	private String[] labels;
    private int pageCount;
    private ScrollList itemList;
    // 当前光标所在行
    private int buyPrice;
    /**
     * Lines per page in the guild record pages, set by reply 21/15 as (200 - 2 * fontHeight) /
     * fontHeight. With fontHeight 20 that is 160 / 20 = 8, and each page turn scrolls by goldCost
     * * fontHeight pixels.
     */
    private int goldCost;
    /**
     * One-based page number of the guild record pages. handleViewKey keeps it between 1 and
     * helpPageCount, and onStageAction(1) and reply 21/15 start it at 1.
     */
    private int fee;
    /**
     * String written last into the consignment search request by sendQuery. It is set from outside
     * through setQueryText.
     */
    private String queryTag;
    /**
     * First int after the NPC name in the search request, set through setQueryYear. The search
     * list also passes it to findEquipTemplate as the type code of the searched category.
     */
    private int queryYear;
    /**
     * pageIndex, mode and cursor follow queryYear in the search request, in this order. They are
     * set through setPageIndex, setSubMenu and setTabIndex.
     */
    private int pageIndex;
    private int mode;
    private int cursor;
    /**
     * Number of mount entries in the consignment list, equal to extraCards.length after a list
     * reply. List indexes cursor3 to cursor3 + count - 1 address mounts.
     */
    private int count;
    /**
     * Flower-count list of the marriage flow. While set, it is painted and keyed instead of
     * ringMenu, and its selected index picks the countLabels entry that request 23/1 sends.
     */
    private ScrollList confirmMenu;
	/**
	 * 当前选中魂魄装备的价格
	 */
	private int cost;
    /**
     * Per-entry action list of the consignment list pages, built from a picked subset of
     * menuItems. Handlers read selectedIndex against that subset, not against menuItems itself.
     */
    private ScrollList actionMenu;
    /**
     * Set through markLoaded from outside and cleared by setMode(1) and setMode(2). paintChecker
     * draws the search page only while it is true and items is not null, and the stage 1 key
     * handler ignores item entries until then.
     */
    private boolean loaded;
    /**
     * State of the plain NPC talk menu, where -1 shows the menu. handleQuestKey stores the chosen
     * row here and puts -1 back when a requirement fails. paintNpc draws only at -1, and
     * clearState resets it.
     */
    private int maxStock;
	/**
	 * 物品编号到单价的映射
	 */
	private Hashtable cache;
    /**
     * Search form built by setMode(1): a category spinner over slotNames, a quality spinner over
     * colorNames, three text fields and a note. Its listener is a LevelInputListener holding this
     * instance. getOpenDialog and clearOpenDialog expose the form to outside code.
     */
    private AccountForm fallbackUi;
    /**
     * Text field of the search form, exposed through getShopList.
     */
    private TextInputField nameInput;
	/**
	 * 提示用文字
	 */
	private String message;
    /**
     * Guild state: -1 shows the menu, and 1 shows the record query options, the date input or the
     * record pages. onStageAction sets it, and paintFaction and handleViewKey switch on it.
     */
    private int actionState;
    private ScrollList detailMenu;
    private ScrollList choiceMenu;
    /**
     * Quantity per smith upgrade row, parallel to slots. Row 0 holds 1 or 2 items and rows 1 and 2
     * hold 1. The upgrade request and both the success and the failure reply read these counts.
     */
    private int[] slotCounts;
    /**
     * Scrollable text built from reply 21/15. While it is non-null, paintFaction draws it and
     * handleViewKey treats keys as page turns; back drops it.
     */
    private RichText effect;
    private int maxLevel;
    /**
     * Forgeable equipment from reply 17/22, each entry with its material text appended. It
     * replaces the NPC inventory, so context lists it in mode -3.
     */
    private ItemBag craftList;
    private PixelImage image;
    /**
     * Money the player offers in a trade, typed digit by digit through limitNumber on the money
     * row. It is capped at the player's money and then copied to itemPool.money.
     */
    private int amount;
    /**
     * Class picker of the skill master. While it is non-null, paintSkill draws only it and
     * handleKey9 sends a class-specific stock request from it. Reply 8/2 clears it once the stock
     * list opens.
     */
    private ScrollList dialog;
    /**
     * Equipment comparison text opened from the search list. While set, paintChecker draws it over
     * the list, and keys 8192 and 16384 close it.
     */
    private RichText listView;
    /**
     * Status line scrolled above the trade panels. initTrade and setTradeState set one text per
     * state.
     */
    private String dealerName;
    private SpinnerChoice categoryList;
    private TextInputField maxLevelInput;
    /**
     * Translucent backdrops made lazily by initImages and drawn by drawPanel behind the
     * consignment pages. clearImages drops them together with frameImage2.
     */
    private PixelImage frameImage;
    private PixelImage leftImage;
    // 高亮
    private PixelImage frameImage2;
    /**
     * Selected entry of the consignment list. Indexes below cursor3 address items and grid
     * directly; higher ones address extraCards at cursorIndex - cursor3 but still use
     * grid[cursorIndex] for the listing id, type and price.
     */
    private int cursorIndex;
    /**
     * Index of the first visible list row, kept a multiple of 5 by handleScroll. drawSaleList puts
     * the selector at screen row cursorIndex - countValue and shows entries countValue to
     * countValue + 4.
     */
    private int countValue;
    /**
     * Type code of the listing last bought, cancelled or detailed, copied from
     * grid[cursorIndex][1] before sending. Replies 16/3 and 16/5 read a Horse when it is 8 and an
     * item otherwise; setForgeState(0) sets it to 0.
     */
    private int selectedCount;
    /**
     * Date text of the 21/15 request. onStageAction(1) empties it, and handleViewKey stores the
     * typed number after the six-digit and month checks pass.
     */
    private String inputText;
    /**
     * Smith state: -1 menu, 0 element upgrade, 1 dismantle, 2 forging, 3 refining, 4 equipment
     * upgrade, matching the elementOptions order. setForgeState sets it, and paintSmith and
     * handleCraftKey switch on it.
     */
    private int lastY;
    /**
     * Frame counter of the hint scrolling in paintSmith. At 19 the hint restarts from the top if
     * it was fully shown; from 20 on it scrolls on every frame until its end resets the counter.
     */
    private int frame;
    private ScrollList accountList;
    /**
     * Replace-or-cancel menu built from buttonLabels for a filled row of the consignment setup or
     * of the trade offer. Index 0 replaces the row's content and index 1 clears it.
     */
    private ScrollList activeMenu;
    /**
     * Forging query values. chosenPart is the class index from infoPanel, chosenLevel the slot
     * code from levelSteps, and chosenCount the level from levelRequirements. Request 17/22 writes
     * them as part, count, level.
     */
    private int chosenPart = 0;
    private int chosenLevel = -1;
    private int chosenCount = 0;
    private PixelImage backgroundImage;
    /**
     * Own offered items on the left trade panel, rebuilt from itemPool in equipment, prop, skill
     * order after each change. Panel row i shows bagSlots[i - 1], so row 0 stays free for the
     * mount.
     */
    private ItemSlot2[] bagSlots;
    /**
     * Partner's offered items from reply 10/-8, filled in the same equipment, prop, skill order
     * and shown on the right panel.
     */
    private ItemSlot2[] boughtItems;
    /**
     * Own trade offer. The 8192 key in state 0 sends its money and item lists, and reply 10/10
     * subtracts them from the inventory.
     */
    private ItemBag itemPool;
    private int selectedIndex;
    private int bagCount;
    /**
     * Marriage state: -1 shows the NPC menu, and -2 shows the ring list and, once a ring is
     * chosen, the flower-count list.
     */
    private int sortOrder;
    private String title;
    /**
     * Set when the trade enters state 0 or 2 and cleared when confirmation 10/9 is sent, so the
     * confirmation goes out once per state 2.
     */
    private boolean locked;
    /**
     * Shared flag whose meaning depends on the active screen. In the consignment, smith and trade
     * screens it means a bag or list picker is open over the page; in the shop and skill flows it
     * is not read.
     */
    private boolean visible;
    // 0左边，1右边
    private int activeSide;
    private boolean dirty;
    /**
     * Current NPC menu list. It is public so other code can reach it; onLeave and releaseResources
     * drop it.
     */
    public ScrollList menu;
    private ScrollList listMenu;
    /**
     * Set when reply 16/6 has filled the listing detail fields. drawSaleDetail is shown over the
     * list, and the next 8192 or 16384 key clears it together with the detail text.
     */
    private boolean busy;
    /**
     * Raw label of each menu row, parallel to menuItems2, passed by startTalk as the script
     * argument. For task rows it lacks the bracketed suffix that menuItems2 shows.
     */
    private String[] itemLabels;
	/**
	 * 各菜单项的条件状态：0=等级不足, 1=声望不足
	 */
	private int[] itemIds;
	/**
	 * 各菜单项的等级要求
	 */
	private int[] itemSlots;
    /** 主引擎实例 */
    private MainCanvas context2 = MainMIDlet.gameEngine;
	/**
	 * 交易按钮标签，默认为"替换"和"取消"
	 */
	private String[] buttonLabels = {
		"替换", "取消"
	};
	/**
	 * 职业名称数组
	 */
	private final String[] classNames = {"狂战士", "武士", "神射手", "道士"};
    //-------------------------------------------------------------------------
    // 背包系统成员
    //-------------------------------------------------------------------------
	/**
	 * 寄售物品槽
	 */
	private ItemSlot2[] slots = null;
    /**
     * Listing actions. ScrollList.pickStrings selects subsets by index, such as {1, 2, 4}, {0, 1,
     * 2} or {1, 3}, and each handler reads selectedIndex against the subset it built.
     */
    private String[] menuItems = {"\u7269\u54c1\u5c5e\u6027", "\u8be6\u7ec6\u4fe1\u606f", "\u8d2d\u4e70",
            "\u53d6\u6d88\u5bc4\u552e", "\u6bd4\u8f83"};
    /**
     * Kinds offered when an empty consignment slot is selected. handleCheckerKey maps index 0, 1
     * and 2 to bag filters -13, -4 and -14.
     */
    private String[] categories = { "物品", "技能", "装备" };
	/**
	 * 寄售价格表：每行为 [数量, 单价]
	 */
	private int[][] priceTable = null;
	/**
	 * 选中要寄售的骑宠
	 */
	private Horse pendingPet = null;
    /**
     * Category names of the search form's spinner. slotIds holds the type code at the same index,
     * and paintChecker uses an entry as the page title.
     */
    private final String[] slotNames = {"\u5934", "\u9888", "\u80f8", "\u811a", "\u9970\u7269", "\u5de6\u624b", "\u53f3\u624b",
            "\u53cc\u624b", "\u88e4\u5b50", "\u80a9\u8180", "\u9053\u5177", "\u6280\u80fd\u4e66", "\u5143\u7d20",
            "\u9a91\u5ba0", "\u7f30\u7ef3", "\u97ad\u5b50", "\u978d\u5b50"};
    /**
     * Negative pseudo codes for search categories that are not equipment slots. findEquipTemplate
     * accepts only non-negative codes, so these never yield a comparison template.
     */
    private int typeProp = -1;
    private int typeSkillBook = -2;
    private int typeElement = -3;
    private int typeMount = -4;
    // One type id per entry of slotNames
    private final int[] slotIds = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, typeProp, typeSkillBook, typeElement, typeMount, 11, 12, 13};
	/**
	 * 颜色标签数组
	 */
	private final String[] colorNames = {"全部", "白色", "绿色", "黄色", "橙色", "紫色"};
	/**
	 * 当前选中的颜色索引
	 */
	private int colorFilter = 0;
    /**
     * Quality filter codes parallel to colorNames: index 0 gives -1 and indexes 1 to 5 give 0 to
     * 4. They are exposed through getLevelFilters.
     */
    private final int[] colorCodes = {-1, 0, 1, 2, 3, 4};
    /**
     * Own offer has been sent in the trade (states 1 and 2). While set, the cursor cannot reach
     * the money row and the left panel gets a border frame.
     */
    private boolean ready = false;
    /**
     * Slot names of the second forging list. levelSteps gives the code sent for each index.
     */
    private final String[] equipSlotNames = {"\u5934\u76d4", "\u80f8\u7532", "\u978b\u5b50", "\u76fe\u724c", "\u6b66\u5668",
            "\u62a4\u817f", "\u62ab\u98ce"};
    /**
     * Level names of the third forging list. levelRequirements holds the number sent for the same
     * index, e.g. index 3 sends 60.
     */
    private final String[] levelNames = {"15\u7ea7", "30\u7ea7", "45\u7ea7", "60\u7ea7", "70\u7ea7", "80\u7ea7", "85\u7ea7",
            "90\u7ea7", "95\u7ea7"};
    /**
     * One hint per smith upgrade row, shown in hintText when cursor2 moves. Its three entries
     * match the three slots and the three categoryNames.
     */
    private final String[] helpTexts = {"\u602a\u7269\u6389\u843d\u7684\u5b9d\u77f3\u3002\u76f8\u540c\u76842\u4e2a\u5b9d\u77f3\u6709\u4e00\u5b9a\u51e0\u7387\u53ef\u4ee5\u5408\u6210\u4e00\u4e2a\u66f4\u9ad8\u7ea7\u7684\u5b9d\u77f3\u3002",
            "\u5b9d\u77f3\u5347\u7ea7\u5931\u8d25\u65f6\u4fdd\u62a4\u5143\u7d20\u5347\u7ea7\u77f3\u548c\u4f4e\u7ea7\u5143\u7d20\u4e0d\u53d7\u635f\u574f\u3002\u5b9d\u77f3\u5347\u7ea7\u65f6\u82e5\u4f7f\u7528\u4fdd\u62a4\u77f3\uff0c\u6bcf\u5931\u8d25\u4e00\u6b21\u4fdd\u62a4\u77f3\u6d88\u5931\u4e00\u4e2a\u3002\u4fdd\u62a4\u77f3\u53ef\u5728\u5546\u57ce\u8d2d\u4e70\u3002",
            "\u4e00\u4e2a\u4f4e\u7ea7\u5143\u7d20\u548c\u4e00\u4e2a\u5143\u7d20\u5347\u7ea7\u77f3\u53ef\u5408\u6210\u4e00\u4e2a\u66f4\u9ad8\u7ea7\u7684\u5b9d\u77f3\uff0c\u6bcf\u5bf9\u5355\u4e2a\u4f4e\u7ea7\u5143\u7d20\u5347\u7ea7\u4e00\u6b21\u6d88\u8017\u4e00\u4e2a\u5143\u7d20\u5347\u7ea7\u77f3\u3002\u4fdd\u62a4\u77f3\u53ef\u5728\u5546\u57ce\u8d2d\u4e70\u3002"};
    /**
     * Level numbers sent for each entry of levelNames, e.g. index 0 sends 15 and index 8 sends 95.
     */
    private final int[] levelRequirements = {15, 30, 45, 60, 70, 80, 85, 90, 95};
    /**
     * Slot codes parallel to equipSlotNames, e.g. index 2 sends 3 and index 6 sends 10.
     */
    private final int[] levelSteps = {0, 2, 3, 6, 7, 9, 10};
    /**
     * Row labels of the element-upgrade page. Rows 1 and 2 carry the two special item names that
     * handleCraftKey and the replies require in those rows.
     */
    private String[] categoryNames = {"\u4f4e\u7ea7\u5143\u7d20", GameConstants.specialItemNames[2], GameConstants.specialItemNames[1]};
    /**
     * Name of the equipment picked for forging, used as the key into cache2 for its materials.
     */
    private String craftTarget = null;
    /**
     * Query options of the guild record request. Index 2 first asks for a typed six-digit number;
     * the others send at once.
     */
    private String[] dateOptions = {"\u6309\u5f53\u5929\u67e5\u8be2", "10\u5929\u67e5\u8be2",
            "\u6307\u5b9a\u5e74\u6708\u67e5\u8be2"};
    /**
     * One-element array handed to drawScrollingText on each frame together with the status text;
     * it starts at -240.
     */
    private int[] offsets = {-240};
    /**
     * Border patch used for the ready frames around the trade panels.
     */
    private final int[][] borderPatch = MainCanvas.borderPatch;
    /**
     * Ring names shown once the marriage checks pass; the chosen name is the first string of
     * request 23/1.
     */
    private final String[] ringNames = {"\u7ea2\u5b9d\u77f3\u6212\u6307", "\u9ec4\u91d1\u6212\u6307",
            "\u767d\u91d1\u6212\u6307", "\u94bb\u77f3\u6212\u6307"};
    /**
     * Flower-count entries shown after a ring is chosen. countLabels holds the string sent for
     * each index.
     */
    private final String[] flowerNames = {"1\u6735\u6367\u82b1", "9\u6735\u6367\u82b1", "99\u6735\u6367\u82b1",
            "999\u6735\u6367\u82b1"};
    private final String[] countLabels = {"1", "9", "99", "999"};
	/**
	 * 当前交易阶段：-1=菜单, 0=买技能, 1=卖物品, 2=购回
	 */
	private int pendingBuffer;
	/**
	 * 商店阶段标记，决定当前展示的界面类型
	 */
	private int itemSlot;
	/**
	 * 魂魄装备界面阶段
	 */
	private int cols;
  /**
   * Extra int written into soul-equipment request 15/3; handleKeyOld resets it to 0.
   */
  private int swapIndex;
	/**
	 * 寄售界面阶段：-1=菜单, 0=寄售, 1=列表, 2=我的寄售
	 */
	private int stage;
	/**
	 * 寄售列表中选中的行
	 */
	private int cursor2;
	/**
	 * Category picker opened on an empty consignment slot. While set, it takes keys before
	 * activeMenu and the bag picker.
	 */
	private ScrollList confirmDialog;
    /**
     * Material rows per forgeable equipment name from reply 17/22, each row being {item name,
     * count as text}. Reply 17/23 and paintSmith read it by craftTarget.
     */
    private Hashtable cache2;
    /**
     * Listing detail read from reply 16/6 in the order actionTitle, auctionPrice, auctionCount,
     * auctionStart, auctionEnd, message. drawSaleDetail shows auctionPrice after the title and
     * auctionCount as the money badge.
     */
    private String actionTitle;
    private int auctionPrice;
    private int auctionCount;
    private long auctionStart;
    private long auctionEnd;
  /**
   * Number of pages of the guild record text. It is 1 when the text is shorter than a page,
   * otherwise lines divided by goldCost rounded up, e.g. 20 lines at 8 per page give 3.
   */
  private int helpPageCount;
    /**
     * Full-screen translucent layer behind the record pages, made on the first record reply and
     * dropped on back or on close.
     */
    private PixelImage banner;
    /**
     * Partner's offer from reply 10/-8; reply 10/10 adds it to the inventory.
     */
    private ItemBag incomingPool;
    /**
     * Set when the partner's offer has arrived. Reply 10/8 then moves straight to state 2, and the
     * right panel gets a border frame.
     */
    private boolean busy2;
    /**
     * Shared DepotMenu used to pick mounts and to hold their info panels and previews.
     */
    private DepotMenu detailView;
    /**
     * Forging chooser, outermost first: infoPanel lists classes, detailPanel lists slots and
     * choicePanel lists levels. paintSmith and handleCraftKey act on the innermost one that is
     * set.
     */
    private ScrollList infoPanel;
	private ScrollList choicePanel;
	private ScrollList detailPanel;
  private RichText hintText;
    /**
     * Option list of the guild record query, built by onStageAction(1) from dateOptions.
     */
    private ScrollList inputField;
  /**
   * Text field of the search form, exposed through getBagList.
   */
  private TextInputField bagList;
  /**
   * Quality spinner of the search form, exposed through getInfoPanel.
   */
  private SpinnerChoice helpInfo;
    private ScrollList ringMenu;
    /** 交易状态 */
    private int maxQuantity;
    /**
     * Highlight bar of the element-upgrade page. It is created by setForgeState(0) and dropped
     * after the upgrade reply, after a failure or on back.
     */
    private PixelImage background;
    /**
     * Number of item entries in the consignment list, equal to items.length after a list reply.
     * Entries from this index on are mounts.
     */
    private int cursor3;
    /**
     * Labels of the current menu as displayed, parallel to itemLabels, itemIds, itemSlots and
     * labels after setListItems.
     */
    private String[] menuItems2;
    /**
     * Rows of the trade panels: row 0 is the mount, rows 1 to slotCount - 1 are items, and row
     * slotCount is the money row. With 3 there are 2 item rows per side.
     */
    private int slotCount;
    /**
     * Mount the player offers in the trade; closeTrade clears it after onLeave.
     */
    private Horse ownPet;
    /**
     * Mount offered by the partner, from reply 10/-8; an id of -1 is drawn as no mount.
     */
    private Horse otherPet;
    /**
     * True while the DepotMenu mount picker of the trade is open; paintPlayer and handleKey8 hand
     * control to it.
     */
    private boolean autoRefresh;
    /**
     * Avatar of the mount currently shown, built by DepotMenu.buildAvatar. Its rank-based state is
     * set again before each draw.
     */
    private ActorSprite cardInfo;

    {
        // Instance initializer; it runs before the private constructor body of the single
        // instance.
        slotCount = 3;
        ownPet = null;
        otherPet = null;
        autoRefresh = false;

        cardInfo = null;
    }

/**
 * Private, so getInstance is the only way to create the shared instance.
 */
private TradeScreen()
    {
    }

/**
 * Creates each backdrop only when it is missing, so repeated calls from setMode and refreshList
 * reuse the existing images.
 */
private void initImages()
    {
        if(frameImage == null)
            frameImage = PixelImage.createFilled(232, 140, 0x66000000);
        if(leftImage == null)
        {
            leftImage = PixelImage.createFilled(232, MainCanvas.scrollAreaH + MainCanvas.barHeight, 0x66000000);
        }
        if(frameImage2 == null)
        {
            frameImage2 = PixelImage.createFilled(228, MainMIDlet.fontHeight, 0x66000000);
        }
    }

/**
 * Dropping the images lets initImages recreate them at their consignment sizes on the next page.
 */
private void clearImages()
    {
        frameImage = null;
        leftImage = null;
        frameImage2 = null;
    }

/**
 * Actions of an own listing whose menu was picked from menuItems indexes {1, 3}. Row 0 asks for
 * the listing detail and row 1 sends cancel 16/5 with listing id grid[cursorIndex][0].
 */
private void openItemMenu() throws IOException
    {
        switch(actionMenu.selectedIndex)
        {
        case 0:
            openMaterialMenu();
            actionMenu = null;
            break;

        case 1:
            // Cancel request: NPC name, then listing id. The type code is kept so reply 16/5 knows
            // whether an item or a mount comes back.
            PacketBuffer w = new PacketBuffer();
            w.output.writeUTF(context.name);
            w.output.writeInt(grid[cursorIndex][0]);
            Packet2 packet = new Packet((byte)16, (byte)5, context2.player.id, w);
            packet.handler = this;
            context2.connection.sendPacket(packet);
            selectedCount = grid[cursorIndex][1];
            break;

        default:
            break;
        }
    }

/**
 * Same as openItemMenu for menus picked from {0, 1, 3}: row 0 fetches the full item data, row 1
 * the detail and row 2 cancels the listing.
 */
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
            // Cancel request identical to the one in openItemMenu.
            PacketBuffer w = new PacketBuffer();
            w.output.writeUTF(context.name);
            w.output.writeInt(grid[cursorIndex][0]);
            Packet2 packet = new Packet((byte)16, (byte)5, context2.player.id, w);
            packet.handler = this;
            context2.connection.sendPacket(packet);
            selectedCount = grid[cursorIndex][1];
            break;

        default:
            break;
        }
    }

/**
 * Fetches full data for the selected entry so that it replaces the entry built from the list
 * reply. Items use a request whose group follows their class; mounts use 28/9. readPacket writes
 * the result back at cursorIndex.
 */
private void openEquipMenu() throws IOException
    {
        Packet2 packet;
        // Entries below cursor3 are items; the rest are mounts at cursorIndex - cursor3.
        if(cursorIndex < cursor3)
        {
            // Item id and time-limit id identify the stack. Equipment uses 4/5, props 5/4 and
            // skills 6/5, matching the cases in readPacket.
            Sprite item = items[cursorIndex].getItem();
            PacketBuffer w = new PacketBuffer();
            w.output.writeInt(item.id);
            w.output.writeInt(items[cursorIndex].timeLimitId);
            if(item instanceof Equipment)
                packet = new Packet((byte)4, (byte)5, context2.player.id, w);
            else
            if(item instanceof Prop)
                packet = new Packet((byte)5, (byte)4, context2.player.id, w);
            else
            if(item instanceof Skill)
                packet = new Packet((byte)6, (byte)5, context2.player.id, w);
            else
                packet = null;
            packet.handler = this;
            context2.connection.sendPacket(packet);
        } else
        {
            Horse horse = extraCards[cursorIndex - cursor3];
            PacketBuffer w = new PacketBuffer();
            w.output.writeInt(horse.id);
            packet = new Packet((byte)28, (byte)9, context2.player.id, w);
            packet.handler = this;
            context2.connection.sendPacket(packet);
        }
    }

/**
 * Requests listing detail 16/6 for the selected listing id. readPacket fills the detail fields and
 * sets busy so that they are drawn.
 */
private void openMaterialMenu() throws IOException
    {
        PacketBuffer w = new PacketBuffer();
        w.output.writeUTF(context.name);
        w.output.writeInt(grid[cursorIndex][0]);
        Packet2 packet = new Packet((byte)16, (byte)6, context2.player.id, w);
        packet.handler = this;
        context2.connection.sendPacket(packet);
    }

private void clearText()
    {
        actionTitle = null;
        message = null;
    }

/**
 * Requests the player's own listings (16/4) with an empty body. The cursor and the page return to
 * the top because the old indexes no longer match the new list.
 */
private void sendRefresh()
    {
        cursorIndex = 0;
        countValue = 0;
        PacketBuffer w = new PacketBuffer();
        Packet2 packet = new Packet((byte)16, (byte)4, context2.player.id, w);
        packet.handler = this;
        context2.connection.sendPacket(packet);
    }

/**
 * Search request 16/2. After the NPC name it writes queryYear, pageIndex, mode, cursor and
 * queryTag, and the cursor restarts at the top for the new result list.
 */
private void sendQuery()
        throws IOException
    {
        cursorIndex = 0;
        countValue = 0;
        PacketBuffer w = new PacketBuffer();
        w.output.writeUTF(context.name);
        w.output.writeInt(queryYear);
        w.output.writeInt(pageIndex);
        w.output.writeInt(mode);
        w.output.writeInt(cursor);
        w.output.writeUTF(queryTag);
        Packet2 packet = new Packet((byte)16, (byte)2, context2.player.id, w);
        packet.handler = this;
        context2.connection.sendPacket(packet);
    }

// True when a pet is selected whose entry allows it, or when any count in the table is zero
private boolean hasNoPrice()
    {
        if(pendingPet == null || priceTable[4][1] != 0)
        {
            Enumeration values = cache.elements();
            // Counts down from the cache size, so the loop reads each value once and returns false
            // after the last one.
            int remaining = cache.size();
            do
            {
                if(--remaining < 0)
                    return false;
            } while(((Integer)values.nextElement()).intValue() != 0);
            return true;
        }
        return true;
    }

/**
 * True only when no mount and none of the four item slots is chosen; submitting then shows an
 * error instead of sending.
 */
private boolean isAllSlotsEmpty()
    {
        if(pendingPet == null)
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

/**
 * Two presses: the first opens the quantity input, and the second sends purchase 10/1 with the
 * typed count. The packet args carry the ItemSlot2 that reply 10/1 adds to the bag.
 */
private void handleBuy() throws IOException
    {
        // A buy-back starts at the NPC's held count capped at 99, with that count as maximum; a
        // normal purchase starts at 1. E.g. 150 held gives 99 with maximum 150.
        int maxCount = 99;
        if(!context2.inputActive)
        {
            context2.resetInput();
            context2.setPanelLabel("\u6570\u91cf:");
            if(menuItems2[menu.selectedIndex].equals("\u8d2d\u56de"))
            {
                int available = TradeScreen.context.currentItem().count;
                context2.inputValue = available <= 99 ? available : maxCount;
                context2.inputMaxValue = available;
            } else
            {
                context2.inputValue = 1;
            }
        } else
        {
            Sprite item = TradeScreen.context.currentItem().getItem();
            if(context2.inputValue == 0)
            {
                context2.showError("\u8bf7\u586b\u5199\u8d2d\u4e70\u6570\u91cf");
            } else
            {
                PacketBuffer w = new PacketBuffer();
                // A buy-back writes -1 where a normal purchase writes the shop's stock limitId.
                if(menuItems2[menu.selectedIndex].equals("\u8d2d\u56de"))
                    w.output.writeInt(-1);
                else
                    w.output.writeInt(TradeScreen.context.data.inventory.limitId);
                w.output.writeInt(item.getCategory());
                w.output.writeInt(TradeScreen.context.currentItem().bound ? 1 : 0);
                w.output.writeInt(item.id);
                w.output.writeInt(context2.inputValue);
                w.output.writeInt(TradeScreen.context.currentItem().timeLimitId);
                // Request 10/1: stock id or -1, category, bound flag, item id, quantity and
                // time-limit id.
                Packet packet = new Packet((byte)10, (byte)1, context2.player.id, w);
                packet.setArgs(new Object[]{new ItemSlot2(item, context2.inputValue, TradeScreen.context.currentItem().bound, TradeScreen.context.currentItem().timeLimitId)});
                packet.handler = this;
                context2.connection.sendPacket(packet);
            }
        }
    }

/**
 * Sells the selected bag item. A stack of exactly one is sold at once with quantity 1 after the
 * checks; any other stack uses two presses, the first opening the quantity input and the second
 * sending 10/2.
 */
private void handleSell() throws IOException
    {
        // Quantity-one shortcut. It returns after sending or after a failed check, so the input
        // path below runs for other stacks, or when the typed value exceeds the count.
        if(context2.player.currentItem() != null && context2.player.currentItem().count == 1)
        {
            Sprite item = context2.player.currentItem().getItem();
            if(item == null)
                return;
            if(context2.inputValue <= context2.player.currentItem().count)
            {
                // Props with a non-zero premiumType are refused before any price check.
                if(item instanceof Prop && ((Prop)item).premiumType != 0)
                {
                    context2.showError("\u589e\u503c\u9053\u5177\u4e0d\u80fd\u5356");
                    return;
                }
                // Items with price 0 cannot be sold unless they are skills.
                if(item.price == 0 && !(item instanceof Skill))
                {
                    context2.showError("\u6b64\u7269\u54c1\u65e0\u6cd5\u5356\u51fa");
                    return;
                }
                // Time-limited stacks (isStacked) are refused as well.
                if(isStacked(context2.player.currentItem()))
                {
                    context2.showError("\u6b64\u7269\u54c1\u65e0\u6cd5\u5356\u51fa");
                    return;
                }
                PacketBuffer w = new PacketBuffer();
                w.output.writeUTF(TradeScreen.context.name);
                w.output.writeInt(item.getCategory());
                w.output.writeInt(context2.player.currentItem().bound ? 1 : 0);
                w.output.writeInt(item.id);
                w.output.writeInt(1);
                w.output.writeInt(context2.player.currentItem().timeLimitId);
                Packet packet = new Packet((byte)10, (byte)2, context2.player.id, w);
                // Reply 10/2 reads the sprite, the quantity and the bound flag from these args to
                // move the units into the NPC's buy-back bag.
                packet.setArgs(new Object[]{item, new Integer(1), new Integer(context2.player.currentItem().bound ? 1 : 0)});
                packet.handler = this;
                context2.connection.sendPacket(packet);
                return;
            }
            context2.showError("\u60a8\u6ca1\u6709\u8fd9\u4e48\u591a\u7269\u54c1");
        }
        if(!context2.inputActive)
        {
            context2.resetInput();
            context2.setPanelLabel("\u6570\u91cf:");
            // Quantity starts at the owned count capped at 99. The panel sits at x 120 on side 0
            // and is shifted left by its own width on side 1.
            int available = context2.player.currentItem().count;
            context2.inputValue = available > 99 ? 99 : available;
            context2.inputMaxValue = available;
            context2.setPanelPosition(context2.player.activeSide == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
        } else
        if(context2.player.currentItem() != null)
        {
            Sprite item = context2.player.currentItem().getItem();
            if(context2.inputValue == 0)
            {
                context2.showError("\u8bf7\u586b\u5199\u5356\u51fa\u6570\u91cf");
            } else
            if(item instanceof Prop && ((Prop)item).premiumType != 0)
            {
                context2.showError("\u589e\u503c\u9053\u5177\u4e0d\u80fd\u5356");
            } else
            if(context2.inputValue > context2.player.currentItem().count)
            {
                context2.showError("\u60a8\u6ca1\u6709\u8fd9\u4e48\u591a\u7269\u54c1");
            } else
            if(item.price == 0 && !(item instanceof Skill))
            {
                context2.showError("\u4efb\u52a1\u7269\u54c1\u4e0d\u80fd\u5356");
            } else
            if(isStacked(context2.player.currentItem()))
            {
                context2.showError("\u6b64\u7269\u54c1\u65e0\u6cd5\u5356\u51fa");
            } else
            {
                PacketBuffer w = new PacketBuffer();
                w.output.writeUTF(TradeScreen.context.name);
                w.output.writeInt(item.getCategory());
                w.output.writeInt(context2.player.currentItem().bound ? 1 : 0);
                w.output.writeInt(item.id);
                w.output.writeInt(context2.inputValue);
                w.output.writeInt(context2.player.currentItem().timeLimitId);
                Packet packet = new Packet((byte)10, (byte)2, context2.player.id, w);
                packet.setArgs(new Object[]{item, new Integer(context2.inputValue), new Integer(context2.player.currentItem().bound ? 1 : 0)});
                packet.handler = this;
                context2.connection.sendPacket(packet);
            }
        }
    }

/**
 * Static setter that gives outside code access to a private query field; it returns the value it
 * stores so it can be used inside an expression.
 */
static int setQueryYear(TradeScreen ui, int value)
    {
        ui.queryYear = value;
        return value;
    }

static String setQueryText(TradeScreen ui, String value)
    {
        ui.queryTag = value;
        return value;
    }

/**
 * Draws the task icon of each visible menu row whose itemIds entry is non-negative; that value
 * indexes ItemMenu.tskFiles. Own action rows carry -1 and get no icon.
 */
private void drawSlots(GraphicsBase g, int x, int y, int start, int count)
    {
        // start is the list's scroll offset and count its visible rows, so screen row i shows
        // entry start + i; the loop also stops at the last entry.
        for(int i = 0; i < count && start + i <= itemIds.length - 1; i++)
        {
            if(itemIds[start + i] >= 0)
                ItemMenu.tskFiles[itemIds[start + i]].draw(g, x + 10, ScrollList.calcRowOffset(itemIds.length) + y + MainMIDlet.fontHeight + MainMIDlet.fontHeight * i - 3);
        }
    }

/**
 * Common frame of the consignment pages: a detail box on the right, a picture box on the left and
 * the list area below.
 */
private void drawPanel(GraphicsBase g, String title)
    {
        MainCanvas.drawTitle(g, title);
        if(frameImage != null)
            frameImage.draw(g, 5, 25, 20);
        if(leftImage != null)
            leftImage.draw(g, 5, 167, 20);
        MainCanvas.drawBox(g, 123, 25, 116, 140, MainCanvas.frameColors, -1);
        MainCanvas.drawBox(g, 5, 25, 116, 140, -1);
    }

/**
 * Builds the menu arrays. The given action labels come first with status -1, then an optional
 * header row, then one row per script task from context labelled "name [valuesB]". Five arrays
 * stay aligned: menuItems2 (display), itemLabels (raw names for scripts), itemIds (status and
 * icon, from valuesA), itemSlots (from valuesB) and labels (text from labelsB).
 */
private final void setListItems(String[] suffixLabel)
    {
        String header = "";
        // Actor status 12 picks one header label; otherwise the actor's variant is used, or a
        // default label when it has none. The header stays empty, and is left out, when
        // unusedCount is 0.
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
            // Action rows use one all -1 array for both itemIds and itemSlots; both are only read
            // afterwards.
            int fill[] = new int[suffixLabel.length];
            for(int i = 0; i < fill.length; i++)
                fill[i] = -1;

            menuItems2 = suffixLabel;
            itemIds = fill;
            itemSlots = fill;
            itemLabels = menuItems2;
            labels = new String[suffixLabel.length];
            for(int i = 0; i < labels.length; i++)
                labels[i] = "";

        } else
        {
            menuItems2 = new String[0];
            itemLabels = menuItems2;
            itemIds = new int[0];
            itemSlots = new int[0];
            labels = new String[0];
        }
        // Task data from context: labels holds the names, valuesA the status, valuesB the number
        // shown in brackets and used as the level requirement, and labelsB the text shown for a
        // reputation requirement.
        String nameList[] = context.labels;
        int levelsArr[] = context.valuesA;
        int countsArr[] = context.valuesB;
        String labelsArr[] = context.labelsB;
        int listLength = 0;
        // listLength counts the optional header plus the task rows; with neither, only the action
        // rows remain.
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
                // When a header exists, slot 0 is already filled (a non-null name, level -1, an
                // empty label), so the copies start at index 1; otherwise they start at 0. E.g. a
                // header plus tasks A and B gives {header, A, B}.
                System.arraycopy(trimmedLabels, 0, joinedNames, joinedNames[0] != null ? 1 : 0, trimmedLabels.length);
                System.arraycopy(levelsArr, 0, paddedLevels, paddedLevels[0] == -1 ? 1 : 0, levelsArr.length);
                System.arraycopy(countsArr, 0, paddedCounts, paddedCounts[0] == -1 ? 1 : 0, countsArr.length);
                System.arraycopy(labelsArr, 0, paddedLabels, paddedLabels[0] != null ? 1 : 0, labelsArr.length);
                System.arraycopy(nameList, 0, joinedLabels, joinedLabels[0] != null ? 1 : 0, nameList.length);
            }
            // Action rows go first and the header and task rows after them, e.g. actions {x, y}
            // and task A give menuItems2 {x, y, header, "A [n]"}.
            String mergedNames[] = new String[menuItems2.length + joinedNames.length];
            String mergedLabels[] = new String[itemLabels.length + joinedLabels.length];
            int mergedLevels[] = new int[itemIds.length + paddedLevels.length];
            int mergedCounts[] = new int[itemSlots.length + paddedCounts.length];
            String mergedSuffix[] = new String[labels.length + paddedLabels.length];
            System.arraycopy(menuItems2, 0, mergedNames, 0, menuItems2.length);
            System.arraycopy(joinedNames, 0, mergedNames, menuItems2.length, joinedNames.length);
            System.arraycopy(itemLabels, 0, mergedLabels, 0, itemLabels.length);
            System.arraycopy(joinedLabels, 0, mergedLabels, itemLabels.length, joinedLabels.length);
            System.arraycopy(itemIds, 0, mergedLevels, 0, itemIds.length);
            System.arraycopy(paddedLevels, 0, mergedLevels, itemIds.length, paddedLevels.length);
            System.arraycopy(itemSlots, 0, mergedCounts, 0, itemSlots.length);
            System.arraycopy(paddedCounts, 0, mergedCounts, itemSlots.length, paddedCounts.length);
            System.arraycopy(labels, 0, mergedSuffix, 0, labels.length);
            System.arraycopy(paddedLabels, 0, mergedSuffix, labels.length, paddedLabels.length);
            menuItems2 = mergedNames;
            itemLabels = mergedLabels;
            itemIds = mergedLevels;
            itemSlots = mergedCounts;
            labels = mergedSuffix;
        }
    }

/**
 * Not allowed in consignment or trade: props of category 1 whose attribute 1 is 0, bound items,
 * and time-limited items.
 */
public static boolean isNotSellable(ItemSlot2 slot)
    {
        return slot.getItem().getCategory() == 1 && ((Prop)slot.getItem()).attributes[1] == 0 || slot.bound || isStacked(slot);
    }

static int[] getSlotIds(TradeScreen ui)
    {
        return ui.slotIds;
    }

    /**
     * Second reply path for some request groups. It returns a trade to state 0, a consignment page
     * or the guild flow to its menu, shows the guild-name form again, or applies the result of a
     * failed 17/11 element upgrade.
     */
    @Override
    public final void writePacket(Packet2 message) throws IOException {
        Packet packet = (Packet) message;
        byte group = packet.group;
        byte subtype = packet.subtype;
        byte cmd = packet.cmd;
        DataInputStream data = packet.payload.input;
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
                this.setMode(-1);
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
                    this.context2.player.data.inventory.addMoney(-data.readInt());
                    if (this.slots[1] != null && this.slots[1].getItem().name.equals(GameConstants.specialItemNames[2])) {
                        this.context2.player.data.inventory.addItem(this.slots[1].getItem(), -1, this.slots[1].bound, this.slots[1].timeLimitId);
                    } else {
                        if (this.slots[0] != null) {
                            this.context2.player.data.inventory.addItem(this.slots[0].getItem(), -this.slotCounts[0], this.slots[0].bound, this.slots[0].timeLimitId);
                        }

                        if (this.slots[2] != null) {
                            this.context2.player.data.inventory.addItem(this.slots[2].getItem(), -1, this.slots[2].bound, this.slots[2].timeLimitId);
                        }
                    }

                    this.setForgeState(-1);
                    this.background = null;
                    this.context2.showError("\u953b\u9020\u5931\u8d25");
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
                this.onStageAction(-1);
                break;
            default:
                // Other guild subtypes show the name form again.
                TradeScreen.dialogRef.setShown(true);
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Entered when the player opens an NPC. It makes the NPC's bag block when missing and pushes
     * the service screen named by the actor's nibble 1.
     */
    @Override
    public final void onEnter() {
        if (context.data == null) {
            context.data = new BagBlock(context.name);
        }

        // Each pushed name has a matching init, paint, key and close method in this class, e.g.
        // tChecker uses paintChecker and closeChecker.
        switch (context.actor.getNibble((byte) 1)) {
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
            Screen.pushNew("tNpc");
            // The generic talk screen is removed again when menuItems2 is empty after the push.
            if (this.menuItems2 == null || this.menuItems2.length == 0) {
                Screen.removeByName("tNpc");
            }
        }

    }

    /**
     * Shop painting by pendingBuffer: -1 the menu with task icons, 0 the NPC stock with price and
     * own money, 1 the bag with a quarter-price badge, and 2 the buy-back list.
     */
    public final void paint5(GraphicsBase graphics) {
        short panelY = 160;
        int panelX = 120;
        if (this.menu != null) {
            switch (this.pendingBuffer) {
            case -1:
                this.menu.paint(graphics);
                this.drawSlots(graphics, this.menu.originX, this.menu.originY, this.menu.scrollOffset, this.menu.maxVisibleRows);
                break;
            case 0:
                if (!TradeScreen.context.data.inventory.isEmpty()) {
                    TradeScreen.context.drawTitle(graphics, "\u4e70");
                    if (TradeScreen.context.currentItem() != null) {
                        // The price badge depends on the currency. Prop currency 5 is drawn as
                        // text with its cost, prop currency 4 and equipment currency 2 use face
                        // image 20, and everything else uses face image 23 with the item price.
                        if (TradeScreen.context.currentItem().getItem() instanceof Prop && ((Prop) TradeScreen.context.currentItem().getItem()).currencyType == 5) {
                            graphics.setLayer(5251593);
                            graphics.drawString(new StringBuffer().append("\u4e2a\u4eba\u5e2e\u8d21:").append(((Prop) TradeScreen.context.currentItem().getItem()).cost).toString(), 90, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, 20);
                        } else if (TradeScreen.context.currentItem().getItem() instanceof Prop && ((Prop) TradeScreen.context.currentItem().getItem()).currencyType == 4) {
                            MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[20], ((Prop) TradeScreen.context.currentItem().getItem()).cost, 0);
                        } else if (TradeScreen.context.currentItem().getItem() instanceof Equipment && ((Equipment) TradeScreen.context.currentItem().getItem()).currencyType == 2) {
                            MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[20], ((Equipment) TradeScreen.context.currentItem().getItem()).price, 0);
                        } else {
                            MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], TradeScreen.context.currentItem().getItem().price, 0);
                        }

                        // The quantity panel sits at x 120 on side 0 and is shifted left by its
                        // own width on side 1.
                        this.context2.setPanelPosition(TradeScreen.context.activeSide != 0 ? 120 - this.context2.inputBoxW : panelX, 160, 99);
                        this.context2.paintPanel(graphics);
                    }

                    // Own money is shown unless the item is paid with guild contribution
                    if (TradeScreen.context.currentItem() == null || TradeScreen.context.currentItem().getItem() instanceof Prop && ((Prop) TradeScreen.context.currentItem().getItem()).currencyType != 5 || !(TradeScreen.context.currentItem().getItem() instanceof Prop)) {
                        MainCanvas.drawBadge(graphics, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], this.context2.player.data.inventory.money, 0);
                    }
                }
                break;
            case 1:
                if (this.menuItems2[this.menu.selectedIndex].equals(labelsBuy[1])) {
                    this.context2.player.drawTitle(graphics, "\u5356");
                    MainCanvas.drawBadge(graphics, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], this.context2.player.data.inventory.money, 0);
                    if (this.context2.player.currentItem() != null) {
                        // Selling shows a quarter of the item price by integer division, e.g.
                        // price 101 shows 25.
                        MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], this.context2.player.currentItem().getItem().price / 4, 0);
                        this.context2.setPanelPosition(this.context2.player.activeSide != 0 ? 120 - this.context2.inputBoxW : panelX, panelY, 99);
                        this.context2.paintPanel(graphics);
                    }
                }
                break;
            case 2:
                TradeScreen.context.drawTitle(graphics, "\u8d2d\u56de");
                if (TradeScreen.context.currentItem() != null) {
                    // Buy-back is shown at the full item price.
                    MainCanvas.drawBadge(graphics, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], TradeScreen.context.currentItem().getItem().price, 0);
                    this.context2.setPanelPosition(this.context2.player.activeSide != 0 ? 120 - this.context2.inputBoxW : panelX, panelY, 99);
                    this.context2.paintPanel(graphics);
                }

                MainCanvas.drawBadge(graphics, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], this.context2.player.data.inventory.money, 0);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Success replies, dispatched by group and then subtype. Each case reads its payload in the
     * order the server writes it and updates inventory, money, mounts and screen state. Any
     * Throwable is rethrown unchecked because the method declares none.
     */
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
                // Full data replaces the cached entry at cursorIndex, keeping its listed count.
                // Equipment and props carry a time-limit id after the data; skills get 0.
                items[cursorIndex] = new ItemSlot2(new Equipment(dataInputStream), items[cursorIndex].count, false, dataInputStream.readInt());
                break;
            }
            break;

        case 5: // '\005'
            switch (byte2)
            {
            case 4: // '\004'
                items[cursorIndex] = new ItemSlot2(new Prop(dataInputStream), items[cursorIndex].count, false, dataInputStream.readInt());
                break;
            }
            break;

        case 6: // '\006'
            switch (byte2)
            {
            case 5: // '\005'
                items[cursorIndex] = new ItemSlot2(new Skill(dataInputStream), items[cursorIndex].count, false, 0);
                break;
            }
            break;

        case 8: // '\b'
            switch (byte2)
            {
            case 3: // '\003'
                // Number of upgradeable skills. With 0, an error is shown, itemSource is dropped
                // and the skill master returns to its menu; otherwise that many skills are added
                // to itemSource.
                int i = dataInputStream.readInt();
                if (i == 0)
                {
                    context2.showError("\u60A8\u7684\u6280\u80FD\u226eCf60c27\u65E0\u6CD5\u8FDB\u884C\u5347\u7EA7\u226fC\u6216\u6280\u80FD\u6CA1\u6709\u8FBE\u5230\u226eCf60c27\u5347\u7EA7\u8981\u6C42\u226fC");
                    context.itemSource = null;
                    itemSlot = -1;
                } else
                {
                    for (int k = 0; k < i; k++)
                    {
                        context.itemSource.addItem(new Skill(dataInputStream), 0, false, 0);
                    }

                }
                break;

            case 4: // '\004'
                // Upgrade cost. The player's skill is replaced by the one stored in args, and
                // setStage(2) requests the upgrade list again.
                int j = dataInputStream.readInt();
                context2.player.data.inventory.addMoney(-j);
                context2.player.data.replaceSkill((Skill)packet.args[0]);
                setStage(2);
                context2.showError("\u5347\u7EA7\u6210\u529F\uFF0C\u82B1\u8D39" + j);
                break;

            case 5: // '\005'
                // Cost of the first inn action. Stat slots 2 and 3 are set from getStat(4) and
                // getStat(5), which is the equality handleTaskKey tests before allowing the action
                // again. A cost of 0 shows a different notice.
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
                // The map name and cell coordinates were put in args when request 8/6 was sent and
                // are copied to the player only now.
                context2.player.sessionTag = (String)packet.args[0];
                int ai[] = (int[])packet.args[1];
                context2.player.sessionA = ai[0];
                context2.player.sessionB = ai[1];
                context2.showError("\u590D\u6D3B\u548C\u56DE\u57CE\u70B9\u5DF2\u7ECF\u4FEE\u6539\u6210\u529F");
                break;

            case 2: // '\002'
                // NPC stock: limitId first, then the bag contents. An empty stock returns to the
                // shop menu and removes the stock screens; otherwise the list opens in mode -4 for
                // nibble-3 NPCs and -5 for others.
                ItemBag itembag = new ItemBag();
                itembag.limitId = dataInputStream.readInt();
                itembag.load(dataInputStream);
                context.data.inventory = itembag;
                if (context.data.inventory.isEmpty())
                {
                    runAction(-1);
                    context2.showError("NPC\u7B49\u7EA7\u4E0D\u8DB3,\u6CA1\u6709\u53EF\u51FA\u552E\u7269\u54C1");
                    Screen.removeByName("tFetch");
                    Screen.removeByName("tSkill");
                    Screen.removeByName("tItem");
                } else
                {
                    if (context.actor.getNibble((byte) 1) == 3)
                    {
                        context.openList(-4);
                    } else
                    {
                        context.openList(-5);
                    }
                    // Closes the skill master's class picker, if it is open.
                    dialog = null;
                }
                break;
            }
            break;

        case 10: // '\n'
            switch (byte2)
            {
            case 9: // '\t'
                // Own confirmation accepted; state 3 waits for the partner.
                setTradeState(3);
                break;

            case 10: // '\n'
                // Trade done. The own offer is subtracted and the partner's added, the own mount
                // leaves the stable, which is then compacted, and the received mount is stored
                // with speedBase and stamina set to 0.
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
                // Offer accepted: state 2 if the partner's offer has already arrived (busy2),
                // state 1 otherwise. The cursor returns to row 0.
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
                // Partner's offer: a bag, then a mount id, where -1 means none, followed by the
                // mount data. Items fill boughtItems in equipment, prop, skill order; if the own
                // offer was already sent, both sides are ready and state 2 follows.
                incomingPool = new ItemBag(dataInputStream);
                int l1 = dataInputStream.readInt();
                if (l1 != -1)
                {
                    otherPet = new Horse(l1, dataInputStream);
                } else
                {
                    otherPet = null;
                }
                // Fresh array per offer, so rows from an earlier offer do not remain.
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
                // The bought slot comes from the request args, not from the payload.
                ItemSlot2 itemslot2 = (ItemSlot2)packet.args[0];
                // Skills cost cooldown per unit when their type is 2 and rarity per unit
                // otherwise, e.g. rarity 50 times 3 costs 150. A dialog then appears whose confirm
                // action sends 6/3 with the skill id.
                if (itemslot2.getItem() instanceof Skill)
                {
                    if (((Skill)itemslot2.getItem()).type == 2)
                    {
                        context2.player.data.inventory.addMoney(-((Skill)itemslot2.getItem()).cooldown * itemslot2.count);
                    } else
                    {
                        context2.player.data.inventory.addMoney(-itemslot2.getItem().rarity * itemslot2.count);
                    }
                    context2.player.data.inventory.addItem(itemslot2.getItem(), itemslot2.count, itemslot2.bound, 0);
                    TaskWidget learnPrompt = new TaskWidget("\u4F60\u662F\u5426\u76F4\u63A5\u5B66\u4E60\u8FD9\u4E2A\u6280\u80FD");
                    learnPrompt.setAction(4, "sendPt(true,6,3," + itemslot2.getItem().id + ")");
                    learnPrompt.setCancelAction(25, "!back");
                    learnPrompt.setProperty("listener", DepotMenu.getInstance());
                    MainCanvas.showDialog(learnPrompt);
                } else
                {
                    // Other items: type, price and time-limit id follow. Type 2 is paid by
                    // removing price units of the prop found by name in the bag (all of them if
                    // there are fewer), type 1 changes no money here, and any other type costs
                    // price times count.
                    int k2 = dataInputStream.readInt();
                    int j3 = dataInputStream.readInt();
                    int j1 = dataInputStream.readInt();
                    if (k2 == 2)
                    {
                        new StringBuffer().append("type = ").append(k2).toString();
                        new StringBuffer().append("price = ").append(j3).toString();
                        context2.player.data.inventory.addItem(itemslot2.getItem(), itemslot2.count, itemslot2.bound, j1);
                        ItemSlot2 itemslot2_1 = context2.player.getCombatant().inventory.findByName("\u91D1\u6761", 1, 0);
                        if (itemslot2_1 != null)
                        {
                            if (itemslot2_1.count < j3)
                            {
                                context2.player.getCombatant().inventory.addItem(itemslot2_1.getItem(), -itemslot2_1.count, itemslot2_1.bound, itemslot2_1.timeLimitId);
                            } else
                            {
                                context2.player.getCombatant().inventory.addItem(itemslot2_1.getItem(), -j3, itemslot2_1.bound, itemslot2_1.timeLimitId);
                            }
                        }
                    } else
                    if (k2 == 1)
                    {
                        context2.player.data.inventory.addItem(itemslot2.getItem(), itemslot2.count, itemslot2.bound, j1);
                    } else
                    {
                        context2.player.data.inventory.addMoney(-itemslot2.getItem().price * itemslot2.count);
                        context2.player.data.inventory.addItem(itemslot2.getItem(), itemslot2.count, itemslot2.bound, j1);
                    }
                }
                // Buying from the buy-back list (mode -7) also removes the units from the NPC's
                // buy-back bag and reopens that list.
                if (context.listMode == -7)
                {
                    ((BagBlock)context.data).bag.addItem(itemslot2.getItem(), -itemslot2.count, itemslot2.bound, itemslot2.timeLimitId);
                    context.openList(-7);
                }
                context2.resetInput();
                context2.setPanelLabel("\u6570\u91CF:");
                // The quantity input is reset for the next purchase in the same way handleBuy sets
                // it.
                if (menuItems2 != null && menuItems2[menu.selectedIndex].equals("\u8D2D\u56DE") && context.currentItem() != null)
                {
                    int l = context.currentItem().count;
                    context2.inputValue = l <= 99 ? l : 99;
                    context2.inputMaxValue = l;
                } else
                {
                    context2.inputValue = 1;
                }
                if (itemslot2.getItem() instanceof Prop && ((Prop)itemslot2.getItem()).kind2 == 3)
                {
                    context2.showError("\u8D2D\u4E70\u6210\u529F\uFF0C\u8BF7\u5728\u9A91\u5BA0\u680F\u5185\u67E5\u770B\u6B64\u9A91\u5BA0");
                } else
                {
                    context2.showError("\u8D2D\u4E70\u6210\u529F\uFF0C\u8BF7\u5728\u9053\u5177\u680F\u5185\u67E5\u770B\u6B64\u7269\u54C1");
                }
                break;

            case 2: // '\002'
                // Sell reply: sprite, quantity and bound flag come from args, and the unit price
                // from the payload. Money grows by price times quantity, e.g. 12 times 5 is 60,
                // and the units move into the NPC's buy-back bag.
                Sprite sprite = (Sprite)packet.args[0];
                int i1 = ((Integer)packet.args[1]).intValue();
                int i3 = dataInputStream.readInt();
                context2.player.data.inventory.addItem(sprite, -i1, ((Integer)packet.args[2]).intValue() == 1, 0);
                context2.player.data.inventory.addMoney(i3 * i1);
                // The buy-back bag is created on the first sale.
                if (((BagBlock)context.data).bag == null)
                {
                    ((BagBlock)context.data).bag = new ItemBag();
                }
                ((BagBlock)context.data).bag.addItem(sprite, i1, ((Integer)packet.args[2]).intValue() == 1, 0);
                context2.resetInput();
                context2.setPanelLabel("\u6570\u91CF:");
                if (context2.player.currentItem() != null)
                {
                    int i4 = context2.player.currentItem().count;
                    context2.inputValue = i4 <= 99 ? i4 : 99;
                    context2.inputMaxValue = i4;
                }
                // Clears ItemMenu.ready and reopens the bag list so it shows the reduced stack.
                ItemMenu.ready = false;
                context2.player.openList(-1);
                context2.showError("\u5356\u51FA\u6210\u529F");
                break;
            }
            break;

        case 15: // '\017'
            switch (byte2)
            {
            case 3: // '\003'
                // Soul-equipment exchange: the new equipment and its bound flag arrive.
                Equipment equipment = new Equipment(dataInputStream);
                int j2 = dataInputStream.readInt();
                context2.player.getCombatant().inventory.addItem(equipment, 1, j2 == 1, 0);
                context2.dismissInput();
                context2.showError("\u4EA4\u6613\u6210\u529F");
                // cost is the price paintFetch stored when it last drew the selected item.
                context2.player.getCombatant().money -= cost;
                break;
            }
            break;

        case 16: // '\020'
            switch (byte2)
            {
            case 1: // '\001'
                // Consignment accepted. Each filled slot loses its consigned quantity
                // priceTable[k][0], and the consigned mount leaves the stable.
                for (int k = 0; k < slots.length; k++)
                {
                    if (slots[k] != null)
                    {
                        context2.player.getCombatant().inventory.addItem(slots[k].getItem(), -priceTable[k][0], slots[k].bound, slots[k].timeLimitId);
                    }
                }

                if (pendingPet != null)
                {
                    DepotMenu.removeItem(context2.player, pendingPet.id);
                    DepotMenu.compactArray(context2.player.getCombatant().horses);
                    pendingPet = null;
                    detailView.cardView = null;
                }
                // The fee is read last; setMode(-1) rebuilds the tab menu before the fee is shown
                // and deducted.
                int k1 = dataInputStream.readInt();
                setMode(-1);
                context2.showError("\u5BC4\u552E\u624B\u7EED\u8D39\uFF1A" + k1);
                context2.player.getCombatant().inventory.addMoney(-k1);
                break;

            case 2: // '\002'
            case 4: // '\004'
                // List reply: the old arrays are dropped first. A count of 0 shows a message that
                // depends on the current tab and returns to the tab menu.
                items = null;
                extraCards = null;
                grid = null;
                int l2 = dataInputStream.readInt();
                if (l2 == 0)
                {
                    if (menuItems2[stage].equals(sellTabs[1]))
                    {
                        context2.showError("\u65E0\u8BE5\u7C7B\u7269\u54C1\u5BC4\u552E");
                    } else
                    if (menuItems2[stage].equals(sellTabs[2]))
                    {
                        context2.showError("\u60a8\u6ca1\u6709\u5bc4\u552e\u4efb\u4f55\u7269\u54c1\uff0c\u5982\u679c\u60a8\u6709\u60f3\u51fa\u552e\u7684\u7269\u54c1\uff0c\u8bf7\u5728\u226eC1fccd7\u5bc4\u552e\u5546\u54c1\u226fC\u4e2d\u8fdb\u884c\u7269\u54c1\u5bc4\u552e");
                    }
                    setMode(-1);
                } else
                {
                    Vector vector = new Vector();
                    Vector vector2 = new Vector();
                    // ai collects item rows and ai1 mount rows, both sized for all rows, and they
                    // are concatenated into grid afterwards.
                    grid = new int[l2][3];
                    int ai[][] = new int[l2][3];
                    int ai1[][] = new int[l2][3];
                    int k4 = 0;
                    int l4 = 0;
                    // Each row starts with listing id, type code (0 equipment, 1 prop, 2 skill, 8
                    // mount) and item id, then a name. An item already in the bag reuses that
                    // sprite; otherwise an entry is built from the id and the name.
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
                                // The name is read even when it is not needed, so the stream stays
                                // aligned for the fields that follow.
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

                    // grid holds item rows first and mount rows after them, matching cursorIndex.
                    // E.g. 3 items and 2 mounts give item rows 0 to 2 and mount rows 3 and 4.
                    System.arraycopy(ai, 0, grid, 0, l4);
                    System.arraycopy(ai1, 0, grid, l4, k4);
                    if (vector2.size() >= 0)
                    {
                        extraCards = new Horse[vector2.size()];
                        for (int j6 = 0; j6 < extraCards.length; j6++)
                        {
                            extraCards[j6] = (Horse)vector2.elementAt(j6);
                        }

                        count = extraCards.length;
                    } else
                    {
                        count = 0;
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
                // Cancel reply: an item comes back with full data in its listed count, and a mount
                // goes to the first free stable slot. The own listings are then requested again.
                if (selectedCount != 8)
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
                    context2.player.getCombatant().inventory.addItem(sprite2, items[cursorIndex].count, false, items[cursorIndex].timeLimitId);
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
                // Purchase reply: an item is added in the typed quantity and costs grid price
                // times quantity, e.g. 40 times 3 is 120; a mount costs its price once. The search
                // is then sent again to refresh the list.
                if (selectedCount != 8)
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
                    context2.player.getCombatant().inventory.addItem(sprite3, context2.inputValue, false, items[cursorIndex].timeLimitId);
                    context2.player.getPlayer().inventory.addMoney(-grid[cursorIndex][2] * context2.inputValue);
                } else
                {
                    Horse horse2 = new Horse(dataInputStream);
                    DepotMenu.addToFirstEmptySlot(context2.player, horse2);
                    context2.player.getPlayer().inventory.addMoney(-grid[cursorIndex][2]);
                }
                cursorIndex = 0;
                countValue = 0;
                sendQuery();
                context2.dismissInput();
                break;

            case 6: // '\006'
                // Listing detail, read in the order the fields are declared; busy makes
                // paintChecker show it.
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
                // Element upgrade: the used row-0 items and, if present, the row-2 item named
                // specialItemNames[1] are removed, the new equipment is added with its bound flag,
                // and the cost read last is deducted.
                context2.player.getCombatant().inventory.addItem(slots[0].getItem(), -slotCounts[0], slots[0].bound, slots[0].timeLimitId);
                if (slots[2] != null && slots[2].getItem().name.equals(GameConstants.specialItemNames[1]))
                {
                    context2.player.getCombatant().inventory.addItem(slots[2].getItem(), -1, slots[2].bound, slots[2].timeLimitId);
                }
                Equipment equipment1 = new Equipment(dataInputStream);
                context2.player.getCombatant().inventory.addItem(equipment1, 1, dataInputStream.readInt() == 1, 0);
                setForgeState(-1);
                background = null;
                context2.showError("\u5347\u7EA7\u6210\u529F\n\u60A8\u5F97\u5230" + equipment1.name);
                context2.player.data.inventory.addMoney(-dataInputStream.readInt());
                break;

            case 21: // '\025'
                // Dismantle: the chosen equipment loses one unit, the cost is deducted and the
                // result is added with the original bound flag.
                ItemSlot2 itemslot2_5 = context2.player.currentItem();
                context2.player.getCombatant().inventory.addItem(itemslot2_5.getItem(), -1, itemslot2_5.bound, itemslot2_5.timeLimitId);
                context2.player.data.inventory.addMoney(-dataInputStream.readInt());
                Equipment equipment2 = new Equipment(dataInputStream);
                context2.player.getCombatant().inventory.addItem(equipment2, 1, itemslot2_5.bound, 0);
                setForgeState(-1);
                context2.showError("\u5206\u89E3\u88C5\u5907\u6210\u529F\n\u60A8\u5F97\u5230" + equipment2.name);
                break;

            case 22: // '\026'
                // Forgeable list: for each equipment, its material rows (name, count) go into
                // cache2 and are appended to its text. The list replaces the NPC inventory and
                // opens in mode -3 with visible set for picking.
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

                context.data.inventory = craftList;
                context.openList(-3);
                visible = true;
                break;

            case 23: // '\027'
                // Forging done: each material row is removed from the bag by name and count, then
                // the forged equipment is added.
                craftTarget = ((Equipment)context.currentItem().getItem()).name;
                String as[][] = (String[][])cache2.get(craftTarget);
                for (int j3 = 0; j3 < as.length; j3++)
                {
                    ItemSlot2 itemslot2_6 = context2.player.getPlayer().inventory.findByName(as[j3][0], 1, context.currentItem().timeLimitId);
                    if (itemslot2_6 != null)
                    {
                        context2.player.getCombatant().inventory.addItem(itemslot2_6.getItem(), -Integer.parseInt(as[j3][1]), itemslot2_6.bound, itemslot2_6.timeLimitId);
                    }
                }

                Equipment equipment4 = new Equipment(dataInputStream);
                context2.player.getCombatant().inventory.addItem(equipment4, 1, false, 0);
                setForgeState(-1);
                context2.showError("\u953B\u9020\u6210\u529F\n\u60A8\u5F97\u5230" + equipment4.name);
                break;

            case 25: // '\031'
                // Refining: one unit of the equipment is removed, the cost is deducted and a prop
                // is added in the count read after it.
                ItemSlot2 itemslot2_7 = context2.player.currentItem();
                context2.player.getCombatant().inventory.addItem(itemslot2_7.getItem(), -1, itemslot2_7.bound, itemslot2_7.timeLimitId);
                int k3 = dataInputStream.readInt();
                context2.player.data.inventory.addMoney(-k3);
                Prop prop = new Prop(dataInputStream);
                int l4 = dataInputStream.readInt();
                context2.player.getCombatant().inventory.addItem(prop, l4, false, 0);
                setForgeState(-1);
                context2.showError("\u7cbe\u70bc\u6210\u529f\n\u60a8\u5f97\u5230" + prop.name + l4 + "\u4e2a" + "," + "\u5931\u53bb" + k3 + "\u91d1\u5e01");
                break;

            case 26: // '\032'
                // A dialog shows the equipment title and a text line. Confirming sends 17/27 with
                // the current item's id, bound flag and time-limit id, and this instance is its
                // listener.
                Equipment equipment5 = new Equipment(dataInputStream);
                TaskWidget upgradePrompt = new TaskWidget(equipment5.getTitle() + "\n" + dataInputStream.readUTF());
                ItemSlot2 itemslot2_8 = context2.player.currentItem();
                upgradePrompt.setAction(1, Screen.buildSendPt(true, 17, 27, new Object[] { new Integer(itemslot2_8.getItem().id), new Integer(itemslot2_8.bound ? 1 : 0), new Integer(itemslot2_8.timeLimitId) }));
                upgradePrompt.setCancelAction(24, "!back");
                upgradePrompt.setProperty("listener", this);
                MainCanvas.showDialog(upgradePrompt);
                break;

            case 27: // '\033'
                // Upgrade done: the old unit is replaced by the new equipment, then pairs of prop
                // id and count are removed from the bag.
                ItemSlot2 itemslot2_9 = context2.player.currentItem();
                context2.player.getCombatant().inventory.addItem(itemslot2_9.getItem(), -1, itemslot2_9.bound, itemslot2_9.timeLimitId);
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
                // Guild created: the fee read from the payload is deducted, the name kept in args
                // is stored on the combatant, and the guild screen and menu are dropped.
                dialogRef = null;
                context2.player.getCombatant().inventory.money -= packet.payload.input.readInt();
                context2.player.getCombatant().extra = packet.args[0].toString();
                Screen.removeByName("tFaction");
                context2.showError("\u521B\u5EFA\u5E2E\u6D3E\u6210\u529F!");
                menu = null;
                break;

            case 15: // '\017'
                // Number of entries. With 0 an error asks for new input; otherwise each entry is
                // three strings and an int, laid out one per line.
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

                // Text box 190 pixels wide and 200 - 2 * fontHeight high, centred at x 120, y 170.
                effect = new RichText(stringbuffer1.toString(), MainMIDlet.font, 190, 200 - (MainMIDlet.fontHeight << 1));
                effect.setAnchor(3);
                effect.setOrigin(120, 170);
                effect.setDefaultColor(0xfff3d6);
                if (banner == null)
                {
                    banner = PixelImage.createFilled(240, 300, 0x66000000);
                }
                effect.lockScroll();
                fee = 1;
                goldCost = (200 - (MainMIDlet.fontHeight << 1)) / MainMIDlet.fontHeight;
                int j2 = effect.contentHeight / MainMIDlet.fontHeight;
                // E.g. 17 lines at 8 per page: 17 % 8 is 1, so 17 / 8 + 1 = 3 pages.
                helpPageCount = j2 < goldCost ? 1 : j2 % goldCost != 0 ? (j2 / goldCost) + 1 : j2 / goldCost;
                context2.setScreenOrder(new int[] {
                    0, 24
                });
                break;

            case 16: // '\020'
                // Guild status: two ints and a string, then a material count where -1 means none
                // follow; otherwise two more ints and that many name-count pairs follow. The text
                // is shown after the guild menu is rebuilt.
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
                // Mount detail replaces the entry at cursorIndex - cursor3; its avatar, rank state
                // and info panel are rebuilt for display.
                if (detailView == null)
                {
                    detailView = DepotMenu.getInstance();
                }
                extraCards[cursorIndex - cursor3] = new Horse(dataInputStream);
                cardInfo = DepotMenu.buildAvatar(extraCards[cursorIndex - cursor3]);
                cardInfo.state2 = extraCards[cursorIndex - cursor3].rank == 0 ? (byte)0 : (byte)1;
                detailView.cardView = extraCards[cursorIndex - cursor3].buildInfoPanel(136, 37, 91, 115);
                break;
            }
            break;
        }
        }
        catch (Throwable undeclared)
        {
            // Checked exceptions from the stream reach the caller unchanged through rethrow.
            throw rethrow(undeclared);
        }
    }

	/**
	 * The NPC screens are driven by the named key handlers below; this generic hook consumes every
	 * key.
	 */
	@Override
	public final boolean handleKey(int key) {
		return true;
	}

	/**
	 * Nothing is updated per frame here.
	 */
	@Override
	public final void update() {
	}

	/**
	 * 处理菜单选中事件，根据阶段分发
	 */
	public final void runAction(int selectedIndex) throws IOException {
		// Shop state setter. 0 shows the NPC stock, requesting it with 8/2 while empty; 1 opens
		// the bag for selling; 2 opens the buy-back list; -1 ends the interaction. Higher indexes
		// are header or task rows and go through the requirement checks to startTalk.
		pendingBuffer = selectedIndex;
		switch (pendingBuffer) {
			default:
				// itemIds 0 means the level requirement in itemSlots is not met, and 1 means the
				// requirement text in labels is not met. Either case shows an error and sets the
				// state back to -1.
				if (itemIds[menu.selectedIndex] == 0) {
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
				// Selling needs at least one equipment, prop or skill; otherwise an error is shown
				// and the menu stays.
				if (context2.player.getCombatant().inventory.equipments.size() == 0 && context2.player.getCombatant().inventory.props.size() == 0 && context2.player.getCombatant().inventory.skills.size() == 0) {
					context2.showError("您没有可使用的物品，物品可通过\u226eCfb8cff打败怪物\u226fC随机获得，在\u226eCfb8cff杂货NPC\u226fC处购买或去\u226eCfb8cff菜单中商城\u226fC购买高级道具");
					pendingBuffer = -1;
					break;
				}
				context2.player.openList(-1);
				context2.resetInput();
				context2.setPanelLabel("数量:");
				// Quantity starts at the selected stack's count capped at 99, e.g. 250 gives 99
				// with maximum 250.
				int a = context2.player.currentItem().count;
				context2.inputValue = a > 99 ? 99 : a;
				context2.inputMaxValue = a; // 设置最大可售数量
				break;
			}
			case 2: { // 打开购回物品界面
				// Buy-back needs items in the NPC's buy-back bag, which reply 10/2 fills.
				if (((BagBlock) context.data).bag == null || ((BagBlock) context.data).bag.isEmpty()) {
					context2.showError("您无购回物品\u226eCfc7e03（购回功能可以让您将卖给NPC的物品重新买回到您身上）\u226fC");
					pendingBuffer = -1;
					break;
				}
				context.openList(-7);
				context2.resetInput();
				context2.setPanelLabel("数量:");
				if (context.currentItem() == null) {
					context2.showError("您无购回物品\u226eCfc7e03（购回功能可以让您将卖给NPC的物品重新买回到您身上）\u226fC");
					context2.setInputActive(false);
				} else {
					int a = context.currentItem().count;
					context2.inputValue = a > 99 ? 99 : a; // 数量不能大于99
					context2.inputMaxValue = a; // 设置最大可购回数量
				}
				context2.setPlayerPosition(120, 160, 99);
				break;
			}
			case 0: { // 购买技能
				// The stock stays cached in context.data until openItem empties it, so later
				// visits open the list without a request.
				if (context.data.inventory.isEmpty()) { // 技能列表为空时向服务器请求
					PacketBuffer bi1 = new PacketBuffer();
					bi1.output.writeUTF(context.name);
					Packet2 cu1 = new Packet((byte) 8, (byte) 2, context2.player.id, bi1);
					cu1.handler = this;
					context2.connection.writePacket(cu1);
				} else {
					context.openList(-5);
				}

				context2.resetInput();
				context2.setPanelLabel("数量:");
				context2.inputValue = 1;
				break;
			}
		}

	}

	/**
	 * 绘画买卖页面
	 */
	public final void paintSkill(GraphicsBase g) {
		// Skill master painting by itemSlot: 0 the class picker or the stock, 1 selling, 2 the
		// upgrade list, 3 buy-back. Type 2 skills are priced by cooldown and others by rarity;
		// selling shows a quarter.
		switch (itemSlot) {
			case -1: // 菜单阶段
				menu.paint(g);
				drawSlots(g, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
				break;
			case 0: // 买技能阶段：显示选中技能价格及金钱
				if (dialog != null) {
					dialog.paint(g);
					break;
				}

				if (!context.data.inventory.isEmpty()) {
					context.drawTitle(g, "买技能");
					if (context.currentItem() != null) {
						// Type 2 skills show cooldown as their price; others show rarity.
						if (((Skill) context.currentItem().getItem()).type == 2) {
							MainCanvas.drawBadge(g, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], ((Skill) context.currentItem().getItem()).cooldown, 0);
						} else {
							MainCanvas.drawBadge(g, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], context.currentItem().getItem().rarity, 0);
						}
					}
					MainCanvas.drawBadge(g, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], context2.player.data.inventory.money, 0);
				}
				break;
			case 3: // 购回阶段：显示价格与数量选择
				context.drawTitle(g, "购回");
				if (context.currentItem() != null) {
					MainCanvas.drawBadge(g, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], context.currentItem().getItem().rarity, 0);
					context2.setPlayerPosition(context2.player.activeSide != 0 ? 120 - context2.inputBoxW : 120, MainMIDlet.fontHeight * (((ItemMenu) context2.player).cursor / 2 - context2.player.scrollA) + 167 + MainMIDlet.fontHeight / 2 + 2, 99);
					context2.paintPanel(g);
				}
				MainCanvas.drawBadge(g, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], context2.player.data.inventory.money, 0);
				break;
			case 1: // 卖物品阶段：显示售价和数量选择
				context2.player.drawTitle(g, "卖");
				if (context2.player.currentItem() != null) {
					if (context2.player.currentItem().getItem() instanceof Skill
							&& ((Skill) context2.player.currentItem().getItem()).type == 2) {
						MainCanvas.drawBadge(g, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7,
								ResManager.faceImages[23],
								((Skill) context2.player.currentItem().getItem()).cooldown / 4, 0);
					}
					context2.setPlayerPosition(context2.player.activeSide == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
					// Sale price is a quarter of rarity by integer division, e.g. 90 gives 22.
					MainCanvas.drawBadge(g, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7,
							ResManager.faceImages[23], context2.player.currentItem().getItem().rarity / 4, 0);
					context2.paintPanel(g);
				}
				MainCanvas.drawBadge(g, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23],
						context2.player.data.inventory.money, 0);
				break;

			case 2: // 升级技能阶段
				context.drawTitle(g, "升级技能");
				if (context.currentItem() != null) {
					MainCanvas.drawBadge(g, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], ((Skill) context.currentItem().getItem()).cooldown, 0);
				}
				MainCanvas.drawBadge(g, 13, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], context2.player.data.inventory.money, 0);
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
		// Guild-name submission for nibble-9 NPCs. A blank name shows an error; otherwise request
		// 21/1 carries the name, which is also kept in args for the reply.
		if (dialogRef != null && context.actor.getNibble((byte) 1) == 9) {
			if (nameField.getText().trim().equals("")) {
				context2.showError("名字不合法");
			} else {
				PacketBuffer bi1 = new PacketBuffer();
				bi1.output.writeUTF(nameField.getText());
				Packet bn1 = new Packet((byte) 21, (byte) 1, context2.player.id, bi1);
				bn1.setArgs(new Object[]{nameField.getText()});
				bn1.handler = getInstance();
				context2.connection.writePacket(bn1);
			}
		}
	}

	/**
	 * Nothing to release.
	 */
	@Override
	public final void dispose() {

	}

	/**
	 * 绘画魂魄装备页面
	 */
	public final void paintFetch(GraphicsBase g) {
		// Soul-equipment painting. Drawing the selected item also stores its price in cost, which
		// reply 15/3 deducts, so the deduction is the price of the last item drawn.
		switch (cols) {
			case -1: // 菜单阶段
				if (menu != null) {
					menu.paint(g);
					drawSlots(g, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
				}
				break;
			case 0: // 显示魂魄装备价格与玩家持有量
				if (!context.data.inventory.isEmpty()) {
					context.drawTitle(g, "魂魄装备");
					if (!context.data.inventory.isEmpty() && context.currentItem() != null) {
						int price = ((Equipment) context.currentItem().getItem()).price;
						// The balance badge sits two character widths plus 3 pixels from the left
						// edge.
						MainCanvas.drawBadge(g, (MainMIDlet.font.measureChar('命') << 1) + 3, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[22], context2.player.getPlayer().money, 0);
						cost = price;
						MainCanvas.drawBadge(g, 120, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[22], price, 0);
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
	public final boolean handleItemKey(int n6) throws IOException {
		// Shop keys by pendingBuffer. 256, 8192 and 8388608 pick the menu row; 16384 returns to
		// the menu, or leaves it by returning false; other keys move the list and the quantity
		// input together.
		switch (pendingBuffer) {
			case -1:
				switch (n6) {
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
						// A purchase needs a selected stock entry; otherwise the key is just
						// consumed.
						if (context.currentItem() == null) {
							return true;
						}
						handleBuy();
						break;
					case 16384: // 返回菜单
						runAction(-1);
						break;
					default:
						if (context2.inputActive) {
							context.handleKey(n6);
							context2.handleInputKey(n6); // 处理底部输入框
							context2.setPlayerPosition(context2.player.activeSide == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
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
									if (context2.player.currentItem() != null) {
										int a = context2.player.currentItem().count;
										context2.inputValue = a > 99 ? 99 : a;
										context2.inputMaxValue = a;
										context2.setPlayerPosition(context2.player.activeSide == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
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
						if (context.currentItem() == null) {
							return true;
						}
						// A buy-back may not exceed the count the NPC holds.
						if (context2.inputValue > context.currentItem().count) { // 购回数量大于卖出数量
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
							context.handleKey(n6);
							context2.handleInputKey(n6); // 处理底部输入框
							switch (n6) {
								case 2:
								case 4:
								case 32:
								case 64: // 切换选中物品后重置数量
									context2.inputValue = context.currentItem().count;
									context2.setPlayerPosition(context2.player.activeSide == 0 ? 120 : 120 - context2.inputBoxW, 160, 99);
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
	public final void onHide2() {
		// Hides the guild-name form and drops both references; does nothing when no form is open.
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
		// Skill master state setter: 0 class picker, 1 selling with the input active, 2 upgrade
		// list requested with 8/3 into a fresh itemSource, 3 buy-back, -1 menu. Higher indexes go
		// through the requirement checks to startTalk.
		itemSlot = n;
		switch (itemSlot) {
			case -1: {
				ResManager.clearPending();
				break;
			}
			default:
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
				// The chosen class joins the NPC name in the stock request sent from handleKey9.
				dialog = new ScrollList(classNames);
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
				context2.inputActive = true;
				break;
			}
			case 2: { // 升级技能：请求技能列表
				// A fresh itemSource collects the skills that reply 8/3 adds.
				context.itemSource = new ItemBag();
				context.openList(-4);
				PacketBuffer bi1 = new PacketBuffer();
				bi1.output.writeUTF(context.name);
				Packet2 cu1 = new Packet((byte) 8, (byte) 3, context2.player.id, bi1);
				cu1.handler = this;
				context2.connection.writePacket(cu1);
				break;
			}
			case 3: { // 打开购回物品界面
				if (((BagBlock) context.data).bag == null || ((BagBlock) context.data).bag.isEmpty()) {
					context2.showError("您无可购回的东西");
					itemSlot = -1;
					break;
				}
				context.openList(-7);
				context2.resetInput();
				context2.setPanelLabel("数量:");
				if (context.currentItem() != null) {
					int a = context.currentItem().count;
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
	public final void paintNpc(GraphicsBase g) {
		// Plain NPC screen: the menu is drawn only in its menu state.
		if (maxStock == -1 && menu != null) {
			menu.paint(g);
			drawSlots(g, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
		}
	}

	/**
	 * 回到菜单阶段并清空已加载的列表
	 */
	public final void openItem() {
		// Shop entry. It returns to the menu and empties the NPC's cached stock lists, so the next
		// buy request fetches the stock again, then builds the buy, sell and buy-back menu.
		pendingBuffer = -1;
		if (context.data != null && !context.data.inventory.isEmpty()) {
			if (context.data.inventory.equipments.size() > 0) {
				context.data.inventory.equipments.removeAllElements();
			}
			if (context.data.inventory.skills.size() > 0) {
				context.data.inventory.skills.removeAllElements();
			}
			if (context.data.inventory.props.size() > 0) {
				context.data.inventory.props.removeAllElements();
			}
		}

		setListItems(labelsBuy);
		if (menuItems2 != null) {
			menu = new ScrollList(menuItems2);
		}
		if (context.data == null) {
			context.data = new BagBlock(context.name);
		}
	}

	/**
	 * 绘画寄售页面
	 */
	public final void paintChecker(GraphicsBase g) {
		// Consignment painting by stage. Stage 0 draws the bag picker, the mount picker, or the
		// four item rows and the mount row with quantity and unit price; stage 1 draws the search
		// results with their popups; stage 2 draws the own listings.
		switch (stage) {
			case -1: {
				menu.paint(g);
				drawSlots(g, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
				break;
			}
			case 0:
				// While the bag picker is open, only the bag, its quantity panel and the money are
				// drawn.
				if (visible) { // 正在从背包中选择物品
					context2.player.drawTitle(g, "物品");
					if (context2.player.currentItem() != null) {
						context2.setPlayerPosition(context2.player.activeSide == 0 ? 120 : 120 - context2.inputBoxW,
								MainMIDlet.fontHeight * (((ItemMenu) context2.player).cursor / 2 - context2.player.scrollA) + 167 + MainMIDlet.fontHeight / 2 + 2, 99);
						context2.paintPanel(g);
						MainCanvas.drawBadge(g, (MainMIDlet.font.measureChar('命') << 1) + 3, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, ResManager.faceImages[23], context2.player.data.inventory.money,
								0);
					}
					break;
				}
				if (detailView != null && detailView.shown) {
					detailView.paint(g);
					break;
				}
				drawPanel(g, "寄售");
				// Row 4 is the mount row and has no slots entry, so details are drawn only for
				// rows 0 to 3.
				if (cursor2 != 4 && slots[cursor2] != null) {
					slots[cursor2].getItem().drawInfo(g, 136, 37, 91, 115);
					slots[cursor2].getItem().drawIcon(g, 63, 105);
				}
				if (frameImage2 != null) {
					frameImage2.draw(g, 7, cursor2 * MainMIDlet.fontHeight + 177 + 1, 20);
				}
				g.setLayer(16774102);
				// Prices live in cache keyed by item id and are copied into priceTable on every
				// frame, so a newly chosen item shows 0 until a price is typed.
				for (int i = 0; i < slots.length; i++) {
					if (slots[i] != null) {
						int intValue = (Integer) cache.get(new Integer(slots[i].getItem().id));
						priceTable[i][1] = intValue;
						ItemMenu.drawLabel(g, null, slots[i].getItem().name, 9, MainMIDlet.fontHeight * i + 177 + 3);
						g.drawString(new StringBuffer().append("X").append(priceTable[i][0]).toString(), 124,
								MainMIDlet.fontHeight * i + 177 + 3, 24);
						MainCanvas.drawBadge(g, MainMIDlet.fontHeight * 2 + 120 - 12, MainMIDlet.fontHeight * i + 177 + 3, ResManager.faceImages[23], priceTable[i][1],
								i == cursor2 ? 1 : 0);
						// A zero price on a row that is not selected shows a hint in the price
						// column.
						if (i != cursor2 && priceTable[i][1] == 0) {
							g.setLayer(16774102);
							g.drawString("单价", MainMIDlet.fontHeight * 3 + 120 + 2, MainMIDlet.fontHeight * i + 177 + 1, 20);
						}
					} else {
						g.setLayer(16774102);
						g.drawString("请选择需要寄售的物品.", 6,
								MainMIDlet.fontHeight * i + 177, 20);
					}
				}
				// 第 5 行为骑宠
				if (pendingPet != null) {
					g.setLayer(16774102);
					g.drawString(pendingPet.name, 124, MainMIDlet.fontHeight * 4 + 177 + 3, 24);
					MainCanvas.drawBadge(g, MainMIDlet.fontHeight * 2 + 120 - 12, MainMIDlet.fontHeight * 4 + 177 + 3, ResManager.faceImages[23], priceTable[4][1],
							4 == cursor2 ? 1 : 0);
					if (4 != cursor2 && priceTable[4][1] == 0) {
						g.setLayer(16774102);
						g.drawString("单价", MainMIDlet.fontHeight * 3 + 120 + 2, MainMIDlet.fontHeight * 4 + 177 + 1, 20);
					}
					if (cursor2 == 4) {
						if (detailView.textBox != null) {
							detailView.textBox.paint(g);
							MainCanvas.updateScroll(detailView.textBox);
						}
						if (cardInfo != null) {
							cardInfo.handleInput(false);
							cardInfo.state2 = pendingPet.rank == 0 ? (byte) 0 : (byte) 1;
							cardInfo.paint(g, 63, 105);
						}
					}
				} else {
					g.setLayer(8125951);
					g.drawString("请选择需要寄售的骑宠.", 6, MainMIDlet.fontHeight * 4 + 177,
							20);
				}
				if (activeMenu != null) {
					activeMenu.paint(g);
					break;
				}
				if (confirmDialog != null) {
					confirmDialog.paint(g);
				}
				break;
			case 1:
				// One popup at most is drawn, in this priority: detail, quantity input, comparison
				// text, action menu.
				if (loaded && items != null) {
					drawPanel(g, slotNames[colorFilter]);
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
						MainCanvas.drawBox(g, 50, 80, 140, 160, ResManager.j164Images[4], "11");
						listView.paint(g);
						MainCanvas.updateScroll(listView);
						break;
					}
					if (actionMenu != null) {
						actionMenu.paint(g);
					}
				}
				break;
			case 2:
				// Stage 2 draws nothing until its list reply has arrived.
				if (items == null && extraCards == null) {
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

  /**
   * Skill master keys by itemSlot. In state 0 the class picker sends a stock request per class and
   * the stock list buys one unit per press with 10/1. State 1 sells, state 2 upgrades a skill with
   * 8/4 after a money check, and state 3 buys back.
   */
  public final boolean handleKey9(int key)
    throws IOException
  {
    int maxAmount = 99;
    switch (itemSlot)
    {
    case -1:
      switch (key)
      {
      case 256:
      case 8192:
      case 8388608:
        setStage(menu.selectedIndex);
        break;
      case 16384:
        return false;
      default:
        menu.handleKey(key);
        break;
      }
      break;
    case 0:
      if (dialog != null)
      {
        switch (key)
        {
        case 256:
        case 8192:
        case 8388608:
          PacketBuffer buffer = new PacketBuffer();
          // The NPC name joined with the class name makes the stock request class-specific; reply
          // 8/2 opens the list and clears the picker.
          buffer.output.writeUTF(new StringBuffer().append(TradeScreen.context.name).append(this.classNames[this.dialog.selectedIndex]).toString());
          Packet request = new Packet((byte)8, (byte)2, this.context2.player.id, buffer);
          request.handler = this;
          this.context2.connection.writePacket(request);
          break;
        case 16384:
          setStage(-1);
          this.dialog = null;
          break;
        default:
          this.dialog.handleKey(key);
          break;
        }
        return true;
      }

      switch (key)
      {
      case 8192:
        // One unit per press and no quantity input: the request writes count 1.
        if (TradeScreen.context.data.inventory.isEmpty()) {
          return true;
        }
        Sprite item = TradeScreen.context.currentItem().getItem();
        PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeInt(TradeScreen.context.data.inventory.limitId);
        buffer.output.writeInt(item.getCategory());
        buffer.output.writeInt(TradeScreen.context.currentItem().bound ? 1 : 0);
        buffer.output.writeInt(item.id);
        buffer.output.writeInt(1);
        buffer.output.writeInt(TradeScreen.context.currentItem().timeLimitId);
        Packet packet = new Packet((byte)10, (byte)1, this.context2.player.id, buffer);
        packet.setArgs(new Object[] {
          new ItemSlot2(item, 1, TradeScreen.context.currentItem().bound, TradeScreen.context.currentItem().timeLimitId) });
        packet.handler = this;
        this.context2.connection.writePacket(packet);
        break;
      case 16384:
        resetSelection();
        break;
      default:
        TradeScreen.context.handleKey(key);
        break;
      }
      break;
    case 1:
      switch (key)
      {
      case 8192:
        handleSell();
        break;
      case 16384:
        resetSelection();
        break;
      default:
        if (this.context2.inputActive)
        {
          this.context2.player.handleKey(key);
          this.context2.handleInputKey(key);

          switch (key) {
          case 2:
          case 4:
          case 32:
          case 64:
            if (this.context2.player.currentItem() != null) {
              int owned = this.context2.player.currentItem().count;
              this.context2.inputValue = owned <= 99 ? owned : maxAmount;
              this.context2.inputMaxValue = owned;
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
      switch (key)
      {
      case 8192:
        if (TradeScreen.context.currentItem() == null) {
          return true;
        }
        // An empty itemSource means reply 8/3 found nothing upgradeable.
        if (TradeScreen.context.itemSource.isEmpty()) {
          this.context2.showError("\u60a8\u7684\u6280\u80fd\u226eCf60c27\u65e0\u6cd5\u8fdb\u884c\u5347\u7ea7\u226fC\u6216\u6280\u80fd\u6ca1\u6709\u8fbe\u5230\u226eCf60c27\u5347\u7ea7\u8981\u6c42\u226fC");
          return true;
        }
        Skill skill = (Skill)TradeScreen.context.currentItem().getItem();
        // The upgrade costs the skill's cooldown, checked here before the request; reply 8/4
        // deducts the amount the server sends.
        if (this.context2.player.data.inventory.money < skill.cooldown) {
          this.context2.showError(new StringBuffer().append("\u5347\u7ea7\u9700\u8981\u91d1\u94b1").append(skill.cooldown)
              .append(",\u60a8\u7684\u226eCf60c27\u91d1\u94b1\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5b8c\u6210\u4efb\u52a1\u6216\u6253\u602a\u226fC\u6765\u83b7\u5f97\u91d1\u94b1")
              .toString());
          return true;
        }

        PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeUTF(TradeScreen.context.name);
        buffer.output.writeInt(skill.id);
        buffer.output.writeInt(skill.effectType);
        Packet packet = new Packet((byte)8, (byte)4, this.context2.player.id, buffer);
        packet.setArgs(new Object[] { TradeScreen.context.currentItem().getItem() });
        packet.handler = this;
        this.context2.connection.writePacket(packet);
        break;
      case 16384:
        resetSelection();
        break;
      default:
        TradeScreen.context.handleKey(key);
        break;
      }
      break;
    case 3:
      switch (key)
      {
      case 8192:
        if (TradeScreen.context.currentItem() == null) {
          return true;
        }
        if (this.context2.inputValue > TradeScreen.context.currentItem().count)
        {
          this.context2.showError("\u60a8\u4e0d\u80fd\u8d2d\u56de\u6bd4\u60a8\u5356\u7684\u8fd8\u591a\u7684\u6570\u91cf");
          return true;
        }
        handleBuy();
        break;
      case 16384:
        resetSelection();
        break;
      default:
        TradeScreen.context.handleKey(key);
        this.context2.handleInputKey(key);

        switch (key) {
        case 2:
        case 4:
        case 32:
        case 64:
          if (TradeScreen.context.currentItem() != null) {
            int owned = TradeScreen.context.currentItem().count;
            this.context2.inputValue = owned <= 99 ? owned : maxAmount;
            this.context2.inputMaxValue = owned;
          }
          break;
        default:
          break;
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
   * Shop exit: clears the input panel before leaving.
   */
  public final void closeItem() {
    this.context2.clearPanel();
    onLeave();
  }

  /**
   * Smith painting by lastY. State 0 draws the three upgrade rows with names, counts and labels,
   * plus a scrolling hint when the selected row is empty; state 2 draws the material text or the
   * innermost chooser; other states draw the bag title.
   */
  public final void paintSmith(GraphicsBase paramGraphics)
  {
    switch (this.lastY)
    {
    case -1:
      if (this.menu != null) {
        this.menu.paint(paramGraphics);
        drawSlots(paramGraphics, this.menu.originX, this.menu.originY, this.menu.scrollOffset, this.menu.maxVisibleRows);
      }
      break;
    case 0:
      if (this.visible) {
        this.context2.player.drawTitle(paramGraphics, "\u5143\u7d20\u5347\u7ea7");
        if (this.context2.player.currentItem() != null) {
          this.context2.setPanelPosition(this.context2.player.activeSide == 0 ? 120 : 120 - this.context2.inputBoxW,
              MainMIDlet.fontHeight * (((ItemMenu) this.context2.player).cursor / 2 - this.context2.player.scrollA) + 167 + MainMIDlet.fontHeight / 2 + 2, 99);
          this.context2.paintPanel(paramGraphics);
        }
        break;
      }
      MainCanvas.drawTitle(paramGraphics, "\u5143\u7d20\u5347\u7ea7");
      MainCanvas.drawFrame(paramGraphics, 123, 25, 116, 140, MainCanvas.frameColors, -1);
      MainCanvas.drawFrame(paramGraphics, 5, 25, 116, 140, -1);
      if (this.slots[this.cursor2] != null) {
        this.slots[this.cursor2].getItem().drawScaled(paramGraphics, 136, 35, 96, 120);
        this.slots[this.cursor2].getItem().drawIcon(paramGraphics, 63, 105);
      } else {
        // The hint scrolls after a short pause and starts over from the top once its end was shown
        this.hintText.paint(paramGraphics);
        // E.g. frames 1 to 19 keep the text still; if it already reached its end, frame 19
        // restarts it. Otherwise, from frame 20 it scrolls by the flag speed, or by 1, on every
        // frame until the end, then waits again.
        this.frame++;
        if (this.frame == 19 && this.hintText.isAtEnd()) {
          this.frame = 0;
          this.hintText.setScrollPosition(0);
        }
        if (this.frame >= 20) {
          this.hintText.scrollBy(MainCanvas.flags[2][1] == 0 ? 1 : MainCanvas.flags[2][1]);
          if (this.hintText.isAtEnd()) {
            this.frame = 0;
          }
        }
      }
      if (this.background != null) {
        this.background.draw(paramGraphics, 7, (this.cursor2 + 2) * MainMIDlet.fontHeight + 177, 20);
        paramGraphics.drawImage(ResManager.j164Images[4], 9, (this.cursor2 + 2) * MainMIDlet.fontHeight + 177 + (MainMIDlet.fontHeight >> 1), 3);
      }
      paramGraphics.setLayer(16774102);
      int length = this.categoryNames.length;
      for (int i = 0; i < length; i++) {
        if (this.slots[i] != null) {
          ItemMenu.drawLabel(paramGraphics, null, this.slots[i].getItem().name, 25, (i + 2) * MainMIDlet.fontHeight + 177);
          paramGraphics.drawString(new StringBuffer().append("X").append(this.slotCounts[i]).toString(), 115,
              (i + 2) * MainMIDlet.fontHeight + 177, 20);
        }
        // Row labels are drawn right-aligned at x 230 whether or not the row is filled.
        paramGraphics.drawString(this.categoryNames[i], 230, (i + 2) * MainMIDlet.fontHeight + 177, 24);
      }
      break;
    case 1:
      if (this.visible) {
        this.context2.player.drawTitle(paramGraphics, "\u5206\u89e3\u88c5\u5907");
      }
      break;
    case 2:
      if (this.visible) {
        TradeScreen.context.drawTitle(paramGraphics, "\u88c5\u5907\u953b\u9020");
        // The material text is rebuilt from cache2 on every frame for the equipment under the
        // cursor.
        this.craftTarget = ((Equipment)TradeScreen.context.currentItem().getItem()).name;
        String[][] materialRows = (String[][])this.cache2.get(this.craftTarget);
        String materialText = "";
        for (int i = 0; i < materialRows.length; i++) {
          materialText = new StringBuffer().append(materialText).append(materialRows[i][0].concat(materialRows[i][1]).concat(" \u4e2a, "))
              .toString();
        }
        paramGraphics.setLayer(388340);
        paramGraphics.drawString(materialText, 30, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7, 20);
        break;
      }
      if (this.infoPanel != null) {
        this.infoPanel.paint(paramGraphics);
        break;
      }
      if (this.detailPanel != null) {
        this.detailPanel.paint(paramGraphics);
        break;
      }
      if (this.choicePanel != null) {
        this.choicePanel.paint(paramGraphics);
      }
      break;
    case 3:
      if (this.visible) {
        this.context2.player.drawTitle(paramGraphics, "\u88c5\u5907\u7cbe\u70bc");
      }
      break;
    case 4:
      this.context2.player.drawTitle(paramGraphics, "\u88c5\u5907\u5347\u7ea7");
      break;
    default:
      break;
    }
  }

  /**
   * Soul-equipment keys. In the menu the list moves first and the selected row is then opened; in
   * state 0 select sends exchange request 15/3 with NPC name, item id and swapIndex.
   */
  public final boolean handleStateKey(int key)
    throws IOException
  {
    switch (this.cols) {
    case -1:
      if (this.menu != null) {
        // Moving before reading the selection makes the selected index current.
        this.menu.handleKey(key);
        switch (key) {
        case 256:
        case 8192:
        case 8388608:
          onTaskAction(this.menu.selectedIndex);
          break;
        case 16384:
          return false;
        default:
          break;
        }
      }
      break;
    case 0:
      switch (key) {
      case 8192:
        if (context.currentItem() == null) {
          return true;
        }
        if (context.data.inventory.isEmpty()) {
          return true;
        }
        PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeUTF(context.name);
        buffer.output.writeInt(context.currentItem().getItem().id);
        buffer.output.writeInt(this.swapIndex);
        Packet request = new Packet((byte)15, (byte)3, this.context2.player.id, buffer);
        request.handler = this;
        this.context2.connection.writePacket(request);
        return true;
      case 16384:
        onTaskAction(-1);
        return true;
      default:
        context.handleKey(key);
        return true;
      }
    default:
      break;
    }
    return true;
  }

  /**
   * Skill master entry: drops itemSource and builds the menu from itemActions in their order.
   */
  public final void enter()
  {
    this.itemSlot = -1;
    if (context.itemSource != null) {
      context.itemSource = null;
    }
    setListItems(itemActions);
    if (this.menuItems2 != null) {
      this.menu = new ScrollList(this.menuItems2);
    }
    if (context.data == null) {
      context.data = new BagBlock(context.name);
    }
  }

  /**
   * Inn painting: only the menu with task icons.
   */
  public final void paintRelive(GraphicsBase paramGraphics)
  {
    if (this.menu != null) {
      this.menu.paint(paramGraphics);
      drawSlots(paramGraphics, this.menu.originX, this.menu.originY, this.menu.scrollOffset, this.menu.maxVisibleRows);
    }
  }

  /**
   * Plain NPC keys. Selecting a row checks the level and reputation requirements and calls
   * startTalk; exceptions raised while handling are dropped and the key counts as handled.
   */
  public final boolean handleQuestKey(int key) {
    if (this.maxStock == -1) {
      ScrollList list = this.menu;
      try {
        if (list != null) {
          switch (key)
          {
          case 256:
          case 8192:
          case 8388608:
            this.maxStock = this.menu.selectedIndex;
            // An index of -1 releases the screen and rebuilds the menu.
            if (this.maxStock == -1) {
              releaseResources();
              clearState();
              break;
            }
            if (this.itemIds[this.maxStock] == 0) {
              this.context2.showError(new StringBuffer()
                  .append("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u7b49\u7ea7\u8981\u6c42\u226fC")
                  .append(this.itemSlots[this.menu.selectedIndex]).append("\u7ea7\uff0c\u8d76\u7d27\u53bb\u5347\u7ea7\u5427")
                  .toString());
              this.maxStock = -1;
              break;
            }
            if (this.itemIds[this.menu.selectedIndex] == 1) {
              this.context2.showError(new StringBuffer()
                  .append("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u58f0\u671b\u8981\u6c42\u226fC:")
                  .append(this.labels[this.menu.selectedIndex]).toString());
              this.maxStock = -1;
              break;
            }
            startTalk(this.maxStock);
            break;
          case 16384:
            return false;
          default:
            this.menu.handleKey(key);
            break;
          }
          return true;
        }
      }
      catch (Exception ex) {
      }
    }
    return true;
  }

  /**
   * Skill master exit: clears the panel, the pending resources and the class picker before
   * leaving.
   */
  public final void closeSkill() {
    this.context2.clearPanel();
    ResManager.clearPending();
    this.dialog = null;
    onLeave();
  }

  /**
   * Consignment state setter: -1 tab menu, 0 setup with four empty slots and a 5 x 2 price table,
   * 1 search form, 2 own listings requested with sendRefresh. Higher indexes go through the
   * requirement checks to startTalk.
   */
  public final void setMode(int paramInt)
    throws IOException
  {
    this.stage = paramInt;
    switch (this.stage)
    {
    case -1:
      initMenu();
      ResManager.clearPending();
      break;
    case 0:
      this.cache = new Hashtable<>();
      this.visible = false;
      this.slots = new ItemSlot2[4];
      int[] dimensions = { 5, 2 };
      // Rows 0 to 3 are item slots and row 4 the mount; column 0 holds the quantity and column 1
      // the unit price.
      this.priceTable = (int[][])Array.newInstance(int.class, dimensions);
      this.cursor2 = 0;
      initImages();
      this.context2.loadImages(new int[] { 1, 24, 34 });
      break;
    case 1:
      this.context2.inputActive = false;
      this.cursorIndex = 0;
      this.countValue = 0;
      this.loaded = false;
      this.busy = false;
      // A new form is built on each visit, so earlier field values are not kept.
      this.fallbackUi = new AccountForm("\u7269\u54c1\u5bc4\u552e\u67e5\u627e");
      this.nameInput = new TextInputField("\u7269\u54c1\u540d\u5b57\u5173\u952e\u5b57:", "", 20, 0);
      this.categoryList = new SpinnerChoice("\u9009\u62e9\u5206\u7c7b:", this.slotNames);
      this.bagList = new TextInputField("\u8bf7\u8f93\u5165\u5f00\u59cb\u7b49\u7ea7:", "", 3, 2);
      this.maxLevelInput = new TextInputField("\u8bf7\u8f93\u5165\u7ed3\u675f\u7b49\u7ea7:", "", 3, 2);
      this.helpInfo = new SpinnerChoice("\u54c1\u8d28\u5206\u7c7b:", this.colorNames);
      this.fallbackUi.addField(this.categoryList);
      this.fallbackUi.addField(this.helpInfo);
      this.fallbackUi.addField(this.nameInput);
      this.fallbackUi.addField(this.bagList);
      this.fallbackUi.addField(this.maxLevelInput);
      this.fallbackUi.addField("\u9053\u5177,\u6280\u80fd\u3001\u9a91\u5ba0\u662f\u6ca1\u6709\u54c1\u8d28\u4e4b\u5206\u7684\u3002");
      this.fallbackUi.setShown(true);
      this.fallbackUi.setListener(new LevelInputListener(this));
      break;
    case 2:
      this.cursorIndex = 0;
      this.countValue = 0;
      sendRefresh();
      this.loaded = false;
      initImages();
      break;
    default:
      if (this.itemIds[this.menu.selectedIndex] == 0) {
        this.context2.showError(new StringBuffer()
            .append("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u7b49\u7ea7\u8981\u6c42\u226fC")
            .append(this.itemSlots[this.menu.selectedIndex]).append("\u7ea7\uff0c\u8d76\u7d27\u53bb\u5347\u7ea7\u5427").toString());
        this.stage = -1;
        break;
      }
      if (this.itemIds[this.menu.selectedIndex] == 1) {
        this.context2.showError(new StringBuffer()
            .append("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u58f0\u671b\u8981\u6c42\u226fC:")
            .append(this.labels[this.menu.selectedIndex]).toString());
        this.stage = -1;
        break;
      }
      startTalk(this.stage);
      break;
    }
  }

  /**
   * Guild painting: the menu at -1. In state 1 it draws either the record pages with backdrop,
   * option title and page bar, or the option list with the date input.
   */
  public final void paintFaction(GraphicsBase paramGraphics)
  {
    switch (this.actionState)
    {
    case -1:
      if (this.menu != null) {
        this.menu.paint(paramGraphics);
        drawSlots(paramGraphics, this.menu.originX, this.menu.originY, this.menu.scrollOffset, this.menu.maxVisibleRows);
      }
      break;
    case 1:
      if (this.effect != null) {
        MainCanvas.drawBackdrop(paramGraphics);
        if (this.banner != null) {
          this.banner.draw(paramGraphics, 0, 0, 20);
        }
        MainCanvas.drawText(paramGraphics, 3, this.dateOptions[this.inputField.selectedIndex]);
        this.effect.paint(paramGraphics);
        // The page bar shows page fee out of helpPageCount.
        MainCanvas.drawScrollBar(paramGraphics, 290 - MainMIDlet.fontHeight, this.fee, this.helpPageCount);
        break;
      }
      if (this.inputField != null) {
        this.inputField.paint(paramGraphics);
      }
      if (this.context2.inputActive) {
        this.context2.paintPanel(paramGraphics);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Soul-equipment entry: resets the state and swapIndex and builds the menu from itemSwapLabels.
   */
  public final void handleKeyOld()
    throws IOException
  {
    onTaskAction(-1);
    this.swapIndex = 0;
    setListItems(itemSwapLabels);
    if (this.menuItems2 != null) {
      this.menu = new ScrollList(this.menuItems2);
    }
  }

    /**
     * Trade painting: the mount picker while open, the bag picker while an item is being chosen,
     * otherwise both offer panels with cursor highlight, ready frames, items, mounts, money badges
     * and the scrolling status.
     */
    public final void paintPlayer(GraphicsBase g) {
        if (autoRefresh) {
            detailView.paintPetPanel(g);
        } else {
            if (visible) {
                context2.player.drawTitle(g, "包裹");
                if (!context2.player.getRole().inventory.isEmpty()) {
                    context2.setPanelPosition(
                            context2.player.activeSide == 0 ? 120 : 120 - context2.inputBoxW,
                            MainMIDlet.fontHeight * (((ItemMenu) context2.player).cursor -
                                    (context2.player.activeSide == 1 ? context2.player.scrollB : context2.player.scrollA)) +
                                    167
                                    + (MainMIDlet.fontHeight / 2) + 2,
                            99
                    );
                    context2.paintPanel(g);
                }
            } else {
                MainCanvas.drawTitle(g, "交易");
                MainCanvas.drawFrame(g, 5, 167, 232, MainCanvas.scrollAreaH + MainCanvas.barHeight);
                MainCanvas.drawFrame(g, 123, 25, 116, 140, -1);
                MainCanvas.drawFrame(g, 5, 25, 116, 140, -1);
                // Row slotCount is the money row and gets no row highlight; its money badge is
                // highlighted instead.
                if (buyPrice < slotCount) {
                    if (frameImage2 != null) {
                        frameImage2.draw(g, activeSide == 0 ? 2 + 5 : 120 + 5,
                                buyPrice * MainMIDlet.fontHeight + 177 + 8, 20);
                    }
                    g.drawImage(ResManager.j164Images[27], activeSide == 0 ? 2 + 5 : 120 + 5,
                            buyPrice * MainMIDlet.fontHeight + 177 + 8, 20);
                }
                if (busy2) {
                    MainCanvas.drawFrame(g, 125, 169, 111, MainCanvas.scrollAreaH - 4, borderPatch, -1);
                }
                if (ready) {
                    MainCanvas.drawFrame(g, 7, 169, 111, MainCanvas.scrollAreaH - 4, borderPatch, -1);
                }

                // 左侧物品栏
                for (int i = 0; i < bagSlots.length + 1; i++) {
                    // Row 0 is the mount; rows from 1 map to bagSlots[i - 1]. The large picture of
                    // the selected item is drawn only for the side the cursor is on.
                    if (i == 0) {
                        if (ownPet != null && buyPrice == 0 && activeSide == 0) {
                            detailView.cardView.paint(g);
                            MainCanvas.drawCardFrame(detailView.cardView);
                            if (cardInfo != null) {
                                cardInfo.handleInput(false);
                                cardInfo.state2 = (ownPet.rank == 0 ? (byte) 0 : (byte) 1);
                                cardInfo.paint(g, 63, 105);
                            }

                        }
                    } else if (bagSlots[i - 1] != null) {
                        // Equipment names are coloured by GameConstants.colorValues indexed by
                        // stat 3; other items use the default text colour.
                        if (bagSlots[i - 1].getItem() instanceof Equipment
                                && ((Equipment) bagSlots[i - 1].getItem()).stats != null) {
                            g.setLayer(GameConstants.colorValues[(
                                    (Equipment) bagSlots[i - 1].getItem()).getStat(3)]);
                        } else {
                            g.setLayer(16774102);
                        }
                        ItemMenu.drawLabel(g, null, bagSlots[i - 1].getItem().name, 11, MainMIDlet.fontHeight * i + 177 + 7);
                        g.drawString("X" + bagSlots[i - 1].count, 114, MainMIDlet.fontHeight * i + 177 + 7, 24);

                        // 光标所在物品显示大图
                        if (activeSide == 0 && i == buyPrice) {
                            bagSlots[i - 1].getItem().drawScaled(g, 131, 35, 96, 120);
                            bagSlots[i - 1].getItem().draw(g, 63, 105);
                        }
                    } else {
                        g.setLayer(16774102);
                        g.drawString("物品", 115, MainMIDlet.fontHeight * i + 177 + 7, 24);
                    }
                }

                // 右侧物品栏
                for (int i = 0; i < boughtItems.length + 1; i++) {
                    // The partner's mount card is drawn only when the cursor is on the right
                    // side's row 0 and the mount has a real id.
                    if (i == 0) {
                        if (activeSide == 1 && i == buyPrice
                                && otherPet != null && otherPet.id != -1) {
                            if (otherPet != null) {
                                if (detailView.cardView != null) {
                                    detailView.cardView.paint(g);
                                    MainCanvas.drawCardFrame(detailView.cardView);
                                }
                                if (cardInfo != null) {
                                    cardInfo.handleInput(false);
                                    cardInfo.state2 = (otherPet.rank == 0 ? (byte) 0 : (byte) 1);
                                    cardInfo.paint(g, 63, 105);
                                }
                            }
                        }
                    } else if (boughtItems[i - 1] != null) {
                        if (boughtItems[i - 1].getItem() instanceof Equipment) {
                            g.setLayer(GameConstants.colorValues[(
                                    (Equipment) boughtItems[i - 1].getItem()).getStat(3)]);
                        } else {
                            g.setLayer(16774102);
                        }
                        ItemMenu.drawLabel(g, null, boughtItems[i - 1].getItem().name, 129, MainMIDlet.fontHeight * i + 177 + 7);
                        g.drawString("X" + boughtItems[i - 1].count, 234, MainMIDlet.fontHeight * i + 177 + 7, 24);

                        if (activeSide == 1 && i == buyPrice) {
                            boughtItems[i - 1].getItem().drawScaled(g, 131, 35, 96, 120);
                            boughtItems[i - 1].getItem().draw(g, 63, 105);
                        }
                    } else {
                        g.setLayer(16774102);
                        g.drawString("物品", 230, MainMIDlet.fontHeight * i + 177 + 7, 24);
                    }
                }

                // 双方骑宠名
                g.setLayer(16774102);
                // Mount names sit on panel row 1's text line, with a placeholder label when a side
                // has no mount.
                g.drawString(ownPet == null ? "骑宠" : ownPet.name, 115,
                        MainMIDlet.fontHeight + 177 + 5, 40);
                g.drawString(otherPet != null && otherPet.id != -1 ? otherPet.name : "骑宠", 230,
                        MainMIDlet.fontHeight + 177 + 5, 40);

                // 双方金额
                MainCanvas.drawBadge(g, 7, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7,
                        ResManager.faceImages[23], itemPool.money,
                        (buyPrice == slotCount ? 1 : 0));
                // The partner's money badge is never highlighted, because only the own side can be
                // edited.
                MainCanvas.drawBadge(g, 123, MainCanvas.barY + (MainCanvas.barHeight >> 1) - 7,
                        ResManager.faceImages[23], incomingPool.money, 0);

                // 滚动提示文字
                MainMIDlet.drawScrollingText(g, dealerName, 0, 167 - MainMIDlet.fontHeight, 240, 8, 240, offsets, 5251593, 65280);
                if (activeMenu != null) {
                    activeMenu.paint(g);
                }
            }
        }
    }

    /**
     * Consignment keys by stage; within a stage, open popups take the keys first, in the order
     * they are tested here.
     */
    public final boolean handleCheckerKey(int singlekey)
        throws IOException
    {
        switch(stage) {
        case -1:
            // The menu moves before the selection is read, so the selected index is current.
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

        case 0:
            // Category picker: the chosen kind sets the bag filter, then the bag picker opens with
            // the quantity set to the item's count capped at 99.
            if(confirmDialog != null) {
                switch(singlekey) {
                case 256:
                case 8192:
                    switch(confirmDialog.selectedIndex) {
                    case 0:
                        context2.player.setFilter(-13);
                        break;

                    case 1:
                        context2.player.setFilter(-4);
                        break;

                    case 2:
                        context2.player.setFilter(-14);
                        break;
                    }
                    visible = true;
					if(context2.player.getSelectedItem() != null)
					{
						context2.resetInput();
						context2.setPanelLabel("\u6570\u91CF:");
						int amount = context2.player.getSelectedItem().count;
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
                        // Row 4 is the mount row: replacing it opens the DepotMenu mount picker
                        // (stage 2); other rows reopen the bag picker.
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
							// Clearing a slot also removes its price entry, so the same item can
							// be added again.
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
					ItemSlot2 selected = context2.player.getSelectedItem();
					if(selected != null)
						if(context2.inputValue == 0)
						{
							context2.showError("\u8BF7\u5148\u8F93\u5165\u5BC4\u552E\u7269\u54C1\u7684\u6570\u91CF\uFF01");
						} else
						if(context2.inputValue > selected.count)
						{
							context2.showError("\u60A8\u5305\u88F9\u4E2D\u7684\u7269\u54C1\u6570\u91CF\u4E0D\u591F!");
						} else
						if(isNotSellable(context2.player.getSelectedItem()))
						{
							context2.showError("\u60A8\u9009\u4E2D\u7684\u7269\u54C1\u4E0D\u80FD\u5BC4\u552E");
						} else
						{
							// The replaced item's price entry goes first; then an item already
							// used in another slot is refused, because cache is keyed by item id.
							ItemSlot2 previous = slots[cursor2];
							if(previous != null)
							{
								slots[cursor2] = null;
								cache.remove(new Integer(previous.getSprite().id));
							}
							if(cache.containsKey(new Integer(selected.getSprite().id)))
							{
								context2.showError("\u60A8\u5DF2\u7ECF\u6DFB\u52A0\u4E86\u8BE5\u7269\u54C1");
							} else
							{
								// The new entry starts at price 0, the quantity goes to column 0
								// and the input switches to the unit price.
								cache.put(new Integer(selected.getSprite().id), new Integer(0));
								priceTable[cursor2][0] = context2.inputValue;
								slots[cursor2] = context2.player.getSelectedItem();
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
					context2.player.handleKey(singlekey);
					switch(singlekey)
					{
					default:
						break;

					case 2:
					case 4:
					case 32:
					case 64:
						if(context2.player.getSelectedItem() != null) {
							int amount = context2.player.getSelectedItem().count;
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
                    // Mount picker: a bound mount is refused; otherwise its avatar and info panel
                    // are prepared for row 4.
                    pendingPet = detailView.getCurrentPet();
                    if(pendingPet != null) {
                        new StringBuffer().append("----horse_checker.isBand = ").append(pendingPet.bound).toString();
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
                if(MainCanvas.pointerY >= 177 && MainCanvas.pointerY <= 297) {
                    // Touch rows are one font height each from y 177, e.g. with fontHeight 20, y
                    // 230 gives row 2. Tapping the selected row again acts as a key press.
                    int row = (MainCanvas.pointerY - 177) / MainMIDlet.fontHeight;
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
                // Up and down wrap within rows 0 to 4.
                case 2:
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
                    // Select on row 4 opens the mount picker when no mount is chosen, otherwise
                    // the replace-or-cancel menu; empty item rows open the category picker.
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
                    // Submit: needs at least one slot and no zero price.
                    if(isAllSlotsEmpty())
                        context2.showError("您没有寄售任何物品!");
                    else if(hasNoPrice())
                        context2.showError("寄售物品的单价不能为0!");
                    else {
                        PacketBuffer buff = new PacketBuffer();
                        buff.output.writeUTF(context.name);
                        // One cache entry exists per filled slot, so k is the number of item rows
                        // plus one for a mount. Each item row writes id, category, quantity, price
                        // and time-limit id; the mount row writes id, 8, 1, price and 0.
                        int k = cache.size();
                        if(pendingPet != null)
                            k++;
                        if(k > 0) {
                            buff.output.writeInt(k);
                            for(int slot = 0; slot < slots.length; slot++) {
                                if(slots[slot] == null)
                                    continue;
                                buff.output.writeInt(slots[slot].getSprite().id);
                                buff.output.writeInt(slots[slot].getSprite().getCategory());
                                buff.output.writeInt(priceTable[slot][0]);
                                buff.output.writeInt(Integer.parseInt(cache.get(new Integer(slots[slot].getSprite().id)).toString()));
                                buff.output.writeInt(slots[slot].timeLimitId);
                            }

                            if(pendingPet != null) {
                                buff.output.writeInt(pendingPet.id);
                                buff.output.writeInt(8);
                                buff.output.writeInt(1);
                                buff.output.writeInt(priceTable[4][1]);
                                buff.output.writeInt(0);
                            }
                            Packet2 packet = new Packet((byte)16, (byte)1, context2.player.id, buff);
                            packet.handler = this;
                            context2.connection.writePacket(packet);
                        }
                    }
                    break;

                case 16384:
                    // Leaving setup drops the slots, prices and images and returns to the tab
                    // menu.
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
                    // Other keys edit the selected row's price through limitNumber. Item prices
                    // are also stored in cache, which paintChecker reads; the mount price stays in
                    // priceTable only.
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
            // Search results. Item entries (below cursor3) go through the comparison text, detail,
            // quantity input and action menu in this block; mount entries are handled after it.
            if(cursorIndex < cursor3) {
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
					// Money must cover price times quantity, e.g. 40 x 3 = 120. A quantity above
					// the listed count is lowered to the count before 16/3 is sent.
					if(context2.player.data.inventory.money < grid[cursorIndex][2]*context2.inputValue)
					{
						String str = "\u60A8\u7684\u226eCf60c27\u91D1\u94B1\u4E0D\u8DB3\u226fC\uFF0C\u53EF\u901A\u8FC7\u226eC1fccd7\u5B8C\u6210\u4EFB\u52A1\u6216\u6253\u602A\u226fC\u6765\u83B7\u5F97\u91D1\u94B1";
						context2.showError(str);
						break;
					}
					if(context2.inputValue > items[cursorIndex].count)
						context2.inputValue = items[cursorIndex].count;
					PacketBuffer buff = new PacketBuffer();
					buff.output.writeUTF(context.name);
					buff.output.writeInt(grid[cursorIndex][0]);
					buff.output.writeInt(context2.inputValue);
					Packet2 packet = new Packet((byte)16, (byte)3, context2.player.id, buff);
					packet.handler = this;
					context2.connection.writePacket(packet);
					actionMenu = null;
					// The type code is kept so reply 16/3 reads an item rather than a mount.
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
						// Entries with a model were offered detail, buy and, when a template
						// exists, compare; other entries property, detail and buy.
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
								context2.setPanelPosition(240 - context2.inputBoxW >> 1, 160, 99);
								context2.inputActive = true;
								break;

							case 2:
							{
								DepotMenu.getInstance();
								// Comparison text of the listed equipment against the template
								// findEquipTemplate finds for queryYear.
								StringBuffer buffer = DepotMenu.describeEquipment((Equipment) items[cursorIndex].getItem(), findEquipTemplate(queryYear));
								listView = new RichText(buffer.toString(), MainMIDlet.font, 126, 145);
								listView.setOrigin(60, 88);
								listView.setDefaultColor(8609288);
								MainCanvas.scrollState = 0;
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
							// Compare is offered only when a template exists for the current
							// category.
							int[] options = findEquipTemplate(queryYear) != null ? new int[] {1, 2, 4} : new int[] {1, 2};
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
            // Mount entries: the detail popup first, then the action menu, then the list keys.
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
                    // Non-placeholder mounts get detail and buy; placeholder ones first offer
                    // fetching their full data with openEquipMenu.
                    if(!extraCards[cursorIndex - cursor3].placeholder) {
                        switch(actionMenu.selectedIndex) {
                        case 0:
                            openMaterialMenu();
                            actionMenu = null;
                            break;

                        case 1:
                        {
                            // A mount is bought once, so only its price is compared with the
                            // money.
                            if(context2.player.data.inventory.money < grid[cursorIndex][2]) {
                                context2.showError("\u60A8\u7684\u226eCf60c27\u91D1\u94B1\u4E0D\u8DB3\u226fC\uFF0C\u53EF\u901A\u8FC7\u226eC1fccd7\u5B8C\u6210\u4EFB\u52A1\u6216\u6253\u602A\u226fC\u6765\u83B7\u5F97\u91D1\u94B1");
                                break;
                            }
                            PacketBuffer buff = new PacketBuffer();
                            buff.output.writeUTF(context.name);
                            buff.output.writeInt(grid[cursorIndex][0]);
                            buff.output.writeInt(1);
                            Packet2 packet = new Packet((byte)16, (byte)3, context2.player.id, buff);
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
                        buff.output.writeUTF(context.name);
                        buff.output.writeInt(grid[cursorIndex][0]);
                        buff.output.writeInt(1);
                        Packet2 packet = new Packet((byte)16, (byte)3, context2.player.id, buff);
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
                // Without mount entries, select opens no menu.
                if(count > 0) {
                    if(!extraCards[cursorIndex - cursor3].placeholder) {
                        int[] options = {1, 2};
                        actionMenu = new ScrollList(ScrollList.pickStrings(options, menuItems));
                    } else {
                        int[] options = {0, 1, 2};
                        actionMenu = new ScrollList(ScrollList.pickStrings(options, menuItems));
                    }
                }
                break;

            case 16384:
                // Back returns to the tab menu and drops the result arrays.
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
			// Own listings: the detail popup takes keys first, then the action menu leads to
			// openItemMenu or openSkillMenu depending on the subset that was offered.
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
			if(items != null && actionMenu != null) {
				actionMenu.handleKey(singlekey);
				switch(singlekey) {
				case 8192:
					// The menu subset was chosen by the same model and placeholder tests, so the
					// dispatch here matches it.
					if(cursorIndex < cursor3) {
						if(items[cursorIndex].getSprite().model != null) {
							openItemMenu();
							break;
						}
						else {
							openSkillMenu();
							break;
						}
					} else if(cursor3 <= cursorIndex && cursorIndex < cursor3 + count) {
						if(!extraCards[cursorIndex - cursor3].placeholder)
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
				// Items with a model and non-placeholder mounts get {1, 3} (detail, cancel); the
				// others get {0, 1, 3}, with the data fetch first.
				if(cursor3 > 0 && cursorIndex < cursor3) {
					if(items[cursorIndex].getSprite().model != null) {
						int amenu[] = { 1, 3 };
						actionMenu = new ScrollList(ScrollList.pickStrings(amenu, menuItems));
					} else {
						int amenu1[] = { 0, 1, 3 };
						actionMenu = new ScrollList(ScrollList.pickStrings(amenu1, menuItems));
					}
				} else if(cursor3 <= cursorIndex && cursorIndex < cursor3 + count)
					if(!extraCards[cursorIndex - cursor3].placeholder) {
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
     * hero is cleared before onLeave runs, so onLeave sees no current hero.
     */
    public final void closeFetch() {
        context = null;
        onLeave();
    }

    public final void paintMarriage(GraphicsBase gfx) {
        // Marriage painting: in state -2 the flower list covers the ring list; in state -1 the NPC
        // menu is drawn.
        if(sortOrder == -2) {
            if(confirmMenu != null)
                confirmMenu.paint(gfx);
            else if(ringMenu != null)
                ringMenu.paint(gfx);
            return;
        }
        if(sortOrder == -1 && menu != null) {
            menu.paint(gfx);
            drawSlots(gfx, menu.originX, menu.originY, menu.scrollOffset, menu.maxVisibleRows);
        }
    }

    /**
     * Smith keys by lastY. Each state checks the chosen item before sending its 17/x request, and
     * 16384 returns to the smith menu.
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
                            // The menu's selected row picks which crafting step setForgeState opens.
                            this.setForgeState(this.menu.selectedIndex);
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
                            // Bag picker of the element upgrade: equipment may go in with count 1
                            // or 2, up to the owned count; a prop must be the special item
                            // matching row 1 or row 2.
                            Sprite picked = this.context2.player.currentItem().getItem();
                            if (picked instanceof Equipment)
                            {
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
                                // Row 1 accepts only specialItemNames[2] and row 2 only
                                // specialItemNames[1].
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
                        // The three touch rows start two font heights below y 177, e.g. with
                        // fontHeight 20, y 237 maps to row 1.
                        if (MainCanvas.pointerY < MainMIDlet.fontHeight * 2 + 177 || MainCanvas.pointerY > MainMIDlet.fontHeight * (this.categoryNames.length + 2) + 177)
                        {
                            break;
                        }

                        int row = (MainCanvas.pointerY - 177 - MainMIDlet.fontHeight * 2) / MainMIDlet.fontHeight;
                        if (row >= 0 && row < this.categoryNames.length)
                        {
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
                        // Up and down wrap over the three rows and show that row's hint.
                        case 2:
                        case 1048576:
                            --this.cursor2;
                            if (this.cursor2 < 0)
                            {
                                this.cursor2 = this.slots.length - 1;
                            }

                            this.hintText.setText(this.helpTexts[this.cursor2]);
                            break;
                        case 64:
                        case 67108864:
                            ++this.cursor2;
                            if (this.cursor2 > this.slots.length - 1)
                            {
                                this.cursor2 = 0;
                            }

                            this.hintText.setText(this.helpTexts[this.cursor2]);
                            break;
                        case 256:
                        case 8388608:
                            // Select needs at least one bag item under filter -8. A filled row is
                            // cleared; an empty one is filled: row 0 from the bag picker, rows 1
                            // and 2 by special name, with a shop dialog when the item is missing.
                            if (this.context2.player.combatant() != null)
                            {
                                if (this.context2.player.combatant().inventory.filter(-8).size() <= 0)
                                {
                                    this.context2.showError("\u60a8\u6ca1\u6709\u226eCf60c27\u5347\u7ea7\u7684\u5143\u7d20\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u6253\u602a\u226fC\u83b7\u5f97\u6216\u226eC1fccd7\u5bc4\u552eNPC\u226fC\u5904\u8d2d\u4e70");
                                    return true;
                                }

                                if (this.slots[this.cursor2] != null)
                                {
                                    this.slots[this.cursor2] = null;
                                    this.slotCounts[this.cursor2] = 0;
                                } else
                                {
                                    switch (this.cursor2)
                                    {
                                        case 0:
                                            this.context2.player.openBag(-8);
                                            this.context2.resetInput();
                                            this.context2.setPanelLabel("\u6570\u91cf");
                                            this.visible = true;
                                            break;
                                        case 1:
                                        {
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
                                            // Row 2 needs an item in row 0 and is refused when row
                                            // 0 already holds 2.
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
                            PacketBuffer buf = new PacketBuffer();
                            buf.output.writeUTF(context.name);
                            // Request: NPC name, 1, row-0 id, count and bound flag, then the
                            // number of filled extra rows and the id and count of each.
                            buf.output.writeInt(1);
                            if (this.slots[0] != null)
                            {
                                buf.output.writeInt(this.slots[0].getItem().id);
                                buf.output.writeInt(this.slotCounts[0]);
                                buf.output.writeInt(this.slots[0].bound ? 1 : 0);
                                int idx = 0;

                                int count;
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

                                // One row-0 item needs the row-2 item; with two, none is needed.
                                // The check runs after the buffer is written, and a failed check
                                // only skips sending.
                                if (this.slotCounts[0] == 1 && this.slots[1] == null && this.slots[2] == null
                                        || this.slotCounts[0] == 1 && this.slotCounts[1] == 1 && this.slots[2] == null)
                                {
                                    this.context2.showError("\u4e0d\u7b26\u5408\u953b\u9020\u89c4\u5219");
                                    break;
                                }

                                Packet2 msg = new Packet((byte) 17, (byte) 11, this.context2.player.sessionId, buf);
                                msg.handler = this;
                                this.context2.connection.send(msg);
                            }
                            break;
                        case 16384:
                            this.setForgeState(-1);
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
                                // Dismantling needs stat 3 of at least 3 and stat 1 of at least
                                // 15.
                                if (((Equipment) picked).stats[3] < 3 || ((Equipment) picked).stats[1] < 15)
                                {
                                    this.context2.showError("\u8be5\u88c5\u5907\u4e0d\u80fd\u5206\u89e3, \u53ea\u6709\u226eCf60c2715\u7ea7\u226fC\u4ee5\u4e0a\u7684\u226eCfc7e03\u6a59\u8272\u226fC\u548c\u226eC7e2ebb\u7d2b\u8272\u226fC\u88c5\u5907\u624d\u80fd\u5206\u89e3");
                                    break;
                                }

                                PacketBuffer buf = new PacketBuffer();
                                buf.output.writeInt(((Equipment) this.context2.player.currentItem().getItem()).id);
                                buf.output.writeInt(this.context2.player.currentItem().bound ? 1 : 0);
                                buf.output.writeInt(this.context2.player.currentItem().timeLimitId);
                                Packet2 msg = new Packet((byte) 17, (byte) 21, this.context2.player.sessionId, buf);
                                msg.handler = this;
                                this.context2.connection.send(msg);
                            }
                            break;
                        case 16384:
                            this.visible = false;
                            this.setForgeState(-1);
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
                            // Forging the selected equipment sends 17/23 with its id; reply 17/23
                            // removes the materials listed in cache2.
                            if (context.currentItem() != null)
                            {
                                this.craftTarget = ((Equipment) context.currentItem().getItem()).name;
                                PacketBuffer buf = new PacketBuffer();
                                buf.output.writeInt(((Equipment) context.currentItem().getItem()).id);
                                Packet2 msg = new Packet((byte) 17, (byte) 23, this.context2.player.sessionId, buf);
                                msg.handler = this;
                                this.context2.connection.send(msg);
                            }
                            break;
                        case 16384:
                            this.visible = false;
                            break;
                        default:
                            context.handleKey(key);
                    }
                } else if (this.choicePanel != null)
                {
                    this.choicePanel.handleKey(key);
                    switch (key)
                    {
                        case 256:
                        case 8192:
                        case 8388608:
                            // Third list: its level is stored, and request 17/22 sends part, level
                            // and slot code for the matching forge list.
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
                            // Second list: the slot code comes from levelSteps, then the level
                            // list opens.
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
                            // First list: the class index is stored, then the slot list opens.
                            this.chosenPart = this.infoPanel.selectedIndex;
                            this.detailPanel = new ScrollList(this.equipSlotNames);
                            break;
                        case 16384:
                            this.setForgeState(-1);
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

                            // Refining needs stat 3 above 0, no time limit, and stat 2 other than
                            // -2.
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
                            buf.output.writeInt(this.context2.player.currentItem().bound ? 1 : 0);
                            buf.output.writeInt(this.context2.player.currentItem().timeLimitId);
                            Packet2 packet = new Packet((byte) 17, (byte) 25, this.context2.player.sessionId, buf);
                            packet.handler = this;
                            this.context2.connection.send(packet);
                            break;
                        case 16384:
                            this.visible = false;
                            this.setForgeState(-1);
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

                        // Equipment of kind 1 cannot be upgraded; the others request 17/26.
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
                        this.setForgeState(-1);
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
     * Drops the list and the menu, resets the view and the NPC context.
     */
    public final void releaseResources()
    {
        items = null;
        this.menu = null;
        this.context2.resetView();
        context = null;
    }

    /**
     * Inn keys. The first action is refused while both stat pairs already match; the second sends
     * the current page text and cell, which reply 8/6 copies from args. Other rows go through the
     * requirement checks to startTalk.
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
                        // The first action is refused when getStat(4) equals getStat(2) and
                        // getStat(5) equals getStat(3), the state reply 8/5 produces.
                        if (combatant.getStat(4) == combatant.getStat(2) && combatant.getStat(5) == combatant.getStat(3))
                        {
                            this.context2.showError("\u60a8\u4e0d\u9700\u8981\u6062\u590d");
                            return true;
                        }

                        buf.output.writeUTF(context.name);
                        msg = new Packet((byte) 8, (byte) 5, this.context2.player.sessionId, buf);
                        msg.handler = this;
                        this.context2.connection.send(msg);
                    } else if (this.menuItems2[index] == innActions[1])
                    {
                        buf.output.writeUTF(context.name);
                        buf.output.writeUTF(this.context2.getCurrentPage().text);
                        buf.output.writeInt(this.context2.player.actor.cellX);
                        buf.output.writeInt(this.context2.player.actor.cellY);
                        Packet packet = new Packet((byte) 8, (byte) 6, this.context2.player.sessionId, buf);
                        // The same text and cell are kept in args, so reply 8/6 stores exactly
                        // what was sent.
                        packet.setArgs(new Object[]{this.context2.getCurrentPage().text, new int[]{this.context2.player.actor.cellX, this.context2.player.actor.cellY}});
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
                        startTalk(this.menu.selectedIndex);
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
     * Plain NPC entry: menu state -1 with only the header and task rows.
     */
    public final void clearState()
    {
        this.maxStock = -1;
        // A null label list leaves no own action rows.
        this.setListItems((String[]) null);
        if (this.menuItems2 != null && this.menuItems2.length != 0)
        {
            this.menu = new ScrollList(this.menuItems2);
        }

    }

    /**
     * Guild keys. The menu chooses creation, the record query or the status request; in state 1
     * keys drive the option list, the date input or the record pages.
     */
    public final boolean handleViewKey(int key) throws IOException {
        boolean handled = true;
        switch (actionState) {
            case -1:
                switch (key) {
                    case 256:
                    case 8192:
                    case 8388608:
                        if (menuItems2[menu.selectedIndex].equals(guildActions[1][0])
                                || menuItems2[menu.selectedIndex].equals(guildActions[1][1])) {
                            onStageAction(1);
                            break;
                        }

                        if (menuItems2[menu.selectedIndex].equals(guildActions[0][0])) {
                            onStageAction(0);
                            break;
                        }

                        // Any other row goes through onStageAction's default branch: requirement
                        // checks, then startTalk.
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
                                // A six-digit number whose last two digits are at most 12 is
                                // accepted, e.g. 200913 is refused because 13 > 12.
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
                                // Option 2 fills the input from MainMIDlet.formatTime with mode 4
                                // for editing; the other options send at once.
                                if (inputField.selectedIndex == 2) {
                                    context2.resetInput();
                                    context2.inputValue = Integer.parseInt(MainMIDlet.formatTime(MainCanvas.tickCount, 4));
                                } else {
                                    sendDecomposeRequest(inputField.selectedIndex);
                                }
                                break;
                            case 16384:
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
                        // Touch on the page buttons near y 290 - fontHeight + 3 turns pages
                        // through key codes 4 and 32.
                        if (MainCanvas.pointerY >= 290 - MainMIDlet.fontHeight + 3 && MainCanvas.pointerY <= 290 - MainMIDlet.fontHeight + 3 + ResManager.j164Images[26].getHeight()) {
                            if (MainCanvas.pointerX >= 20 && MainCanvas.pointerX <= ResManager.j164Images[26].getWidth() + 95) {
                                this.handleViewKey(4);
                            } else if (MainCanvas.pointerX <= 220 && MainCanvas.pointerX >= 145 - ResManager.j164Images[26].getWidth()) {
                                this.handleViewKey(32);
                            }
                        }

                        return true;
                    }

                    switch (key) {
                        case 4:
                        case 4194304:
                            // Page turns move fee between 1 and helpPageCount and scroll the text
                            // by one page of goldCost lines.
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
                            // Back closes the record pages and drops their backdrop.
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

        return handled;
    }

    /**
     * Consignment tab menu.
     */
    public final void initMenu() {
        stage = -1;
        setListItems(sellTabs);
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final boolean handleKey8(int i) throws IOException {
        // Trade keys. Layers are tested in order: mount picker, replace-or-cancel menu, bag
        // picker, touch, then cursor keys followed by the keys of the current trade state.
        if (autoRefresh)
            switch (i) {
                case 256:
                case 8192:
                case 8388608:
                    // Selecting an empty stable slot is refused; otherwise that mount is offered
                    // and its info panel and avatar are built.
                    if (DepotMenu.isSlotEmpty(context2.player, detailView.heroIndex)) {
                        context2.showError("此栏没有骑宠");
                        break;
                    }
                    ownPet = context2.player.getPlayer().horses[detailView.heroIndex];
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
                            // Replace on row 0 reopens the mount picker; on an item row it opens
                            // the bag picker with quantity 1.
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
                            context2.setSoftKeys(new int[]{1, 24, 33});
                            visible = true;
                            activeMenu = null;
                            break;

                        case 1:
                            // Clear on row 0 withdraws the mount; other rows set the item's count
                            // in itemPool to 0 and rebuild bagSlots in pool order.
                            if (buyPrice == 0)
                                ownPet = null;
                            else {
                                itemPool.setCount(bagSlots[buyPrice - 1].getItem(), 0);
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
            // The bag picker closes with an error when nothing is selected in the bag.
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
                        if (context2.inputValue == 0)
                            context2.showError("\u8bf7\u8f93\u5165\u6570\u91cf");
                        else if (context2.inputValue > context2.player.getSelectedItem().count)
                            context2.showError("\u60a8\u5305\u88f9\u4e2d\u7684\u6570\u91cf\u4e0d\u591f");
                        else if (isNotSellable(context2.player.getSelectedItem()))
                            context2.showError("\u60a8\u9009\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u4ea4\u6613");
                        else {
                            // The row's previous item is zeroed in the pool, the chosen item is
                            // set to the typed count, and bagSlots is rebuilt in equipment, prop,
                            // skill order.
                            if (bagSlots[buyPrice - 1] != null)
                                itemPool.setCount(bagSlots[buyPrice - 1].getItem(), 0);
                            itemPool.setCount(context2.player.getSelectedItem().getItem(), context2.inputValue);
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
            // Touch between y 175 and the bottom bar: the left half selects the own side and the
            // right half the partner's side.
            if (MainCanvas.pointerY >= 0xaf && MainCanvas.pointerY <= MainCanvas.barHeight + MainCanvas.barY) {
                if (MainCanvas.pointerX < 123)
                    handleKey8(4);
                else
                    handleKey8(32);
                int lastRow;
                // On the own side before the offer is sent, the cursor may reach the money row
                // slotCount; otherwise it stops at slotCount - 1.
                if (activeSide != 0 || ready)
                    lastRow = slotCount - 1;
                else
                    lastRow = slotCount;
                final int row = (MainCanvas.pointerY - 175) / MainMIDlet.fontHeight;
                // A touch below the last row on the own side selects row 3, the money row when
                // slotCount is 3; tapping the current own row again acts as select.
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
                    // The money row blocks side switching; moving to a side rebuilds the mount
                    // card for that side, or clears it when the side has no mount.
                    if (buyPrice == slotCount)
                        return true;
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
                    // Down reaches the money row only while the own side can still be edited.
                    if (activeSide == 0 && !ready)
                        buyPrice += buyPrice < slotCount ? 1 : 0;
                    else
                        buyPrice += buyPrice < slotCount - 1 ? 1 : 0;
                    break;

            }
            switch (maxQuantity) {
                default:
                    break;

                case 0: // '\0'
                    // On the money row, keys edit amount through limitNumber, capped at the
                    // player's money, and the result becomes the offered money.
                    if (buyPrice == slotCount && activeSide == 0) {
                        amount = MainCanvas.limitNumber(i, amount);
                        if (amount >= context2.player.data.inventory.money)
                            amount = context2.player.data.inventory.money;
                        itemPool.money = amount;
                    } else if (visible && activeSide == 0)
                        context2.handleInputKey(i);
                    switch (i) {
                        case 256:
                            // Select on row 0 opens the mount picker or, with a mount already
                            // offered, the replace-or-cancel menu; an item row does the same with
                            // the bag picker.
                            if (buyPrice == 0) {
                                if (ownPet != null) {
                                    activeMenu = new ScrollList(this.buttonLabels);
                                } else {
                                    detailView.openList(2);
                                    autoRefresh = true;
                                }
                                break;
                            }
                            if (bagSlots[buyPrice - 1] != null) {
                                activeMenu = new ScrollList(this.buttonLabels);
                                break;
                            }
                            context2.player.selectItem(-1);
                            context2.resetInput();
                            context2.setPanelLabel("\u6570\u91cf:");
                            visible = true;
                            break;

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
                                        .elementAt(j)).timeLimitId);
                            }

                            out.writeInt(bag.props.size());
                            int propCount = bag.props.size();
                            for (int j = 0; j < propCount; j++) {
                                out.writeInt(((ItemSlot2) bag.props
                                        .elementAt(j)).getItem().id);
                                out.writeInt(((ItemSlot2) bag.props
                                        .elementAt(j)).count);
                                out.writeInt(((ItemSlot2) bag.props
                                        .elementAt(j)).timeLimitId);
                            }

                            out.writeInt(bag.skills.size());
                            int skillCount = bag.skills.size();
                            for (int j = 0; j < skillCount; j++) {
                                out.writeInt(((ItemSlot2) bag.skills
                                        .elementAt(j)).getItem().id);
                                out.writeInt(((ItemSlot2) bag.skills
                                        .elementAt(j)).count);
                                out.writeInt(((ItemSlot2) bag.skills
                                        .elementAt(j)).timeLimitId);
                            }
                            if (ownPet != null) {
                                buffer.output.writeInt(ownPet.id);
                            } else {
                                buffer.output.writeInt(-1);
                            }
                            // Reply 10/8 moves the trade to state 1, or to 2 when the partner's
                            // offer has already arrived.
                            final Packet2 packet = new Packet(
                                    (byte) 10, (byte) 8, context2.player.id, buffer);
                            packet.handler = this;
                            context2.connection.send(packet);
                            break;

                        case 16384:
                            // Back cancels the whole trade with 10/7 and closes the trade screen.
                            Packet in = new Packet(
                                    (byte) 10, (byte) 7, context2.player.id, new PacketBuffer());
                            in.ready = false;
                            in.handler = this;
                            context2.connection.send(in);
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

                        // After the offer is sent, back withdraws it with 10/11; reply 10/11
                        // returns to state 0.
                        case 16384:
                            Packet2 in = new Packet(
                                    (byte) 10, (byte) 11, context2.player.id,
                                    new PacketBuffer());
                            in.handler = this;
                            context2.connection.send(in);
                            break;
                    }
                    break;

                case 2: // '\002'
                    switch (i) {
                        default:

                            break;

                        case 8192:
                            // The final confirmation is sent once; reply 10/9 moves to state 3.
                            if (locked) {
                                Packet2 in = new Packet(
                                        (byte) 10, (byte) 9, context2.player.id,
                                        new PacketBuffer());
                                in.handler = this;
                                context2.connection.send(in);
                                locked = false;
                            }
                            break;

                        case 16384:
                            Packet2 in = new Packet(
                                    (byte) 10, (byte) 11, context2.player.id,
                                    new PacketBuffer());
                            in.handler = this;
                            context2.connection.send(in);
                            break;

                    }
                    break;

                case 3: // '\003'
                    switch (i) {
                        default:

                            break;

                        case 16384:
                            // After confirming, back still cancels the trade with 10/7.
                            Packet in = new Packet(
                                    (byte) 10, (byte) 7, context2.player.id, new PacketBuffer());
                            in.ready = false;
                            in.handler = this;
                            context2.connection.send(in);
                            Screen.removeByName("tPlayer");
                            break;
                    }
                    break;

            }
        }
        return true;
    }

    /**
     * Consignment exit: drops the slots, lists, mount choice, images and the NPC context.
     */
    public final void closeChecker() {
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

    /**
     * Marriage keys. Entry 0 checks the team and opens the ring list, entry 1 opens a confirmation
     * that sends 23/4, entry 2 shows a message, and other rows go through the requirement checks.
     */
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
                        if (menuItems2[menu.selectedIndex].equals(marriageMenu[0])
                                || menuItemIdx == -2) {
                            // Checked in order: the team must have more than one member;
                            // getPlayer().level must not be 1 and the player must be leader; the
                            // team may not exceed two; and the second member's level must not be
                            // 0.
                            if (context2.player.tracker.members.size() == 1)
                                context2.showError("\u60a8\u7684\u961f\u4f0d\u91cc\u6ca1\u6709\u60a8\u7684\u53e6\u4e00\u534a");
                            else if (context2.player.getPlayer().level == 1
                                    || !context2.player.isLeader())
                                context2.showError("\u7ed3\u5a5a\u53d1\u8d77\u8005\u5fc5\u987b\u4e3a\u7537\u6027");
                            else if (context2.player.tracker.members.size() > 2)
                                context2.showError("\u60a8\u961f\u4f0d\u91cc\u4eba\u6570\u8d85\u8fc7\u7ed3\u5a5a\u4eba\u6570\u8981\u6c42");
                            else if (((EquipScreen) context2.player.tracker.members
                                    .elementAt(1)).getPlayer().level == 0)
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

                        case 8192:
                            PacketBuffer out = new PacketBuffer();
                            // Request 23/1: the ring name, a fixed literal and the chosen count
                            // label; the screen closes right after sending.
                            out.output.writeUTF(ringMenu.items[ringMenu.selectedIndex][0].toString());
                            out.output.writeUTF("\u6367\u82b1");
                            out.output.writeUTF(countLabels[confirmMenu.selectedIndex]);
                            Packet2 pt = new Packet(
                                    (byte) 23, (byte) 1, context2.player.id, out);
                            pt.handler = this;
                            context2.connection.send(pt);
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
                            // Choosing a ring opens the flower-count list on top of it.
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
        // Smith entry: the hint starts on the first help text, and the menu is built from
        // elementOptions.
        hintText = new RichText(helpTexts[0], MainMIDlet.font, 91, 115);
        hintText.setOrigin(133, 38);
        hintText.setAnchor(20);
        hintText.setDefaultColor(0xfff3d6);
        frame = 0;
        setListItems(elementOptions);
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final void closeSmith() {
        activeMenu = null;
        hintText = null;
        infoPanel = null;
        detailPanel = null;
        choicePanel = null;
        background = null;
        onLeave();
    }

    public final void initRestoreMenu() {
        setListItems(innActions);
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final void closeNpc() {
        onLeave();
    }

    public final void initUpgradeMenu() {
        actionState = -1;
        // The actor's attribute 2 shifted right by 2 picks the action row, e.g. 17 >> 2 = 4 picks
        // row 0. Other values leave the previous menuItems2 in place.
        switch ((byte) (context.actor.getAttribute((byte) 2) >> 2)) {
            case 4:
                setListItems(guildActions[0]);
                break;
            case 5:
                setListItems(guildActions[1]);
                break;
        }
        if (menuItems2 != null) {
            menu = new ScrollList(menuItems2);
        }
    }

    public final void closeFaction() {
        banner = null;
        inputField = null;
        effect = null;
        onLeave();
    }

    /**
     * Trade entry: empty offers for both sides, state 0 values, the cursor on row 0 of the own
     * side, and the shared DepotMenu for the mount panels.
     */
    public final void initTrade() {
        dealerName = "\u8bf7\u9009\u62e9\u60a8\u8981\u4ea4\u6613\u7684\u7269\u54c1";
        maxQuantity = 0;
        activeSide = 0;
        buyPrice = 0;
        itemPool = new ItemBag();
        incomingPool = new ItemBag();
        // Item rows per side are slotCount - 1, i.e. 2.
        bagSlots = new ItemSlot2[slotCount - 1];
        boughtItems = new ItemSlot2[slotCount - 1];
        visible = false;
        busy2 = false;
        ready = false;
        detailView = DepotMenu.getInstance();
        if (frameImage2 == null) {
            frameImage2 = PixelImage.createFilled(110, MainMIDlet.fontHeight
                    - 4, 0x66000000);
        }
    }

    public final void closeTrade() {
        bagSlots = null;
        boughtItems = null;
        itemPool = null;
        incomingPool = null;
        visible = false;
        busy2 = false;
        ready = false;
        // Trade exit: drops both offers and the flags and deactivates the input.
        context2.setInputActive(false);
        detailView = null;
        frameImage2 = null;
        onLeave();
        // Mounts are cleared after onLeave, so onLeave still sees the mounts of the finished trade.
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

    public final void closeMarriage() {
        confirmMenu = null;
        ringMenu = null;
        onLeave();
    }

    /**
     * Static accessors for the search form fields and the query values; each setter returns the
     * value it stores.
     */
    static int setSubMenu(TradeScreen rules, int index) {
        rules.mode = index;
        return index;
    }

    static TextInputField getBagList(TradeScreen rules) {
        return rules.bagList;
    }

    /**
     * 检查背包槽位有效性
     *
     * @param slot 背包槽位
     * @return 状态值大于 0 时返回true
     */
    public static boolean isStacked(ItemSlot2 slot) {
        // Used by selling, consignment, trade and refining to refuse time-limited stacks.
        return slot.timeLimitId > 0;
    }

    static int setPageIndex(TradeScreen rules, int index) {
        rules.pageIndex = index;
        return index;
    }

    static SpinnerChoice getMessagePanel(TradeScreen rules) {
        return rules.categoryList;
    }

    static int setQualityFilter(TradeScreen rules, int filter) {
        rules.colorFilter = filter;
        return filter;
    }

    static TextInputField getSellList(TradeScreen rules) {
        return rules.maxLevelInput;
    }

    static int setTabIndex(TradeScreen rules, int index) {
        rules.cursor = index;
        return index;
    }

    /**
     * 单例获取方法
     *
     * @return ItemRules实例
     */
    public static TradeScreen getInstance() {
        // Creates the single instance on first use and returns the same one afterwards.
        if (instance == null) {
            instance = new TradeScreen();
        }
        return instance;
    }

    static SpinnerChoice getInfoPanel(TradeScreen rules) {
        return rules.helpInfo;
    }

    static MainCanvas getGame(TradeScreen rules) {
        return rules.context2;
    }

    static int[] getLevelFilters(TradeScreen rules) {
        return rules.colorCodes;
    }

    static TextInputField getShopList(TradeScreen rules) {
        return rules.nameInput;
    }

    static void refreshPanels(TradeScreen rules) throws IOException {
        rules.sendQuery();
    }

    static boolean markLoaded(TradeScreen rules) {
        rules.loaded = true;
        return true;
    }

    static AccountForm getOpenDialog(TradeScreen rules) {
        return rules.fallbackUi;
    }

    static AccountForm clearOpenDialog(TradeScreen rules) {
        rules.fallbackUi = null;
        return null;
    }

    /**
     * 显示物品列表面板
     *
     * @param canvas 游戏图形组件
     */
    private void drawSaleList(GraphicsBase canvas) {
        // 绘制选择指示器
        int selectorY = 177 + (cursorIndex - countValue) * MainMIDlet.fontHeight;
        // The selector is drawn on the screen row of cursorIndex; rows show entries countValue to
        // countValue + 4, items with count and price and mounts with name and price, all from the
        // same grid index.
        if (frameImage2 != null) {
            frameImage2.draw(canvas, 7, selectorY + 2, 20);
        }

        // 绘制物品/宠物列表
        if (items != null) {
            canvas.setLayer(0xfff3d6);
            for (int i = 0; i < 5; i++) {
                // 显示可见范围内的物品
                if (countValue + i < cursor3 + count) {
                    // Indexes below cursor3 are item rows; the rest are mounts at index - cursor3.
                    if (countValue + i < cursor3) {
                        // 显示物品名称和数量
                        ItemMenu.drawLabel(canvas, null,
                                items[countValue + i].getItem().name, 9, i * MainMIDlet.fontHeight + 177 + 3);
                        canvas.drawString(new StringBuffer()
                                .append("X").append(items[countValue + i].count).toString(),
                                116, i * MainMIDlet.fontHeight + 177 + 3, 24);

                        MainCanvas.drawBadge(canvas, MainMIDlet.charWidth + 120,
                                i * MainMIDlet.fontHeight + 177 + 3,
                                ResManager.faceImages[23],
                                grid[countValue + i][2], 0);
                    } else {
                        // 显示宠物名称
                        ItemMenu.drawLabel(canvas, null,
                                extraCards[countValue + i - cursor3].name, 9,
                                i * MainMIDlet.fontHeight + 177 + 3);

                        MainCanvas.drawBadge(canvas, MainMIDlet.charWidth + 120,
                                i * MainMIDlet.fontHeight + 177 + 3,
                                ResManager.faceImages[23],
                                grid[countValue + i][2], 0);
                    }
                }
            }

            // 绘制选中物品的详细信息
            if (cursorIndex < cursor3) {
                // The selected item's details and icon are drawn only when it has an icon; a
                // non-placeholder mount shows its preview and avatar instead.
                if (items[cursorIndex].getItem().getIcon() != null) {
                    items[cursorIndex].getItem().drawDetail(canvas, 134, 37, 92, 116);
                    items[cursorIndex].getItem().drawIcon(canvas, 63, 105);
                }
            } else if (count > 0 && !extraCards[cursorIndex - cursor3].placeholder) {
                if (detailView != null && detailView.preview != null) {
                    detailView.preview.draw(canvas);
                    MainCanvas.release(detailView.cardView);
                }

                if (cardInfo != null) {
                    cardInfo.setSelected(false);
                    cardInfo.state2 = (extraCards[cursorIndex - cursor3].rank == 0) ?
                            (byte)0 : (byte)1;
                    cardInfo.draw(canvas, 63, 105);
                }
            }

            // 显示金币数量
            MainCanvas.drawBadge(canvas, MainMIDlet.charWidth + 120,
                    MainCanvas.barY + (MainCanvas.barHeight >> 1) - 2,
                    ResManager.faceImages[23],
                    context2.player.data.inventory.money, 0);
        }
    }

    /**
     * 寄售详情
     *
     * @param canvas 游戏图形组件
     */
    private void drawSaleDetail(GraphicsBase canvas) {
        // Detail box of nine lines centred vertically on a 320-pixel screen: with line height 20
        // the base is (320 - 140) / 2 - 20 = 70, and the rows follow every 20 pixels.
        int lineHeight = canvas.getModel().getHeight();
        int optCount = 9;

        MainCanvas.drawFrame(canvas, 0, 60, 240, lineHeight * optCount,
                ResManager.j164Images[4], "11");
        canvas.setLayer(0x7bfdff);

        canvas.drawString(new StringBuffer()
                .append(actionTitle).append(" x ").append(auctionPrice).toString(),
                120, (320 - lineHeight * (optCount - 2) >> 1) - 20, 0x11);
        canvas.drawString("寄售时间 :", 27, (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 2 - 20, 0x14);
        canvas.drawString("结束时间 :", 27, (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 4 - 20, 0x14);
        canvas.drawString(new StringBuffer().append("寄售人 : ").append(message).toString(),
                27, (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 6 - 20, 0x14);

        MainCanvas.drawBadge(canvas, 60, (320 - lineHeight * (optCount - 2) >> 1) + lineHeight - 20,
                ResManager.faceImages[23], auctionCount, 0);

        canvas.setLayer(0xfffe96);
        canvas.drawString(MainMIDlet.formatDate(auctionStart, 1), 120,
                (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 3 - 20, 0x11);
        canvas.drawString(MainMIDlet.formatDate(auctionEnd, 1), 120,
                (320 - lineHeight * (optCount - 2) >> 1) + lineHeight * 5 - 20, 0x11);
    }

    /**
     * Static bridge to initImages for outside code.
     */
    static void refreshList(TradeScreen instance_) {
        instance_.initImages();
    }

    /**
     * Static bridge to clearImages for outside code.
     */
    static void refreshDetails(TradeScreen instance_) {
        instance_.clearImages();
    }

    /**
     * Soul-equipment state setter: -1 returns to the menu, and 0 shows the stock, requesting it
     * with 8/2 while it is empty. Other rows go through the requirement checks to startTalk.
     */
    private void onTaskAction(int checked) throws IOException {
        cols = checked;
        if (cols == -1) {
            return;
        }
        if (cols == 0) {
            if (context.data.inventory.isEmpty()) {
                PacketBuffer order = new PacketBuffer();
                order.out.writeUTF(context.name);
                Packet2 msg = new Packet((byte)8, (byte)2, context2.player.id, order);
                msg.handler = this;
                context2.connection.send(msg);
            } else {
                // With the stock cached, a key -6 is passed to the NPC's list instead of opening
                // it here.
                context.onKey(-6);
            }
            return;
        } else {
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

    /**
     * Runs the NPC script for a menu row. Rows labelled 对话 or with the actor's variant call onTalk
     * in zone type 3 or in the player's own faction zone and onChat elsewhere; the 传送 row calls
     * onTalk; task rows call onTalkTask with the raw label. The top screen is then removed.
     */
    private void startTalk(int levelInfo) throws IOException {
        int idx = levelInfo;
        String methodName = "onTalkTask";
        if (menuItems2[idx].equals("对话") ||
            menuItems2[idx].equals(context.actor.variant)) {
            if (context2.getCurrentPage().zoneType == 3 ||
                context2.getCurrentPage().zoneType == context2.player.getRole().faction) {
                methodName = "onTalk";
            } else {
                methodName = "onChat";
            }
            context2.player.callScript(context.name, methodName, null, true);
        } else if (menuItems2[idx].equals("传送")) {
            methodName = "onTalk";
            context2.player.callScript(context.name, methodName, null, true);
        } else {
            String arg = itemLabels[idx];
            new StringBuffer().append("NPC 势力 = ")
                    .append(GameConstants.factionNamesFull[0])
                    .append(methodName).append("_")
                    .append(context.getClass()).toString();
            context2.player.callScript(context.name, methodName, new String[]{arg, }, true);
        }
        Screen.remove(Screen.peek());
    }

    private Equipment findEquipTemplate(int slotIndex) {
        int chosen = -1;
        // Only the first 15 entries of slotIds are searched, e.g. 11 matches index 14, while 12
        // and 13 are not found and the negative codes fail the later check.
        for (int i = 0; i < slotIds.length - 2; i++) {
            if (slotIndex == slotIds[i]) {
                chosen = slotIds[i];
                break;
            }
        }

        Equipment found = null;
        if (chosen >= 0) {
            // Equipment value 5 of the listed item is the key looked up among the player's role
            // equipment.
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
    private void handleScroll(int key) {
        // Consignment list navigation over items plus mounts, five rows per page. Moving onto a
        // mount refreshes its avatar and preview.
        if (key == 0) {
            if (MainCanvas.pointerY >= 177 && MainCanvas.pointerY <= 297) {
                int row = (MainCanvas.pointerY - 177) / MainMIDlet.fontHeight;
                // A touch counts only on a row that holds an entry; tapping the selected row sends
                // key -6.
                if (row >= 0 && row < 5 && countValue + row < (items == null ? 0 : items.length)
                        + (extraCards == null ? 0 : extraCards.length)) {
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
                    // Up from the first entry wraps to the last and jumps to its page: total 7
                    // gives countValue 10, then 10 - 5 = 5 because 6 - 10 < 0.
                    cursorIndex -= cursorIndex >= 0 ? 1 : 0;
                    if (cursorIndex < 0) {
                        cursorIndex = total - 1;
                        countValue = total % 5 == 0 ? total / 5 * 5 : (total / 5 + 1) * 5;
                    }
                    if (cursorIndex - countValue < 0) {
                        countValue -= 5;
                    }
                    // Indexes from cursor3 upward address extraCards at cursorIndex - cursor3;
                    // detailView is fetched here when no mount detail was opened yet.
                    if (cursorIndex >= cursor3) {
                        // A placeholder mount clears the avatar and the preview.
                        if (!extraCards[cursorIndex - cursor3].placeholder) {
                            if (detailView == null) {
                                detailView = DepotMenu.getInstance();
                            }
                            cardInfo = DepotMenu.buildAvatar(extraCards[cursorIndex - cursor3]);
                            detailView.preview = extraCards[cursorIndex - cursor3].createPreview(136, 37, 91, 115);
                            break;
                        }
                        cardInfo = null;
                        if (detailView != null && detailView.preview != null) {
                            detailView.preview = null;
                        }
                    }
                    break;
                case 64:
                    // Down: odd and even totals both wrap from the last entry to 0. The page
                    // advances when the cursor reaches countValue + 5 and more rows exist, e.g.
                    // total 7 with cursor 4 moving to 5 sets countValue to 5.
                    if ((total & 1) == 1) {
                        if (total - cursorIndex > 1) {
                            cursorIndex++;
                        } else if (total - cursorIndex > 0) {
                            cursorIndex = 0;
                            countValue = 0;
                        } else {
                            cursorIndex = cursorIndex;
                        }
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
                        if (!extraCards[cursorIndex - cursor3].placeholder) {
                            if (detailView == null) {
                                detailView = DepotMenu.getInstance();
                            }
                            cardInfo = DepotMenu.buildAvatar(extraCards[cursorIndex - cursor3]);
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
        // The loop lets a failed precondition fall back to the menu: the state becomes -1 and
        // continue runs the switch again. Every other path returns after one pass.
        while (true) {
            lastY = state;
            switch (lastY) {
                case -1:
                    context2.setSoftKeys(new int[]{1, 24});
                    break;
                case 0:
                    visible = false;
                    // Three upgrade rows start empty with zero counts.
                    slots = new ItemSlot2[3];
                    slotCounts = new int[3];
                    selectedCount = 0;
                    if (background == null) {
                        background = PixelImage.createFilled(228, MainMIDlet.fontHeight, 1711276032);
                    }
                    MainMIDlet.gameEngine.setSoftKeys(new int[]{1, 24, 33});
                    break;
                case 1:
                    {
                        visible = false;
                        // Dismantling needs at least one equipment whose stat 3 is above 2;
                        // otherwise the plain message is shown and the menu returns.
                        if (context2.player.getRole().inventory.equipments.size() == 0) {
                            context2.showMessage("您包裹中无装备，只有≮Cf60c27 15级≯C以上的≮Cfc7e03橙色≯C和≮C7e2ebb紫色≯C装备才能分解");
                            state = -1;
                            continue;
                        }
                        int size = context2.player.getRole().inventory.equipments.size();
                        int index = 0;
                        int found;
                        // 查找品质高于黄色的装备
                        while (true) {
                            if (index >= size) {
                                found = 0;
                                break;
                            }
                            if (((Equipment) ((ItemSlot2) context2.player.getRole().inventory.equipments.elementAt(index))
                                    .getItem()).getStat(3) > 2) {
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
                    // Forging starts from the class list, with the chooser values reset.
                    infoPanel = new ScrollList(classNames);
                    detailPanel = null;
                    choicePanel = null;
                    break;
                case 3:
                    visible = false;
                    // Refining and upgrading need at least one equipment in the bag.
                    if (context2.player.getRole().inventory.equipments.size() == 0) {
                        context2.showMessage("您包裹中无可精炼装备，除≮Cf60c27白色以外的装备≯C均可精炼");
                        state = -1;
                        continue;
                    }
                    context2.player.openPanel(-12);
                    visible = true;
                    break;
                case 4:
                    if (context2.player.getRole().inventory.equipments.size() == 0) {
                        context2.showMessage("您包裹中无可升级装备");
                        state = -1;
                        continue;
                    }
                    context2.player.openPanel(-3);
                    break;
                default:
                    if (itemIds[menu.selectedIndex] == 0) {
                        context2.showMessage(new StringBuffer()
                                .append("您还没有达到此任务的≮Cfb8cff等级要求≯C")
                                .append(itemSlots[menu.selectedIndex]).append("级，赶紧去升级吧").toString());
                        lastY = -1;
                        break;
                    }
                    if (itemIds[menu.selectedIndex] == 1) {
                        context2.showMessage(new StringBuffer()
                                .append("您还没有达到此任务的≮Cfb8cff声望要求≯C:")
                                .append(labels[menu.selectedIndex]).toString());
                        lastY = -1;
                        break;
                    }
                    startTalk(lastY);
                    break;
            }
            return;
        }
    }

    /**
     * Guild state setter: -1 rebuilds the menu; 0 shows the creation dialog with command fCrt and
     * stays at -1; 1 opens the record options or requests status 21/16.
     */
    private void onStageAction(int levelInfo) throws IOException {
        actionState = levelInfo;
        switch (actionState) {
            case -1:
                initUpgradeMenu();
                break;
            case 0:
                TaskWidget dialog = new TaskWidget("创建帮派需要将军令和10000金币");
                dialog.addCommand(1, "fCrt");
                dialog.setBackCommand(24, "!back");
                MainCanvas.showDialog(dialog);
                actionState = -1;
                break;
            case 1:
                if (menuItems2[menu.selectedIndex].equals(guildActions[1][0])) {
                    inputField = new ScrollList(dateOptions);
                    fee = 1;
                    helpPageCount = 0;
                    inputText = "";
                    actionState = 1;
                } else if (menuItems2[menu.selectedIndex].equals(guildActions[1][1])) {
                    Packet2 msg = new Packet((byte)21, (byte)16,
                            context2.player.id, new PacketBuffer());
                    msg.handler = this;
                    context2.connection.send(msg);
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
     * Record request 21/15: option index, then the date text.
     */
    private void sendDecomposeRequest(int levelInfo) throws IOException {
        PacketBuffer data = new PacketBuffer();
        data.out.writeInt(levelInfo);
        data.out.writeUTF(inputText);
        Packet2 msg = new Packet((byte)21, (byte)15,
                context2.player.sessionId, data);
        msg.handler = this;
        context2.connection.send(msg);
    }

    /**
     * 切换交易状态并更新提示文字
     *
     * @param checked 交易状态
     */
    private void setTradeState(int checked) {
        // Trade states: 0 editing, with amount reset and confirmation unlocked; 1 own offer sent
        // and waiting; 2 both offers in and confirmation unlocked; 3 confirmed and waiting.
        maxQuantity = checked;
        switch (maxQuantity) {
            case 0:
                dealerName = "请选择您要交易的物品和输入您要交易的金钱.";
                ready = false;
                busy2 = false;
                amount = 0;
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

    private void resetSelection() {
        context2.closeMenu();
        // Back in the skill master: itemSource is dropped when leaving the upgrade row, and the
        // state returns to the menu.
        if (menuItems2[menu.selectedIndex].equals(itemActions[2])) {
            context.itemSource = null;
        }
        itemSlot = -1;
    }

    /**
     * Common exit: drops the NPC context and menu and ends modal mode.
     */
    @Override
    public final void onLeave() {
        context = null;
        menu = null;
        menuItems2 = null;
        context2.setModal(false);
    }

    /**
     * No target handling and no generic painting; the named paint methods draw each screen.
     */
    @Override
    public final void setTarget(int target) {}

    @Override
    public final void paint(GraphicsBase canvas) {}

    /** The inn screen keeps no state of its own, so closing it only leaves the NPC. */
    public final void closeRelive() {
        onLeave();
    }

    // rethrows checked exceptions from a method that does not declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic rethrow: the cast to T is unchecked and erased at run time, so any Throwable
        // leaves unchanged without a throws clause.
        throw (T) thrown;
    }

    // The names Screen and RoomScene call these screens by.

    /** Screen's "tItem" entry with row 1: the shop's stage setter. */
    public final void selectItem(int stage) throws IOException {
        runAction(stage);
    }

    /** Screen's "tSkill" entry with row 1 or 2: the skill master's stage setter. */
    public final void selectSkill(int stage) throws IOException {
        setStage(stage);
    }

    /** Screen's "tPlayer" keys. */
    public final boolean handleKey2(int key) throws IOException {
        // Delegates to the trade key handler.
        return handleKey8(key);
    }

    /** RoomScene leaving the map: the NPC or trade partner is let go. */
    public final void reset() {
        // Leaving the map uses the common exit.
        onLeave();
    }

    /** RoomScene's child 5: opens the service screen of the NPC or player talked to. */
    public final void show() {
        // Delegates to onEnter, which picks the screen from the actor.
        onEnter();
    }
}
