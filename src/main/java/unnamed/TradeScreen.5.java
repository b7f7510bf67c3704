package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Hashtable;

public final class TradeScreen implements LifecycleHooks, GameScreen
{
  public static ItemMenu context;
  public static AccountForm listWindow;
  public static TextInputField inputBox;
  private static int[][] grid;
  private static ItemSlot2[] itemSlots;
  private static ListEntry[] entries;
  private static final String[] labelsBuy = { "\u4e70", "\u5356", "\u8d2d\u56de" };
  private static final String[] itemActions = { "\u4e70\u6280\u80fd\u4e66", "\u51fa\u552e\u7269\u54c1",
      "\u5347\u7ea7\u6280\u80fd", "\u8d2d\u56de" };
  private static final String[] itemSwapLabels = { "\u9b42\u9b44\u6362\u88c5" };
  private static final String[] recoverLabels = { "\u6062\u590d", "\u8bbe\u7f6e\u56de\u57ce\u70b9" };
  private static final String[] elementOptions = { "\u5143\u7d20\u5347\u7ea7", "\u5206\u89e3\u88c5\u5907.\u5b9d",
      "\u88c5\u5907\u953b\u9020", "\u5206\u89e3\u88c5\u5907.\u6750", "\u88c5\u5907\u5347\u7ea7" };
  private static final String[] bondActions = { "\u559c\u7ed3\u826f\u7f18", "\u7f18\u5c3d\u4eca\u751f",
      "\u7f18\u5206\u8be6\u89e3" };
  private String[] labels;
  private int count;
  private ScrollList dialog;
  private int itemSlot;
  private int swapState;
  private int swapIndex;
  private String title;
  private int cursor3;
  private int mode;
  private int maxStock;
  private int stage;
  private ScrollList subMenu;
  private boolean loaded;
  private int cursor2;
  private Hashtable cache;
  private AccountForm fallbackUi;
  private TextInputField nameInput;
  private String statusText;
  private int lastY;
  private ScrollList choicePanel;
  private ScrollList detailPanel;
  private ScrollList infoPanel;
  private int[] slotCounts;
  private RichText hintText;
  private int frame;
  private PixelImage selectionMarker;
  private Hashtable cache2;
  private int actionState;
  private ScrollList dateMenu;
  private RichText effect;
  private SpinnerChoice categoryList;
  private TextInputField bagList;
  private TextInputField maxLevelInput;
  private SpinnerChoice helpInfo;
  private int cursorIndex;
  private int countValue;
  private int fee;
  private int helpPageCount;
  private PixelImage background;
  private ItemBag petPool;
  private boolean busy2;
  public ScrollList menu;
  private int cursor;
  private int cols;
  private ScrollList activeMenu;
  private boolean visible;
  private String[] menuItems2;
  private String[] itemLabels;
  private int[] itemIds;
  private int[] requiredLevels;
  private MainCanvas context2 = MainMIDlet.canvas;
  private String[] buttonLabels = { "\u66ff\u6362", "\u53d6\u6d88" };
  private final String[] classNames = { "\u72c2\u6218\u58eb", "\u6b66\u58eb", "\u795e\u5c04\u624b", "\u9053\u58eb" };
  private ItemSlot2[] slots = null;
  private int[][] priceTable = null;
  private final String[] colorNames = { "\u5168\u90e8", "\u767d\u8272", "\u7eff\u8272", "\u9ec4\u8272", "\u6a59\u8272",
      "\u7d2b\u8272" };
  private boolean busy = false;
  private int selectionValue = 0;
  private String[] categoryNames = { "\u4f4e\u7ea7\u5143\u7d20", GameTexts.grades[2], GameTexts.grades[1] };
  private String craftTarget = null;
  private String[] dateOptions = { "\u6309\u5f53\u5929\u67e5\u8be2", "10\u5929\u67e5\u8be2",
      "\u6307\u5b9a\u5e74\u6708\u67e5\u8be2" };
  private int[] offsets = { -240 };
  private final String[] ringNames = { "\u7ea2\u5b9d\u77f3\u6212\u6307", "\u9ec4\u91d1\u6212\u6307",
      "\u767d\u91d1\u6212\u6307", "\u94bb\u77f3\u6212\u6307" };

  /**
   * Dispatches a key by itemSlot, where -1 is the top menu and 0 to 3 are its sub-screens. Keys
   * 256, 8192 and 8388608 are always handled alike, and 16384 backs out. Returns false only when
   * 16384 is pressed on the top menu.
   */
  public final boolean handleKey9(int key)
    throws IOException
  {
    // Cap for the suggested amount. With 150 owned, inputValue starts at 99 while inputMaxValue
    // stays 150, so the player can still raise it up to 150.
    int maxAmount = 99;
    switch (itemSlot)
    {
    case -1:
      switch (key)
      {
      case 256:
      case 8192:
      case 8388608:
        // The selected row becomes the next phase, so the menu order must match the phase numbers
        // handled below.
        setPhase(menu.selectedIndex);
        break;
      case 16384:
        return false;
      default:
        menu.handleKey(key);
        break;
      }
      break;
    case 0:
      // While the class chooser is open, it takes every key before the item list sees any.
      if (dialog != null)
      {
        switch (key)
        {
        case 256:
        case 8192:
        case 8388608:
          PacketBuffer buffer = new PacketBuffer();
          // The request text is the context name followed directly by the class name.
          // dialog.selectedIndex must stay within classNames, which has four entries.
          buffer.output.writeUTF(new StringBuffer().append(TradeScreen.context.name).append(this.classNames[this.dialog.selectedIndex]).toString());
          NetMessage request = new Packet((byte)8, (byte)2, this.context2.player.rid, buffer);
          request.handler = this;
          this.context2.connection.writePacket(request);
          break;
        case 16384:
          // Phase is reset before the dialog is dropped, so the next key no longer reaches the
          // chooser.
          setPhase(-1);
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
        // Nothing is sent for an empty bag, because currentItem() would have no item to describe.
        if (TradeScreen.context.inventory.bag.isEmpty()) {
          return true;
        }
        Sprite item = TradeScreen.context.currentItem().getItem();
        PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeInt(TradeScreen.context.inventory.bag.limitId);
        buffer.output.writeInt(item.getCategory());
        buffer.output.writeInt(TradeScreen.context.currentItem().bound ? 1 : 0);
        buffer.output.writeInt(item.id);
        // The quantity field is fixed at 1, matching the one-item ItemSlot2 attached as args.
        buffer.output.writeInt(1);
        buffer.output.writeInt(TradeScreen.context.currentItem().slot);
        Packet packet = new Packet((byte)10, (byte)1, this.context2.player.rid, buffer);
        // The attached slot lets the reply handler know which item the request was about.
        packet.setArgs(new Object[] {
          new ItemSlot2(item, 1, TradeScreen.context.currentItem().bound, TradeScreen.context.currentItem().slot) });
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
        releaseResources2();
        break;
      case 16384:
        resetSelection();
        break;
      default:
        // Keys are only forwarded while the amount input is active; otherwise they are ignored
        // here.
        if (this.context2.inputActive)
        {
          this.context2.player.handleKey(key);
          this.context2.handleInputKey(key);

          // After a cursor move the selection may be a different item, so the amount and its limit
          // are recomputed from that item's count.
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
        // An empty itemSource means there is nothing left to upgrade, so an error is shown instead
        // of sending a request.
        if (TradeScreen.context.itemSource.isEmpty()) {
          this.context2.showError("\u60a8\u7684\u6280\u80fd\u226eCf60c27\u65e0\u6cd5\u8fdb\u884c\u5347\u7ea7\u226fC\u6216\u6280\u80fd\u6ca1\u6709\u8fbe\u5230\u226eCf60c27\u5347\u7ea7\u8981\u6c42\u226fC");
          return true;
        }
        Skill skill = (Skill)TradeScreen.context.currentItem().getItem();
        // The money check runs on this side before sending. The required amount is read from
        // skill.cooldown.
        if (this.context2.player.inventory.bag.money < skill.cooldown) {
          this.context2.showError(new StringBuffer().append("\u5347\u7ea7\u9700\u8981\u91d1\u94b1").append(skill.cooldown)
              .append(",\u60a8\u7684\u226eCf60c27\u91d1\u94b1\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5b8c\u6210\u4efb\u52a1\u6216\u6253\u602a\u226fC\u6765\u83b7\u5f97\u91d1\u94b1")
              .toString());
          return true;
        }

        PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeUTF(TradeScreen.context.name);
        buffer.output.writeInt(skill.id);
        buffer.output.writeInt(skill.effectType);
        Packet packet = new Packet((byte)8, (byte)4, this.context2.player.rid, buffer);
        // The skill object rides along with the packet so the handler can update it when the reply
        // comes.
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
        // Buying back is refused when the chosen amount exceeds the count held in the entry. For
        // example, 5 cannot be bought back against a count of 3.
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
        // In this screen, keys go to both the list and the amount input on every press.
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
        break;
      }
      break;
    default:
      break;
    }

    return true;
  }

  public final void exit() {
    this.context2.clearPanel();
    onShow();
  }

  public final void paintState(GraphicsBase paramGraphics)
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
          // The panel shifts left by inputBoxW when dragMode is not 0. Its y follows the selected
          // row's offset from the middle of the visible rows.
          this.context2.setPanelPosition(this.context2.player.dragMode == 0 ? 120 : 120 - this.context2.inputBoxW,
              MainMIDlet.fontHeight * (this.context2.player.rowCount / 2 - this.context2.player.selectedRow) + 167 + MainMIDlet.fontHeight / 2 + 2, 99);
          this.context2.paintPanel(paramGraphics);
        }
        break;
      }
      MainCanvas.drawTitle(paramGraphics, "\u5143\u7d20\u5347\u7ea7");
      Config.drawFrame(paramGraphics, 123, 25, 116, 140, MainCanvas.frameColors, -1);
      Config.drawFrame(paramGraphics, 5, 25, 116, 140, -1);
      // cursor2 indexes slots, which has four entries; slotCounts must be at least
      // categoryNames.length long.
      if (this.slots[this.cursor2] != null) {
        this.slots[this.cursor2].getItem().drawScaled(paramGraphics, 136, 35, 96, 120);
        this.slots[this.cursor2].getItem().drawIcon(paramGraphics, 63, 105);
      } else {
        // The hint scrolls after a short pause and starts over from the top once its end was shown
        this.hintText.paint(paramGraphics);
        this.frame++;
        // On frame 19 a hint already shown to the end rewinds to the top before the next scroll
        // step.
        if (this.frame == 19 && this.hintText.isAtEnd()) {
          this.frame = 0;
          this.hintText.scrollLine = 0;
        }
        if (this.frame >= 20) {
          // A scroll setting of 0 is treated as a step of 1, so the hint never stalls.
          this.hintText.scrollBy(Config.settings[2][1] == 0 ? 1 : Config.settings[2][1]);
          if (this.hintText.isAtEnd()) {
            this.frame = 0;
          }
        }
      }
      if (this.selectionMarker != null) {
        // Rows start two font lines below a base of 177. With a font height of 16 and cursor2 = 1,
        // y is (1 + 2) * 16 + 177 = 225.
        this.selectionMarker.draw(paramGraphics, 7, (this.cursor2 + 2) * MainMIDlet.fontHeight + 177, 20);
        paramGraphics.drawImage(ResManager.images[4], 9, (this.cursor2 + 2) * MainMIDlet.fontHeight + 177 + (MainMIDlet.fontHeight >> 1), 3);
      }
      paramGraphics.setLayer(16774102);
      int length = this.categoryNames.length;
      // Only the first categoryNames.length slots are drawn; the fourth slot entry is never shown
      // here.
      for (int i = 0; i < length; i++) {
        if (this.slots[i] != null) {
          ItemMenu.drawLabel(paramGraphics, null, this.slots[i].getItem().name, 25, (i + 2) * MainMIDlet.fontHeight + 177);
          paramGraphics.drawString(new StringBuffer().append("X").append(this.slotCounts[i]).toString(), 115,
              (i + 2) * MainMIDlet.fontHeight + 177, 20);
        }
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
        // craftTarget is refreshed on every paint from the current item, so it always follows the
        // list cursor.
        this.craftTarget = ((Equipment)TradeScreen.context.currentItem().getItem()).name;
        // cache2 must already hold an entry for this name; a missing entry gives null and the loop
        // below would throw.
        String[][] materialRows = (String[][])this.cache2.get(this.craftTarget);
        String materialText = "";
        for (int i = 0; i < materialRows.length; i++) {
          // Each material row contributes column 0, then column 1, then a fixed suffix, all joined
          // into one line.
          materialText = new StringBuffer().append(materialText).append(materialRows[i][0].concat(materialRows[i][1]).concat(" \u4e2a, "))
              .toString();
        }
        paramGraphics.setLayer(388340);
        paramGraphics.drawString(materialText, 30, MainCanvas.chatBoxBottom + (MainCanvas.rowH >> 1) - 7, 20);
        break;
      }
      // Only one panel is painted, in the order info, then detail, then choice.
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

  public final boolean handleStateKey(int key)
    throws IOException
  {
    // swapState -1 is the swap menu and 0 is item selection. Other values ignore keys but still
    // report them as handled.
    switch (this.swapState) {
    case -1:
      if (this.menu != null) {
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
        // Both a current item and a non-empty bag are needed before the swap request is built.
        if (context.currentItem() == null) {
          return true;
        }
        if (context.inventory.bag.isEmpty()) {
          return true;
        }
        PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeUTF(context.name);
        buffer.output.writeInt(context.currentItem().getItem().id);
        // swapIndex picks which entry of the swap labels is requested. handleKeyOld resets it to
        // 0.
        buffer.output.writeInt(this.swapIndex);
        NetMessage request = new Packet((byte)15, (byte)3, this.context2.player.rid, buffer);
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

  public final void enter()
  {
    // Entering always starts at the top menu with any earlier item source cleared.
    this.itemSlot = -1;
    if (context.itemSource != null) {
      context.itemSource = null;
    }
    setListItems(itemActions);
    if (this.menuItems2 != null) {
      this.menu = new ScrollList(this.menuItems2);
    }
    // The bag block is created lazily, once per context, and reused afterwards.
    if (context.inventory == null) {
      context.inventory = new BagBlock(context.name);
    }
  }

  public final void paint2(GraphicsBase paramGraphics)
  {
    if (this.menu != null) {
      this.menu.paint(paramGraphics);
      drawSlots(paramGraphics, this.menu.originX, this.menu.originY, this.menu.scrollOffset, this.menu.maxVisibleRows);
    }
  }

  public final boolean handleQuestKey(int key) {
    // maxStock -1 means no task is chosen yet; once a task is chosen, keys here are ignored.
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
            // A -1 selection closes the screen instead of opening a task.
            if (this.maxStock == -1) {
              releaseResources();
              clearState();
              break;
            }
            // itemIds marks each task: 0 means the level requirement is not met, 1 means the
            // requirement listed in labels is not met. After a refusal, maxStock returns to -1 so
            // the menu stays usable.
            if (this.itemIds[this.maxStock] == 0) {
              this.context2.showError(new StringBuffer()
                  .append("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u7b49\u7ea7\u8981\u6c42\u226fC")
                  .append(this.requiredLevels[this.menu.selectedIndex]).append("\u7ea7\uff0c\u8d76\u7d27\u53bb\u5347\u7ea7\u5427")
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

  public final void close() {
    this.context2.clearPanel();
    ResManager.clearPending();
    this.dialog = null;
    onShow();
  }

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
      // Each visit to stage 0 starts with a fresh cache and empty slots, so nothing carries over
      // from an earlier visit.
      this.cache = new Hashtable<>();
      this.visible = false;
      this.slots = new ItemSlot2[4];
      int[] dimensions = { 5, 2 };
      // This is the same as new int[5][2]: five rows of two ints.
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
      this.fallbackUi = new AccountForm("\u7269\u54c1\u5bc4\u552e\u67e5\u627e");
      this.nameInput = new TextInputField("\u7269\u54c1\u540d\u5b57\u5173\u952e\u5b57:", "", 20, 0);
      // Fields appear in the order they are added below, followed by a plain text line.
      this.categoryList = new SpinnerChoice("\u9009\u62e9\u5206\u7c7b:", this.slotNames);
      // Level fields accept at most 3 characters.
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
      // loaded is cleared after sendRefresh, so it is only set again by a later reply.
      this.loaded = false;
      initImages();
      break;
    default:
      // Stages past 2 are task indexes and go through the same requirement checks as
      // handleQuestKey. A refusal returns the stage to -1.
      if (this.itemIds[this.menu.selectedIndex] == 0) {
        this.context2.showError(new StringBuffer()
            .append("\u60a8\u8fd8\u6ca1\u6709\u8fbe\u5230\u6b64\u4efb\u52a1\u7684\u226eCfb8cff\u7b49\u7ea7\u8981\u6c42\u226fC")
            .append(this.requiredLevels[this.menu.selectedIndex]).append("\u7ea7\uff0c\u8d76\u7d27\u53bb\u5347\u7ea7\u5427").toString());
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

  public final void paintMode(GraphicsBase paramGraphics)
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
      // While effect is set, dateMenu must be non-null, because its selection picks the heading.
      if (this.effect != null) {
        Config.drawBackdrop(paramGraphics);
        if (this.background != null) {
          this.background.draw(paramGraphics, 0, 0, 20);
        }
        Config.drawText(paramGraphics, 3, this.dateOptions[this.dateMenu.selectedIndex]);
        this.effect.paint(paramGraphics);
        Config.drawScrollBar(paramGraphics, 290 - MainMIDlet.fontHeight, this.fee, this.helpPageCount);
        break;
      }
      if (this.dateMenu != null) {
        this.dateMenu.paint(paramGraphics);
      }
      if (this.context2.inputActive) {
        this.context2.paintPanel(paramGraphics);
      }
      break;
    default:
      break;
    }
  }

  public final void handleKeyOld()
    throws IOException
  {
    // The swap menu replaces the task menu, starting from swapIndex 0.
    onTaskAction(-1);
    this.swapIndex = 0;
    setListItems(itemSwapLabels);
    if (this.menuItems2 != null) {
      this.menu = new ScrollList(this.menuItems2);
    }
  }
}
