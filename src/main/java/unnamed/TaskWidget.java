/*
 * Modal text panel that sits on the Screen stack. It shows an optional centred title and a paged
 * body RichText inside a framed panel, and turns up and down keys into page scrolling. It removes
 * itself when runCmd takes a key whose confirm, menu or exit command is set. clearStack lays out
 * the body once: it clamps the body's view height between minWidth and maxWidth, sizes the panel,
 * and makes one page equal that height. onAction runs named script commands, such as accepting or
 * refusing a task, creating a guild, sending an SMS, or sending item, stat and battle packets, and
 * reads its inputs from props set beforehand with setProp.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

public final class TaskWidget extends Screen {
    /**
     * Shared instance from the private constructor, with no title, body, mask or background set.
     */
    public static TaskWidget instance = new TaskWidget();
    /**
     * closeTop collects only widgets whose status is 1.
     */
    public int status;
    public int posX;
    public int posY;
    public int itemHeight;
    private int panelWidth;
    /**
     * Page height in pixels used for paging. clearStack sets it to the body's view height, and
     * setColumns can replace it.
     */
    private int columns;
    /**
     * Zero-based page now shown, from 0 up to pageCount - 1.
     */
    private int pageIndex;
    /**
     * When true, isClosable returns true without scanning the stack.
     */
    public boolean locked = false;
    /**
     * Bounds on the body's view height, in pixels, taken from the font height: a 16-pixel font
     * gives 64 and 96.
     */
    private int minWidth = MainMIDlet.fontHeight * 4;
    private int maxWidth = MainMIDlet.fontHeight * 6;
    public RichText titleLabel;
    public RichText bodyText;
    /**
     * Per-position flags read by drawScene. A '1' at index 0 draws the default-layer panel, and a
     * '1' at index 1 draws the frame.
     */
    public String layoutMask;
    public Image background;

    private TaskWidget() {
    }

    /**
     * Reads fields in this order: the title UTF (empty means no title), the body, then three pairs
     * of level and command for navLevel/menuCmd, navIndex/exitCmd and navTab/enterCmd. Any read
     * failure is swallowed and leaves the later fields unset.
     */
    public TaskWidget(DataInputStream stream) {
        try {
            String title = stream.readUTF();
            if(!"".equals(title)) {
                this.titleLabel = new RichText(title, MainMIDlet.font, 230, 0);
                this.titleLabel.setAlign(1);
                this.titleLabel.setDefaultColor(0xFFF3D6);
            }

            // The wrap width leaves room for one character: with a 12-pixel char width it is 210 -
            // 12 = 198.
            this.bodyText = new RichText(stream, MainMIDlet.font, 210 - MainMIDlet.charWidth);
            // The title is built first so that clearStack can raise the panel by its height.
            this.clearStack();
            this.layoutMask = "01";
            this.background = ResManager.j164Images[4];
            this.navLevel = Screen.game.parseLevel(stream.readUTF());
            this.menuCmd = stream.readUTF();
            this.navIndex = Screen.game.parseLevel(stream.readUTF());
            this.exitCmd = stream.readUTF();
            this.navTab = Screen.game.parseLevel(stream.readUTF());
            this.enterCmd = stream.readUTF();
        }
        catch(Exception e) {
        }
    }

    public TaskWidget(String body) {
        this(null, body);
    }

    /**
     * The bounds are stored before clearStack so the clamp uses them. A null or empty body leaves
     * bodyText null and skips the layout.
     */
    public TaskWidget(String body, int minWidth, int maxWidth) {
        super();
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        if(body != null && !"".equals(body)) {
            this.bodyText = new RichText(body, MainMIDlet.font, 220, 0);
            this.clearStack();
        }

        this.layoutMask = "11";
        this.background = ResManager.j164Images[4];
    }

    public TaskWidget(String title, String body) {
        super();
        if(title != null && !"".equals(title)) {
            this.titleLabel = new RichText(title, MainMIDlet.font, 230, MainMIDlet.fontHeight + 2);
            this.titleLabel.setAlign(1);
            this.titleLabel.setDefaultColor(0xFFF3D6);
        }

        if(body != null && !"".equals(body)) {
            this.bodyText = new RichText(body, MainMIDlet.font, 220, 0);
            this.clearStack();
        }

        this.layoutMask = "11";
        this.background = ResManager.j164Images[4];
    }

    /**
     * Removes nothing. It scans the stack from top to bottom and returns each TaskWidget whose
     * status is 1, topmost first, or an empty Vector if there are none.
     */
    public static Vector closeTop() {
        Vector widgets = new Vector();
        int index;
        for(index = Screen.stack.size() - 1; index >= 0; --index) {
            Screen screen = ((Screen)Screen.stack.elementAt(index));
            if(screen instanceof TaskWidget) {
                if(((TaskWidget)screen).status != 1) {
                    continue;
                }

                widgets.addElement(screen);
            }
        }

        return widgets;
    }

    /**
     * Needs bodyText to be non-null. It styles the body and locks its scrolling, and puts the
     * panel top at y 80, or higher by the title's height when there is a title. Then it clamps the
     * body height, sizes the panel and resets paging to page 0.
     */
    private void clearStack() {
        this.bodyText.setDefaultColor(0xFFF3D6);
        this.bodyText.setAnchor(3);
        this.bodyText.setAlign(1);
        this.bodyText.lockScroll();
        int titleHeight = this.titleLabel != null ? this.titleLabel.viewHeight : 0;
        if(this.titleLabel != null) {
            // With a 20-pixel title the panel top becomes 60, and the title sits 5 below it at 65;
            // posY is already updated when the title is placed.
            this.setPosition(this.posX, 80 - this.titleLabel.viewHeight);
            this.titleLabel.setOrigin(this.posX, this.posY + 5);
            this.titleLabel.setDefaultColor(0xFFF3D6);
            this.titleLabel.embeds = this.bodyText.embeds;
        }
        else {
            this.setPosition(this.posX, 80);
        }

        // clamp the visible body height between minWidth and maxWidth
        if(this.bodyText.viewHeight >= this.maxWidth) {
            // Too tall: the view is capped at maxWidth and the panel adds 40, so maxWidth 96 with
            // no title gives a panel height of 136.
            this.bodyText.setViewHeight(this.maxWidth);
            this.setItemHeight(titleHeight + this.maxWidth + 40);
        }
        else if(this.bodyText.viewHeight <= this.minWidth) {
            // Too short: the view is padded up to minWidth and the panel adds 20, so 64 + 20 = 84.
            this.bodyText.setViewHeight(this.minWidth);
            this.setItemHeight(titleHeight + this.minWidth + 20);
        }
        else {
            this.bodyText.setViewHeight(this.bodyText.viewHeight);
            // In between, the panel height does not depend on the body, because (max - min) + min
            // = max; with the bounds 64 and 96 every such body gives 96 + 20 = 116.
            this.setItemHeight(titleHeight + (this.maxWidth - this.minWidth) + this.minWidth + 20);
        }

        // The body's vertical origin is its half height plus 90, so a 64-pixel view gives y 122.
        this.bodyText.setOrigin(115, this.bodyText.viewHeight / 2 + 80 + 10);
        // One page is one full view, so paging moves by whole views.
        this.columns = this.bodyText.viewHeight;
        this.pageIndex = 0;
    }

    public final void setItemHeight(int height) {
        // Setting the height also fixes the width at 240, so panelWidth is 0 until this is first
        // called.
        this.panelWidth = 240;
        this.itemHeight = height;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Draws the background panel, then the title and the body. When the body spans more than one
     * page it adds a page hint 20 pixels above the panel bottom. Always returns true.
     */
    @Override
    public final boolean onMessage(GraphicsBase graphics) {
        MainCanvas.drawPanel(graphics, this.posX, this.posY, this.panelWidth, this.itemHeight, this.background, this.layoutMask);
        if(this.titleLabel != null) {
            this.titleLabel.paint(graphics);
        }

        if(this.bodyText != null) {
            this.bodyText.paint(graphics);
            // Page count is contentHeight divided by the page height, rounded up: 200 over 64
            // gives 3, plus 1 for the remainder, so 4 pages.
            if(this.bodyText.contentHeight / this.columns + (this.bodyText.contentHeight % this.columns > 0 ? 1 : 0) > 1) {
                int pageCount = this.bodyText.contentHeight / this.columns + (this.bodyText.contentHeight % this.columns > 0 ? 1 : 0);
                MainCanvas.drawScrollHint(graphics, this.posY + this.itemHeight - 20, this.pageIndex + 1, pageCount);
            }
        }

        return true;
    }

    /**
     * Checks msg against each known command name in turn, and a match returns directly. A missing
     * or wrongly typed prop throws into the outer catch, which returns false, as does an unknown
     * name.
     */
    @Override
    public final boolean onAction(String msg, String[] params) {
        try {
            if("sendPt".equals(msg)) {
                return this.sendMessage(params);
            }

            // Needs the props grade (an int[]), sptAct, title and state. Every path marks the
            // script action finished.
            if("tYes".equals(msg)) {
                int[] grade = (int[])this.getProp("grade");
                ScriptAction action = (ScriptAction)this.getProp("sptAct");
                String title = (String)this.getProp("title");
                int state = ((Integer)this.getProp("state")).intValue();
                if(grade[0] > Screen.game.player.getPlayer().getStat(0)) {
                    // The message ends with the level needed, grade[0].
                    Screen.game.showMessage(new StringBuffer().append("\u60A8\u7B49\u7EA7\u4E0D\u591F\u63A5\u6B64\u4EFB\u52A1,\u9700\u8981:").append(grade[0]).toString());
                    action.finished = true;
                    return true;
                }

                // With 8 or more tasks, pages[0] is set to state 4 before the message is shown.
                if(Screen.game.player.getPlayer().taskCount() >= 8) {
                    Screen.game.pages[0].setState(4);
                    Screen.game.showMessage("\u60A8\u4EFB\u52A1\u680F\u5DF2\u6EE1,\u4E0D\u80FD\u518D\u63A5\u65B0\u4EFB\u52A1\u4E86!");
                    action.finished = true;
                    return true;
                }

                // The counter goes out as "1" here and as "0" in tNo, so the onTask handler gets a
                // different value for each.
                action.counter = 1;
                Screen.game.player.addTask(title, state);
                Screen.game.player.sendEvent(action.context.host.name, "onTask", new String[]{Integer.toString(action.counter), title}, false);
                action.finished = true;
                return true;
            }

            if("tNo".equals(msg)) {
                String title = (String)this.getProp("title");
                ScriptAction action = (ScriptAction)this.getProp("sptAct");
                // With a full task list, only the page state changes and no onTask event is sent.
                if(Screen.game.player.getPlayer().taskCount() >= 8) {
                    Screen.game.pages[0].setState(4);
                    action.finished = true;
                    return true;
                }

                action.counter = 0;
                Screen.game.player.sendEvent(action.context.host.name, "onTask", new String[]{Integer.toString(action.counter), title}, false);
                action.finished = true;
                return true;
            }

            // Unlike the other handled commands it returns false, and it leaves the action
            // unfinished.
            if("tInfo".equals(msg)) {
                String title = (String)this.getProp("title");
                ScriptAction action = (ScriptAction)this.getProp("sptAct");
                int state = ((Integer)this.getProp("state")).intValue();
                Screen.game.player.showTaskInfo(title, action, state);
                return false;
            }

            if("fCrt".equals(msg)) {
                // A form with one name field, created with 6 and 0. Both the form and the field
                // are handed to TradeScreen, whose instance listens to the form.
                TextInputField nameField = new TextInputField("\u5E2E\u6D3E\u540D\u79F0", null, 6, 0);
                AccountForm form = new AccountForm("\u5E2E\u6D3E");
                form.append(nameField);
                form.setHint("\u5E2E\u6D3E\u540D\u5B57\u6700\u591A6\u4E2A\u5B57\u7B26");
                form.setShown(true);
                form.setListener(TradeScreen.getInstance());
                TradeScreen.dialogRef = form;
                TradeScreen.nameField = nameField;
                return true;
            }

            if("sMess".equals(msg)) {
                ((TaskQueue)this.getProp("script")).advance(8192);
                return true;
            }

            if("lMbN".equals(msg)) {
                MainCanvas game = Screen.game;
                game.setMode(0);
                return true;
            }

            // An empty command name passes an address to Application2.validate, chosen by whether
            // the channel starts with "027", and then shuts the game down.
            if("".equals(msg)) {
                if(MainMIDlet.channel.startsWith("027")) {
                    Application2.validate("http://wap.channel.example/index.php?view=clients&gameid=44");
                }
                else {
                    Application2.validate(new StringBuffer().append("http://games.vendor.example/wap/online/download.jsp?cnl=").append(MainMIDlet.channel).toString());
                }

                MainCanvas.shutdown();
                return true;
            }

            if("sSMSsend".equals(msg)) {
                // The server's pay notice gives the number, the text and the price as the command's
                // arguments, sSMSsend(number,text,price); they are the widget's SMS props.
                String[] smsProps = {"sms_add", "sms_mess", "sms_price"};
                // Copies at most three params, so extra ones are ignored and missing ones leave
                // the earlier prop values in place.
                for(int i = 0; params != null && i < params.length && i < smsProps.length; i++) {
                    this.setProp(smsProps[i], params[i]);
                }
                String address = (String)this.getProp("sms_add");
                String message = (String)this.getProp("sms_mess");
                // Sending runs on its own SmsSender thread, so onAction returns at once.
                new SmsSender(address, message, (String)this.getProp("sms_price")).start();
                return true;
            }

            if("cShow".equals(msg)) {
                Screen.screens.clearPanel();
                return true;
            }

            // In fast mode, packet (26, 9) is stored as the battle scene's pendingMessage and not
            // sent. Otherwise it is written at once with the listener prop as its handler. Both
            // paths then set level2 to -1 and the target to 6 on the current scene.
            if("eBatt".equals(msg)) {
                Packet packet;
                if(BattleScene.fastMode) {
                    ((BattleScene)Screen.game.getCurrentPage()).pendingMessage = new Packet((byte) 26, (byte) 9, Screen.game.player.id, new PacketBuffer());
                }
                else {
                    packet = new Packet((byte) 26, (byte) 9, Screen.game.player.id, new PacketBuffer());
                    packet.handler = (PacketHandler)this.getProp("listener");
                    Screen.game.connection.writePacket(packet);
                }

                ((BattleScene)Screen.game.getCurrentScene()).level2 = -1;
                Screen.game.getCurrentScene().setTarget(6);
                return true;
            }

            // Sends roleName as UTF in packet (21, 7), with the ptpar Boolean attached through
            // setArgs.
            if("eFac".equals(msg)) {
                PacketBuffer buffer = new PacketBuffer();
                buffer.output.writeUTF((String)this.getProp("roleName"));
                Packet packet = new Packet((byte) 21, (byte) 7, Screen.game.player.id, buffer);
                packet.setArgs(new Object[]{((Boolean)this.getProp("ptpar"))});
                packet.handler = (PacketHandler)this.getProp("listener");
                Screen.game.connection.writePacket(packet);
                return true;
            }

            // Through the menuObject prop, equips the item prop into the indexPart slot, then
            // clears that menu's menu field.
            if("eBand".equals(msg)) {
                DepotMenu menu = (DepotMenu)this.getProp("menuObject");
                menu.equipItem((ItemSlot2)this.getProp("item"), ((Integer)this.getProp("indexPart")).intValue());
                menu.menu = null;
                return true;
            }

            if("eOpen".equals(msg)) {
                ItemSlot2 slot = (ItemSlot2)this.getProp("items");
                PacketBuffer buffer = new PacketBuffer();
                // The payload is three ints in order: 1 if the slot is bound and 0 if not, the
                // item id, then the count. The slot itself is attached through setArgs.
                int stacked = slot.bound ? 1 : 0;
                buffer.output.writeInt(stacked);
                buffer.output.writeInt(slot.getItem().id);
                buffer.output.writeInt(slot.count);
                Packet packet = new Packet((byte) 4, (byte) 12, Screen.game.player.id, buffer);
                packet.handler = (PacketHandler)this.getProp("listener");
                packet.setArgs(new Object[]{slot});
                Screen.game.connection.writePacket(packet);
                return true;
            }

            if("sDis".equals(msg)) {
                ItemSlot2 stone = (ItemSlot2)this.getProp("choose_besetstone");
                ItemSlot2 equipment = (ItemSlot2)this.getProp("choose_beseteq");
                Integer position = (Integer)this.getProp("beset_pos");
                // A null beset_pos throws here, before the DepotMenu fields are reset, and the
                // outer catch returns false.
                Screen.game.player.setBeset(stone, equipment, position.intValue());
                DepotMenu.getInstance().buyItem = null;
                DepotMenu.getInstance().selectedItem = null;
                DepotMenu.getInstance().dirty = false;
                DepotMenu.getInstance().cacheLimit = 0;
                return true;
            }

            if("rFly".equals(msg)) {
                // Counts -2 and -1 each show a fixed message and push nothing. Any other count
                // opens the teleport dialog built from it.
                switch(DepotMenu.getInstance().count) {
                case -2: {
                    Screen.game.showMessage("\u60A8\u6240\u5728\u573A\u666F\u4E0D\u5141\u8BB8\u98DE\u51FA\u54E6\uFF01\u5076\u5C14\u953B\u70BC\u4E00\u4E0B\u8EAB\u4F53\u5427\uFF0C\u8DD1\u8DD1\u66F4\u5065\u5EB7");
                    return true;
                }
                case -1: {
                    Screen.game.showMessage("\u6B64\u573A\u666F\u7981\u6B62\u98DE\u5165");
                    return true;
                }
                default: {
                    Screen.push(DepotMenu.getInstance().createTeleportDialog(DepotMenu.getInstance().count));
                    return true;
                }
                }
            }

            if("addPt".equals(msg)) {
                try {
                    PacketBuffer buffer = new PacketBuffer();
                    int index;
                    for(index = 0; index < 4; ++index) {
                        // Sends stats 14 to 17, each plus its pending points: a stat of 20 with 3
                        // points sends 23.
                        buffer.output.writeInt(Screen.game.player.getPlayer().getStat(14 + index) + Screen.game.player.points[index]);
                    }

                    Packet2 packet = new Packet((byte) 2, (byte) 6, MainMIDlet.gameEngine.player.id, buffer);
                    packet.handler = (PacketHandler)this.getProp("listener");
                    MainMIDlet.gameEngine.connection.writePacket(packet);
                    // The inner catch means a failure still returns true, and the pending points
                    // are then kept.
                    Screen.game.player.points = new int[4];
                }
                catch(Exception e) {
                }

                return true;
            }

            if("addPtc".equals(msg)) {
                // Throws away the pending points without sending anything.
                Screen.game.player.points = new int[4];
                return true;
            }
        }
        catch(Exception e) {
        }

        return false;
    }

    @Override
    public final boolean isClosable() {
        // Unless locked, returns false when any TaskWidget on the stack has the same body text,
        // this widget included when it is on the stack.
        if(this.locked) {
            return true;
        }

        int index;
        for(index = Screen.stack.size() - 1; index >= 0; --index) {
            if(!(Screen.stack.elementAt(index) instanceof TaskWidget)) {
                continue;
            }

            // String.valueOf keeps a null text from throwing. Null, or a missing body, is compared
            // as the string "null".
            TaskWidget other = (TaskWidget)Screen.stack.elementAt(index);
            if(String.valueOf(this.bodyText != null ? this.bodyText.text : null).equals(String.valueOf(other.bodyText != null ? other.bodyText.text : null))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final boolean onKey(int key) {
        boolean handled = true;
        // When runCmd takes the key, the widget removes itself only if the matching command is
        // set. The keys 256 and 0x800000 check enter, then fall back to menu; 8192 checks menu,
        // and 16384 checks exit.
        if(this.runCmd(key)) {
            switch(key) {
            case 256: 
            case 0x800000: {
                if((this.enterCmd != null) && (!"".equals(this.enterCmd))) {
                    Screen.remove(this);
                    break;
                }

                if((this.menuCmd != null) && (!"".equals(this.menuCmd))) {
                    Screen.remove(this);
                }
                break;
            }
            case 8192: {
                if((this.menuCmd != null) && (!"".equals(this.menuCmd))) {
                    Screen.remove(this);
                }
                break;
            }
            case 16384: {
                if((this.exitCmd != null) && (!"".equals(this.exitCmd))) {
                    Screen.remove(this);
                }
                break;
            }
            default: {
                break;
            }
            }
        }
        else if(this.bodyText != null) {
            // With no command run, 2 and 64 are swallowed, 4 and 32 turn pages, and any other key
            // is reported as unhandled.
            switch(key) {
            case 2: 
            case 64: {
                break;
            }
            case 4: {
                if(!this.bodyText.isAtTop()) {
                    // Moves back one page height, and only while the body is not at its top and
                    // pageIndex is above 0, so pageIndex keeps in step with the scroll.
                    if(this.pageIndex > 0) {
                        --this.pageIndex;
                        this.bodyText.scroll(-this.columns);
                    }
                }
                break;
            }
            case 32: {
                if(!this.bodyText.isAtBottom()) {
                    // The last index is pageCount - 1: content 200 with pages of 64 allows pages 0
                    // to 3.
                    if(this.pageIndex < this.bodyText.contentHeight / this.columns + (this.bodyText.contentHeight % this.columns > 0 ? 1 : 0) - 1) {
                        ++this.pageIndex;
                        this.bodyText.scroll(this.columns);
                    }
                }
                break;
            }
            default: {
                handled = false;
            }
            }
        }
        else {
            handled = false;
        }

        return handled;
    }

    public final boolean drawScene(GraphicsBase graphics) {
        // each '1' in the mask enables one frame layer, checked from the last position down
        int index;
        // With mask "11", the frame at index 1 is drawn before the default panel at index 0.
        for(index = this.layoutMask.length() - 1; index >= 0; --index) {
            if(this.layoutMask.charAt(index) != '1') {
                continue;
            }

            switch(index) {
            case 0: {
                MainCanvas.drawPanel(graphics, this.posX, this.posY, this.panelWidth, this.itemHeight, MainCanvas.defaultLayer, -1);
                break;
            }
            case 1: {
                MainCanvas.drawFrame(graphics, this.posX, this.posY, this.panelWidth, this.itemHeight);
                break;
            }
            default: {
                break;
            }
            }
        }

        if(this.background != null) {
            // The background goes over the mask layers with the full "1111" mask; the title, body
            // and page hint then follow the same rules as onMessage.
            MainCanvas.drawPanel(graphics, this.posX, this.posY, this.panelWidth, this.itemHeight, "1111", this.background);
        }

        if(this.titleLabel != null) {
            this.titleLabel.paint(graphics);
        }

        if(this.bodyText != null) {
            this.bodyText.paint(graphics);
            if(this.bodyText.contentHeight / this.columns + (this.bodyText.contentHeight % this.columns > 0 ? 1 : 0) > 1) {
                int pageCount = this.bodyText.contentHeight / this.columns + (this.bodyText.contentHeight % this.columns > 0 ? 1 : 0);
                MainCanvas.drawScrollHint(graphics, this.posY + this.itemHeight - 20, this.pageIndex + 1, pageCount);
            }
        }

        return true;
    }

    @Override
    public final void onClose() {
    }

    public final void setColumns(int columns) {
        // Replaces the page height set by clearStack, and leaves pageIndex as it is.
        this.columns = columns;
    }

    @Override
    public final void onOpen() {
    }

    // The service screens' names for the dialog's confirm command, its back command and its
    // properties.
    public final void setAction(int cmdType, String cmdName) {
        setShowCmd(cmdType, cmdName);
    }

    public final void setLeftAction(int cmdType, String cmdName) {
        setShowCmd(cmdType, cmdName);
    }

    public final void addCommand(int cmdType, String cmdName) {
        setShowCmd(cmdType, cmdName);
    }

    /**
     * Each of these four passes its arguments unchanged to setExitCmd.
     */
    public final void setCancelAction(int tabType, String cmdName) {
        setExitCmd(tabType, cmdName);
    }

    public final void setRightAction(int tabType, String cmdName) {
        setExitCmd(tabType, cmdName);
    }

    public final void setCommand(int tabType, String cmdName) {
        setExitCmd(tabType, cmdName);
    }

    public final void setBackCommand(int tabType, String cmdName) {
        setExitCmd(tabType, cmdName);
    }

    public final void setProperty(String key, Object value) {
        setProp(key, value);
    }
}
