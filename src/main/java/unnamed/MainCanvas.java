/*
 * Runs the client's single game loop and routes everything through it. Device keys and taps are
 * queued by the UI callbacks and replayed on the loop thread as game key bits. Packets from the
 * connection's thread are queued and delivered on that thread too. The current entry of subScreens
 * then ticks and paints, and takes whatever the popups and the chat log leave over. setScreen(int)
 * moves between the four screens and hands the line link over as the connection when the role
 * screen is entered. The static settings table, hot keys and login fields are shared with the
 * other screens and kept in ResManager.store, and every static drawing helper ends in one of three
 * painters: fillBox, edgeBox or imageBox.
 */
package unnamed;

import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's canvas and engine. It switches the top-level screens (0 start, 1 login/zones/lines,
 * 2 roles, 3 the game itself), runs the game loop, turns device keys and taps into the game's key
 * bits, hands received packets to their handlers, paints the soft keys, popups and messages, and
 * keeps the settings and login state. Its statics are the settings table and the drawing helpers
 * the screens share.
 */
public final class MainCanvas extends Slot implements PacketHandler, LifecycleHooks {

    // ---- A. screen machine ----

    /** 0 start menu, 1 ZoneSelectHandler, 2 RoleCreationScreen, 3 SceneHandler. */
    public GameScreen[] subScreens;
    /** The screen that is shown; -1 until startup has finished. */
    public int screenIndex = -1;
    /** Role screen view: 0 role list, 1 create a role. */
    public int menuCursor;
    public int waitCount;
    /** Set from a reconnect push (1/102) until its 2/59 reply: no polling meanwhile. */
    public boolean cycleBlocked;

    // ---- B. game pages ----

    /** [0] the map page, [1] the battle page; null outside the game. */
    public Scene2[] pages;
    /**
     * Index into pages: getCurrentPage and the loop's polling both read pages[tabIndex], so it
     * must stay 0 or 1 while pages is set.
     */
    public int tabIndex;
    /** 2: the chat log is open over the page and takes the keys; 0 otherwise. */
    public int state;
    /** The displayable titled with the map name once a map has loaded: the canvas, which shows the map. */
    public Node pendingDialog;
    public int[] targets = new int[1];
    public int targetIndex;
    /** First int of the battle requests (26/1, 26/2, 26/3). */
    public int uid;

    // ---- C. network ----

    public NetworkConnection connection;
    /** The link to the chosen line, until setScreen(2) makes it the connection. */
    public NetworkConnection gameConnection;
    /**
     * Packets handed over by the connection's thread. Vector's methods are synchronized, so that
     * thread's addElement and the loop's drain don't corrupt it. Only the loop removes entries, so
     * the order of arrival is the order of delivery.
     */
    private final Vector received = new Vector();
    /**
     * The thread running loop(); onReceived compares against it to choose between delivering at
     * once and queueing.
     */
    private Thread loopThread;

    // ---- D. login and session ----

    public static String username = "";
    public static String password = "";
    /** The account id (rid of the login reply); -1 before login. */
    public static int userType = -1;
    /** Zone id and line id (each must fit a byte). */
    public static String gameUid = "0";
    public static String gameSid = "0";
    /** The cached zone list, "id,name|...". */
    public static String sessionToken = "";
    public static String loginToken = "";
    public static String clientIp = "";
    /**
     * payNumber and clientIp are the fourth and fifth strings of the login payload; loadLocale
     * fills payNumber from the store only while it is still empty.
     */
    public static String payNumber = "";
    public static boolean menuPending;
    public static String serverNote = "";
    /** Server time minus local time, and the server's "now". */
    public static long tickStamp;
    public static long tickCount;
    /** Map packets held back during a battle. */
    public static Vector pendingEvents = new Vector();
    /** Recent chat partners. */
    public static Vector playerNames = new Vector();
    /** Quick phrases of the text forms: [0] one per emoticon icon. */
    public static String[][] commandLabels = new String[1][20];

    static {
        // Each quick phrase defaults to "/" and its 1-based number, so slot 0 holds "/1" and slot
        // 19 holds "/20".
        for (int i = 0; i < commandLabels[0].length; i++) {
            commandLabels[0][i] = "/" + (i + 1);
        }
    }

    // ---- E. zone and line list ----

    public String[] tempCache;
    /** Lines: id, name, status text, status code, host index. */
    public String[][] tempTable;
    public int scrollPos;
    public int scrollMax;
    public TextInputField accountField;
    public TextInputField passwordField;
    public PixelImage tmpImage;
    /**
     * boxX to firstRow, filler and lineListShown are read and written only through the static
     * accessors further down; those accessors are named differently from the fields, so follow
     * their bodies.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int firstRow;
    /**
     * setChatBuffer replaces this buffer with a new one, while appendChatBuffer grows it in place.
     */
    private StringBuffer filler = new StringBuffer();
    private boolean lineListShown;
    /**
     * onShow3 shows this form again when a field is empty, so the error alert appears over it.
     */
    private AccountForm regForm;
    /**
     * While non-null, paint draws it on every frame in a framed box at the fixed place given by
     * getNoticeX/Y/W/H.
     */
    private RichText notice;

    // ---- F. role screen ----

    private AccountForm roleForm;
    private TextInputField roleField;
    private String roleName = "";
    /** Focused card (0 or 1) on the role list page. */
    private static int pendingCount;
    /**
     * Built on the first call to newSubScreen and reused after that.
     */
    private RichText waitingText;
    /**
     * Set by showWaiting. Cleared when a reply is delivered, by setMode, by resetPanelState and by
     * resetLoginState(MainCanvas). While true, paint draws the waiting text over the screen.
     */
    private boolean waiting;

    // ---- G. chat ----

    private AccountForm chatForm;
    private SpinnerChoice chatTypeList;
    private TextInputField chatTargetField;
    private TextInputField chatTextField;
    /** Chat channel of each entry of the type list; 2 is private chat. */
    private int[] chatTypes = {0, 1, 2};
    /**
     * The selected channel. Value 2 changes the payload layout in sendChatText (target name first)
     * and needs a target name.
     */
    private int chatType;
    /**
     * The left soft key in the open chat log opens a private message to this name.
     */
    private String lastSender;
    /**
     * postMessage adds to the end and paintOverlay reads entries by index, so the newest line is
     * always at size() - 1.
     */
    private final BoundedHistory chatLog = new BoundedHistory(32);
    /** Chat lines as the game's rich text, made when first painted (chatRow). */
    private final Hashtable chatRows = new Hashtable();
    /**
     * A one-element array holding the ticker's pixel offset; postMessage sets it back to 0 so a
     * new line starts at the left edge.
     */
    private int[] chatScroll = {0};
    /**
     * The first log row shown in state 2; handleKey keeps it between 0 and size() - 1.
     */
    private int chatLogTop;

    // ---- I. soft keys ----

    /** Soft-key label codes {left, right[, centre]}. */
    public int[] commands;
    public int settingTab;
    /** Label of each soft-key code (0 = none). */
    private static final String[] softKeyLabels = {
        "", "确定", "菜单", "操作", "是", "回信", "取出", "查看", "放弃", "关闭",
        "注册", "重置", "忘记", "进入", "删除", "充值", "退出", "跳过", "创建", "交互",
        "详情", "操作", "选择", "添加", "返回", "否", "跳过", "取消", "退出", "排序",
        "聊天", "更改", "查看", "交易", "取出", "饲养", "孵化", "领奖", "飞行", "翻页",
        "详情"
    };

    // ---- J. number input box ----

    public int inputValue;
    /**
     * The cap that handleInputKey applies after every key; resetInput sets it back to 99, so a
     * caller that needs another cap sets it after opening the box.
     */
    public int inputMaxValue = 99;
    public boolean inputActive;
    public int inputBoxW = 100;
    /**
     * Drawn in front of the value, for example a label "x" and value 12 paint "x12_".
     */
    private String inputLabel = "";
    private int inputX = 120;
    private int inputY = 160;

    // ---- K. input state ----

    public static int pointerX;
    public static int pointerY;
    /**
     * The larger of the horizontal and vertical distance from where the touch began, measured on
     * each drag.
     */
    public static int dragDistance;
    /** 0 while the last input was a touch, 1 after a key. */
    public static int keyMode = 1;
    /** Login step: 0 form, -1 and 6 quick login, -2 cached zone list, -3 resend the login. */
    public static int platformType;
    /** Held keys (game key bits). */
    public static int stateFlags;
    /** Where the finger is on the map, -1 when none. */
    public static int targetX = -1;
    public static int targetY = -1;
    public static int targetOffset;
    /** Frames since the last auto-scrolled text was shown. */
    public static int scrollState;
    /**
     * Where the current touch began; dragDistance is measured from here.
     */
    private static int pressX;
    private static int pressY;
    /**
     * -6 or -7 while a touch that began on a soft-key corner is held, 0 otherwise. Releasing such
     * a touch clears that soft key's bit instead of sending a tap.
     */
    private int softKeyHeld;

    // ---- L. settings ----

    /**
     * The settings, rows as ResManager.settingKeys: [0] six 0/1 switches (the map pages read [0] as
     * "refuse other players' requests", [1] battle notes, [2]-[5] what the map shows); [1] connection
     * type (index into connectionNames), net flux; [2] chat scroll speeds (0 means 1).
     */
    public static int[][] flags = {{0, 1, 1, 1, 1, 1}, {1, 0}, {0, 0, 0, 0, 0}};
    /**
     * Indexed by flags[1][0], which is also the type given to NetworkConnection.create and to
     * ConfigLoadThread.
     */
    public static String[] connectionNames = {"CMWAP", "CMNET"};
    /** Shortcut keys 1, 3, 7, 9 as (name, kind) pairs: kind "1" an item, "2" a skill. */
    public static String[] tokens = {"", "", "", "", "", "", "", ""};
    /** The zone-list version the cached list belongs to. */
    public static String channelFilter = "";
    public static int defaultWidth = 160;
    /**
     * initDefaults resets this to the current time.
     */
    public static long baseTime = System.currentTimeMillis();
    /** Map display mode 0-3 (which names and bars are shown). */
    public static int showMode;
    /**
     * Until this is true the loop only repaints and paint shows the loading bar.
     */
    public boolean ready;
    /**
     * Cleared by shutdown, or when the loop's sleep is interrupted; the loop ends after finishing
     * its current frame.
     */
    private boolean running;

    // ---- HUD ----

    public static PixelImage titleBar;
    /** Title bar colour per zone type. */
    public static int[] titleBarColors = {0x99203060, 0x99206020, 0x99602020, 0x99505020, 0x99403060, 0x99303030, 0x99206060, 0x99604020};
    public static int minimapScale = 1;
    public static int[][] minimapLabel = {{0x000000, 1}, {0xE0C080, 1}};

    // ---- M. layout and colours ----

    /** Money bar under the item lists, and its height; the list from y 167 is scrollAreaH high. */
    public static int barY;
    public static int barHeight;
    public static int scrollAreaH;
    /**
     * The colour tables below are rows of {rgb, line width} as fillBox reads them: each row draws
     * that many nested one-pixel rectangles, from the outside in.
     */
    public static int[][] frameColors = {{0x1A0E08, 1}, {0xC8A060, 1}};
    public static int[][] PANEL_FILL = {{0x1A0E08, 1}, {0x8C6A3C, 1}};
    public static int[][] HEADER_FILL = {{0x1A0E08, 1}, {0xD0B070, 1}};
    public static int[][] PORTRAIT_FILL = {{0x101018, 1}, {0x6070A0, 1}};
    public static int[][] LIST_FILL = {{0x1A0E08, 1}, {0x806040, 1}};
    public static int[][] panelStyle = {{0x000000, 1}, {0xB09060, 1}, {0x402010, 1}};
    public static int[][] frameStyle = {{0x000000, 1}, {0xB09060, 1}};
    public static int[][] defaultLayer = {{0x000000, 1}, {0xC8A060, 1}, {0x2D0705, 1}};
    public static int[][] borderPatch = {{0x402010, 1}};

    // ---- N. player ----

    public EquipScreen player;

    /**
     * Builds the screens. It must not load Scene2, Screen, TaskWidget, RoomScene, BattleScene or
     * DepotMenu: their statics copy MainMIDlet.gameEngine, which is set after this returns.
     */
    public MainCanvas() {
        // The array positions are the screen numbers used by setScreen(int), by the loop's check
        // for screen 3 and by setScreen's hand-over of the link on screen 2.
        subScreens = new GameScreen[] {new StartMenu(this), new ZoneSelectHandler(this), new RoleCreationScreen(this), new SceneHandler(this)};
        pendingDialog = this;
    }

    // ==== loop ====

    /**
     * The game loop: starts the loader, then every frame delivers input and received packets, ticks
     * the screen, sends the page's poll requests, paints and counts the frame.
     */
    public void loop() {
        // Recorded before anything else, so onReceived can tell bundle contents delivered inside
        // this thread from packets coming from the connection's thread.
        loopThread = Thread.currentThread();
        running = true;
        // The loader runs beside the loop; frames keep painting the loading bar until ready is
        // set.
        new StartupThread(this).start();
        while (running) {
            long start = System.currentTimeMillis();
            try {
                if (ready) {
                    if (screenIndex < 0) {
                        // The first ready frame enters the start menu, which also runs its
                        // onEnter.
                        setScreen(0);
                    }
                    // Input comes before received packets, and both come before update, so a key
                    // and a reply of the same frame both reach the screen before it ticks.
                    processInput();
                    deliverReceived();
                    subScreens[screenIndex].update();
                    // Polling happens only in the game (screen 3), with a page present, no
                    // reconnect pending and an open connection. A null array or null entries from
                    // createRequests are simply skipped.
                    if (screenIndex == 3 && pages != null && pages[tabIndex] != null && !cycleBlocked && connection != null) {
                        Packet2[] requests = pages[tabIndex].createRequests(false);
                        for (int i = 0; requests != null && i < requests.length; i++) {
                            if (requests[i] != null) {
                                connection.send(requests[i]);
                            }
                        }
                    }
                }
                // Repaints on every frame, ready or not, so the loading bar keeps moving.
                repaint();
            } catch (Exception e) {
                e.printStackTrace();
            }
            MainMIDlet.counter++;
            // The frame budget is 60 ms with a floor of 10 ms of sleep. Work taking 45 ms leaves
            // 15 ms of sleep; work taking 55 ms or more still sleeps 10 ms, so the loop always
            // yields.
            long left = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** Leaves the game: stops the loop and closes the MIDlet. */
    public static void shutdown() {
        // gameEngine can still be null when shutdown is called very early, so the loop and the
        // connection are only touched when it exists.
        MainCanvas canvas = MainMIDlet.gameEngine;
        if (canvas != null) {
            canvas.running = false;
            if (canvas.connection != null) {
                canvas.connection.disconnect();
            }
        }
        if (MainMIDlet.instance != null) {
            MainMIDlet.instance.onStop();
        }
    }

    // ==== startup (StartupThread) ====

    public static void initDefaults() {
        // Puts the settings back to the same values as their static start values before loadLocale
        // reads the stored ones over them.
        flags = new int[][] {{0, 1, 1, 1, 1, 1}, {1, 0}, {0, 0, 0, 0, 0}};
        baseTime = System.currentTimeMillis();
        platformType = 0;
        // Both switches need the exact strings "keypad" and "true"; any other value, or a missing
        // property, leaves them false.
        keypadLayout = "keypad".equals(Application2.translate("Layout"));
        autoLogin = "true".equals(Application2.translate("AutoLogin"));
    }

    /**
     * The image packs and the settings store, then the versions of the sprite blocks cached in RMS;
     * each block is checked once with the server (1/35), which sends what is newer.
     */
    public void loadResources() {
        ResManager.loadMainResources();
        ResManager.loadBattleImages();
        ResManager.loadSkillIndex();
        ResManager.loadHorseIndex();
        ResManager.loadFireworkIndex();
        // All three sprite blocks are marked as loaded here.
        ResManager.blockLoaded = new boolean[] {true, true, true};
    }

    public void connectServices() {
        new ConfigLoadThread(flags[1][0]).start();
    }

    /** Reads the saved settings, hot keys, the zone-list version and the client's ip and phone. */
    public static void loadLocale() {
        // Both loops stop at the shorter of the key row and the flags row, so a longer key row
        // can't index past flags. A missing property arrives as null, and parseInt's trim then
        // throws, so the setting keeps its current value; a non-number is kept the same way.
        for (int r = 0; r < ResManager.settingKeys.length; r++) {
            for (int c = 0; c < ResManager.settingKeys[r].length && c < flags[r].length; c++) {
                flags[r][c] = parseInt(ResManager.store.getProperty(ResManager.settingKeys[r][c], null), flags[r][c]);
            }
        }
        for (int i = 0; i < tokens.length; i++) {
            // Each hot-key slot is stored under "T" plus its index, T0 to T7, with the current
            // value as the fallback.
            tokens[i] = ResManager.store.getProperty("T" + i, tokens[i]);
        }
        channelFilter = ResManager.store.getProperty(ResManager.versionKey, "");
        clientIp = ResManager.store.getProperty(ResManager.ipKey, "");
        if (payNumber == null || payNumber.equals("")) {
            payNumber = ResManager.store.getProperty(ResManager.phoneKey, "");
        }
    }

    /** Lays out the bottom panels of the menus for the font's line height. */
    public static void prepareFonts() {
        // For example, a fontHeight of 16 gives barHeight 20, barY = 320 - 20 - 20 - 2 = 278 and
        // scrollAreaH = 278 - 167 - 2 = 109. The lowest fontHeight + 4 pixels stay free for the
        // soft-key bar, which is the same height as softBarHeight.
        barHeight = MainMIDlet.fontHeight + 4;
        barY = 320 - (MainMIDlet.fontHeight + 4) - barHeight - 2;
        scrollAreaH = barY - 167 - 2;
    }

    /** Saves the settings table and the hot keys. */
    public static void flush() {
        // Uses the same bounds as loadLocale, so every value written here is one that loadLocale
        // reads back.
        for (int r = 0; r < ResManager.settingKeys.length; r++) {
            for (int c = 0; c < ResManager.settingKeys[r].length && c < flags[r].length; c++) {
                ResManager.store.put(ResManager.settingKeys[r][c], String.valueOf(flags[r][c]));
            }
        }
        for (int i = 0; i < tokens.length; i++) {
            ResManager.store.put("T" + i, tokens[i]);
        }
        // One save after all the puts, rather than one per value.
        ResManager.saveSettings();
    }

    /**
     * The settings part of the enter-game stream. Format (the stand-in server writes the same):
     * int n, then n pairs of (UTF name, UTF value); a name of ResManager.settingKeys sets that
     * setting to the decimal value, "T0".."T7" set the hot-key table, other names are skipped.
     */
    public static void readSettings(DataInputStream in) throws IOException {
        // A name can appear more than once: the later pair wins. A value that isn't a number keeps
        // the old setting.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String name = in.readUTF();
            String value = in.readUTF();
            for (int r = 0; r < ResManager.settingKeys.length; r++) {
                for (int c = 0; c < ResManager.settingKeys[r].length && c < flags[r].length; c++) {
                    if (ResManager.settingKeys[r][c].equals(name)) {
                        flags[r][c] = parseInt(value, flags[r][c]);
                    }
                }
            }
            // Only "T" followed by a digit below tokens.length counts: "T3" with value "x" sets
            // tokens[3] to "x", while "T8" and "T10" are skipped.
            if (name.length() == 2 && name.charAt(0) == 'T' && name.charAt(1) >= '0' && name.charAt(1) < '0' + tokens.length) {
                tokens[name.charAt(1) - '0'] = value;
            }
        }
    }

    /**
     * Surrounding spaces are ignored, so " 2 " gives 2; null, "" or "abc" all give the fallback.
     */
    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** The keypad layout (no typing: automatic role names, quick create); app property Layout=keypad. */
    public static boolean keypadLayout;

    public static boolean isKeypadLayout() {
        return keypadLayout;
    }

    /** Auto-login (while no account is stored: none stored, no notice, the create view); app property AutoLogin=true. */
    public static boolean autoLogin;

    public static boolean isAutoLogin() {
        return autoLogin;
    }

    /**
     * Both strings are put into the settings store and saved to storage at once.
     */
    public static void saveCredentials() {
        ResManager.store.put("L_usn", username);
        ResManager.store.put("L_usp", password);
        ResManager.saveSettings();
    }

    /**
     * Each call saves the whole store, not just this key.
     */
    public static void saveKeyValue(String key, String value) {
        ResManager.store.put(key, value);
        ResManager.saveSettings();
    }

    /** 1-20 letters or digits (6-16 in the special channel). */
    public static boolean isValidAccountName(String name) {
        // Only ASCII letters and digits are allowed. For example, "abc12" passes normally but
        // fails in the special channel, where at least 6 characters are needed.
        int min = MainMIDlet.isSpecialChannel() ? 6 : 1;
        int max = MainMIDlet.isSpecialChannel() ? 16 : 20;
        if (name == null || name.length() < min || name.length() > max) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }

    /** At most 6 characters, only Chinese, English letters or digits. */
    public static boolean isValidRoleName(String name) {
        // The CJK test is the char range U+4E00 to U+9FA5, and length counts chars, so a name of
        // six Chinese characters is accepted and a seventh character of any kind is rejected.
        if (name == null || name.length() == 0 || name.length() > 6) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '\u4e00' && c <= '\u9fa5')) {
                return false;
            }
        }
        return true;
    }

    // ==== screens ====

    /** Leaves the current screen (onLeave), enters screen n (onEnter) and sets its soft keys (dispose). */
    public final void setScreen(int n) {
        // No onLeave runs before the first screen, since screenIndex is still -1.
        if (screenIndex >= 0) {
            subScreens[screenIndex].onLeave();
        }
        // Entering the role screen makes the line link the connection and closes the login link,
        // unless they are the same object. Nulling gameConnection keeps a later setScreen(2) from
        // swapping the link again.
        if (n == 2 && gameConnection != null) {
            if (connection != null && connection != gameConnection) {
                connection.disconnect();
            }
            connection = gameConnection;
            gameConnection = null;
        }
        // Set before onEnter, so code inside onEnter, and any packet delivered from then on
        // without a handler, sees the new screen.
        screenIndex = n;
        subScreens[n].onEnter();
        subScreens[n].dispose();
    }

    /** Back to screen n (the start menu) after a failure or a cancel, dropping the connection. */
    public final void setMode(int n) {
        // Both links are dropped and the waiting text is cleared, so the target screen is never
        // painted with a stale "connecting" view.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        gameConnection = null;
        waiting = false;
        setScreen(n);
    }

    /** setMode under the name the login screen uses. */
    public final void resetMode(int n) {
        setMode(n);
    }

    /** The link to the login server, opened before the login screen sends. */
    final void openLoginConnection() {
        // Creates the link only once; later logins reuse it until setMode drops it.
        // Packet.lastReceivedId goes back to -1 whenever a new link is made.
        if (connection == null) {
            connection = NetworkConnection.create(flags[1][0]);
            connection.setAddress(MainMIDlet.hosts[0]);
            connection.setListener(this);
            Packet.lastReceivedId = -1;
            connection.setData(new byte[] {MainMIDlet.protocolType, 0, MainMIDlet.protocolSubtype, (byte) -1, (byte) -1});
        }
    }

    public final Scene2 getCurrentPage() {
        // Null outside the game; inside, tabIndex must be a valid index of pages.
        return pages == null ? null : pages[tabIndex];
    }

    /**
     * State 2 opens the chat log over the page, and any other value closes it.
     */
    public final void changeScene(int mode) {
        state = mode;
    }

    /** Clears the soft keys of a battle phase that ends. */
    public final void resetScreens() {
        // While commands is null, paintSoftKeys draws nothing.
        commands = null;
    }

    // ==== packets ====

    /**
     * Takes a reply or push from the connection. On the connection's thread it is queued for the
     * game loop; on the loop thread (inner packets of a bundle) it is delivered at once.
     */
    public void onReceived(Packet p) {
        // Packets unpacked from a bundle on the loop thread are delivered right away, in their
        // order inside the bundle, instead of waiting behind the queue.
        if (Thread.currentThread() == loopThread) {
            deliver(p);
        } else {
            received.addElement(p);
        }
    }

    private void deliverReceived() {
        // Drains everything queued in arrival order. A packet whose handler throws is logged and
        // the remaining packets are still delivered.
        while (!received.isEmpty()) {
            Packet p = (Packet) received.elementAt(0);
            received.removeElementAt(0);
            try {
                deliver(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** cmd 0 goes to the handler's readPacket, anything else to its writePacket; no handler: the screen. */
    private void deliver(Packet p) {
        try {
            // A packet with a handler or an id other than -1 ends the waiting view; a packet with
            // no handler and id -1 leaves it as it is.
            if (p.handler != null || p.packetId != -1) {
                waiting = false;
            }
            // Packets without a handler go to the current screen, which needs screenIndex to be
            // set.
            PacketHandler h = p.handler != null ? p.handler : subScreens[screenIndex];
            if (p.cmd == 0) {
                h.readPacket(p);
            } else {
                h.writePacket(p);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A reply to the canvas's own request: the current screen takes it. */
    @Override
    public void readPacket(Packet2 p) {
        if (screenIndex >= 0) {
            subScreens[screenIndex].readPacket(p);
        }
    }

    /**
     * A failed reply to the canvas's own request (login, chat): its text is shown, then the current
     * screen takes it.
     */
    @Override
    public void writePacket(Packet2 p) throws IOException {
        // The payload's stream can be null or already empty; a message is read and shown only when
        // bytes remain, and then only one UTF string.
        DataInputStream in = ((Packet) p).payload.input;
        if (in != null && in.available() > 0) {
            showError(in.readUTF());
        }
        if (screenIndex >= 0) {
            subScreens[screenIndex].writePacket(p);
        }
    }

    // ==== login form (LifecycleHooks) ====

    /** The login form's confirm: checks the fields and sends the login (1/2). */
    @Override
    public void onShow3() throws IOException {
        // A field that was never built counts as empty, and so does null text.
        String user = accountField == null ? "" : accountField.getText();
        String pass = passwordField == null ? "" : passwordField.getText();
        if (user == null || user.equals("")) {
            regForm.setShown(true);
            showError("帐号不能为空");
            return;
        }
        if (pass == null || pass.equals("")) {
            regForm.setShown(true);
            showError("密码不能为空");
            return;
        }
        // For channels starting with "027" the prefix "TY#" is added after the empty checks, so
        // the checks see the name as typed.
        if (MainMIDlet.channel.startsWith("027")) {
            user = "TY#" + user;
        }
        // The order of these writeUTF calls is the layout of the login payload: user tag, channel,
        // the client version string, ip, phone, account and password.
        PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeUTF(MainMIDlet.buildUserTag());
        buffer.output.writeUTF(MainMIDlet.channel);
        buffer.output.writeUTF("1.6.8");
        buffer.output.writeUTF(clientIp);
        buffer.output.writeUTF(payNumber);
        buffer.output.writeUTF(user);
        buffer.output.writeUTF(pass);
        Packet packet = new Packet((byte) 1, (byte) 2, -1, buffer);
        // With the canvas as handler, the reply comes back to readPacket or writePacket here,
        // which show any error text and pass the reply on to the current screen.
        packet.handler = this;
        // The link is opened, or reused, just before the send; connection is therefore non-null on
        // the next line.
        openLoginConnection();
        connection.send(packet);
        showWaiting();
    }

    /** The login form's back: to the start menu. */
    @Override
    public void onHide2() {
        setMode(0);
    }

    // ==== zone/line box and form accessors ====

    static int getDragStartX(MainCanvas c) {
        // The static accessors that follow work on another canvas's private fields for the classes
        // of this package; each one touches the field named in its body, for example setDragStartY
        // writes boxX and setChatRowIndex writes boxY.
        return c.boxX;
    }

    static void setDragStartY(MainCanvas c, int x) {
        c.boxX = x;
    }

    static int getDragStartY(MainCanvas c) {
        return c.boxY;
    }

    static void setChatRowIndex(MainCanvas c, int y) {
        c.boxY = y;
    }

    static int getChatRowLimit(MainCanvas c) {
        return c.boxWidth;
    }

    static void setChatRowLimit(MainCanvas c, int w) {
        c.boxWidth = w;
    }

    static int getChatScrollOffset(MainCanvas c) {
        return c.boxHeight;
    }

    static void setChatScrollOffset(MainCanvas c, int h) {
        c.boxHeight = h;
    }

    static int getChatPlayerIndex(MainCanvas c) {
        return c.firstRow;
    }

    static void setChatPlayerIndex(MainCanvas c, int row) {
        c.firstRow = row;
    }

    static String getChatBuffer(MainCanvas c) {
        return c.filler.toString();
    }

    static void setChatBuffer(MainCanvas c, String s) {
        c.filler = new StringBuffer(s);
    }

    static void appendChatBuffer(MainCanvas c, String s) {
        c.filler.append(s);
    }

    static boolean isRoleFormDirty(MainCanvas c) {
        return c.lineListShown;
    }

    static void setRoleFormDirty(MainCanvas c, boolean shown) {
        c.lineListShown = shown;
    }

    static AccountForm getRegForm(MainCanvas c) {
        return c.regForm;
    }

    static void setRegForm(MainCanvas c, AccountForm form) {
        c.regForm = form;
    }

    static RichText getNotice(MainCanvas c) {
        return c.notice;
    }

    static void setNotice(MainCanvas c, RichText text) {
        c.notice = text;
    }

    static int getNoticeX(MainCanvas c) {
        // The notice box has a fixed place and size, 220 by 90 at (10, 196); the canvas argument
        // is not read.
        return 10;
    }

    static int getNoticeY(MainCanvas c) {
        return 196;
    }

    static int getNoticeW(MainCanvas c) {
        return 220;
    }

    static int getNoticeH(MainCanvas c) {
        return 90;
    }

    static AccountForm getRoleForm(MainCanvas c) {
        return c.roleForm;
    }

    static void setRoleForm(MainCanvas c, AccountForm form) {
        c.roleForm = form;
    }

    static TextInputField getRoleField(MainCanvas c) {
        return c.roleField;
    }

    static void setRoleField(MainCanvas c, TextInputField field) {
        c.roleField = field;
    }

    static String getRoleName(MainCanvas c) {
        return c.roleName;
    }

    static void setRoleName(MainCanvas c, String name) {
        c.roleName = name;
    }

    static int getPendingCount() {
        // pendingCount is static, so all canvases share it; nothing here clamps it, and its
        // callers keep it at 0 or 1.
        return pendingCount;
    }

    static void setPendingCount(int n) {
        pendingCount = n;
    }

    static void incrementPendingCount() {
        pendingCount++;
    }

    static void decrementPendingCount() {
        pendingCount--;
    }

    /** The waiting view the role screen paints while its list is on the way. */
    static RichText newSubScreen(MainCanvas c) {
        if (c.waitingText == null) {
            // Centred at x 120 and 200 px wide; the text is created once and reused on every later
            // wait.
            c.waitingText = new RichText("正在连接服务器,请稍候...", MainMIDlet.font, 200, 0);
            c.waitingText.setOrigin(120, 150);
            c.waitingText.setAnchor(17);
            c.waitingText.setDefaultColor(0xFFF3D6);
        }
        return c.waitingText;
    }

    /** The role list reply or its failure has come: the waiting view goes. */
    static void resetLoginState(MainCanvas c) {
        c.waiting = false;
    }

    // ==== chat ====

    /** Builds the chat form on entering the game. */
    public final void initChat() {
        // The form's confirm sends the text through sendChatText, and its back does nothing more
        // than close the form.
        chatForm = new AccountForm("聊天");
        chatTypeList = new SpinnerChoice("频道", new String[] {"世界", "势力", "私聊"});
        chatTextField = new TextInputField("内容", "", 40, 0);
        chatTargetField = new TextInputField("对象", "", 20, 0);
        chatForm.append(chatTypeList);
        chatForm.append(chatTextField);
        chatForm.append("最多发送40字!");
        chatForm.setOptions(chatTextField, new Image[0], new String[0]);
        chatForm.setItemStateListener(new ActionHandler(this, new SpinnerChoice("最近联系人")));
        chatForm.setListener(new LifecycleHooks() {
            @Override
            public void onShow3() throws IOException {
                sendChatText();
            }

            @Override
            public void onHide2() {
            }
        });
        // The first list entry, world chat, is the starting channel.
        chatType = chatTypes[0];
    }

    /** Opens the chat form; a name opens it for a private message to that player. */
    public final void sendChat(String name) {
        // The form is built on first use, so sendChat also works before initChat has run.
        if (chatForm == null) {
            initChat();
        }
        if (name != null) {
            // The list selection and chatType are both set to 2, so what the form shows matches
            // what sendChatText will send.
            chatTargetField.setText(name);
            chatTypeList.setSelection(2);
            chatType = 2;
        }
        chatForm.setShown(true);
    }

    /**
     * Sends the chat form's text: world chat is 12/12 (the world message BroadcastCallback sends
     * too), other channels 12/(7 + channel); private chat (12/9) sends the target name first and
     * keeps {target, text} for the echo.
     */
    private void sendChatText() throws IOException {
        String text = chatTextField.getText();
        // Empty text, or no player yet, returns without sending and without reopening the form.
        if (text == null || text.equals("") || player == null) {
            return;
        }
        PacketBuffer buffer = new PacketBuffer();
        String target = chatTargetField.getText();
        if (chatType == 2) {
            // Private chat without a name reopens the form, with the alert over it, and sends
            // nothing.
            if (target == null || target.equals("")) {
                chatForm.setShown(true);
                showError("请输入对方名字");
                return;
            }
            buffer.output.writeUTF(target);
        }
        buffer.output.writeUTF(text);
        // For example, channel 0 sends 12/12, channel 1 sends 12/8 and channel 2 sends 12/9, all
        // with the player's id.
        Packet packet = new Packet((byte) 12, (byte) (chatType == 0 ? 12 : 7 + chatType), player.id, buffer);
        packet.setArgs(new Object[] {target, text});
        packet.handler = this;
        packet.ready = false;
        connection.send(packet);
        // Only the text is cleared after a send; the channel and target stay for the next message.
        chatTextField.setText("");
    }

    static AccountForm getChatForm(MainCanvas c) {
        return c.chatForm;
    }

    static SpinnerChoice getChatTypeList(MainCanvas c) {
        return c.chatTypeList;
    }

    static int[] getChatTypes(MainCanvas c) {
        return c.chatTypes;
    }

    static TextInputField getChatTargetField(MainCanvas c) {
        return c.chatTargetField;
    }

    static void setChatType(MainCanvas c, int type) {
        c.chatType = type;
    }

    static String getLastSender(MainCanvas c) {
        return c.lastSender;
    }

    static void setLastSender(MainCanvas c, String name) {
        c.lastSender = name;
    }

    /** Puts the name first in the list of recent partners (at most 10). */
    public static void addName(Vector names, String name) {
        // removeElement compares with equals, so a name already in the list moves to the front
        // instead of appearing twice. For example, [a, b, c] with b added becomes [b, a, c]; an
        // eleventh name drops the oldest one from the end.
        names.removeElement(name);
        names.insertElementAt(name, 0);
        if (names.size() > 10) {
            names.removeElementAt(names.size() - 1);
        }
    }

    // ==== messages and popups ====

    /** Shows a message in an alert over whatever is shown (a form too); it closes by itself. */
    public final void showError(final String text) {
        // The alert is built on the host's UI handler thread, since this is called from the loop
        // thread. Colour tags are removed with RichText.plainText, and the panel closes itself
        // after 2000 ms.
        final SystemServices host = AppManager.getInstance().getHost();
        host.getHandler().post(new Runnable() {
            @Override
            public void run() {
                TextView view = new TextView(host.getActivity());
                view.setText(RichText.plainText(text));
                SceneManager.install(MainMIDlet.instance).setCurrentDisplay(new InfoPanel(null, view, DialogType.INFO, 2000));
            }
        });
    }

    /** The message under the name most callers use. */
    public final void showMessage(String text) {
        showError(text);
    }

    /** postMessage under the name the game screen's pushes use. */
    public final void showMessage(int src, int channel, String from, String text) {
        postMessage(src, channel, from, text);
    }

    /**
     * Adds a line to the chat log. src 0 came from the server, 1 from the client; channel 0-8
     * (2 private, 4 battle, 6 and 8 system).
     */
    public final void postMessage(int src, int channel, String from, String text) {
        String[] channelNames = {"世界", "势力", "私聊", "队伍", "战斗", "帮派", "系统", "公告", "系统"};
        // A channel outside 0 to 8 falls back to index 6, and a null sender adds no "name:" part.
        // For example, postMessage(1, 6, null, "x") and postMessage(1, 12, null, "x") both log
        // "[系统]x".
        String line = "[" + channelNames[channel >= 0 && channel < channelNames.length ? channel : 6] + "]" + (from == null ? "" : from + ":") + text;
        chatLog.add(line);
        // A new line restarts the ticker at the left edge.
        chatScroll[0] = 0;
    }

    /** A chat line on one line of rich text (its colour tags drawn), or in black without its tags, its shadow. */
    private RichText chatRow(String line, boolean shadow) {
        // The "0" or "1" prefix keeps the shadow copy and the coloured copy of the same line apart
        // in the cache.
        String key = (shadow ? "0" : "1") + line;
        RichText row = (RichText) chatRows.get(key);
        if (row == null) {
            String plain = RichText.plainText(line);
            // The width is the tag-free text width plus 1, so colour tags don't widen the row.
            row = new RichText(shadow ? plain : line, MainMIDlet.font, MainMIDlet.font.measureString(plain) + 1, MainMIDlet.fontHeight);
            row.setDefaultColor(shadow ? 0 : 0xFFF3D6);
            // Once more than 80 rows are cached, the whole cache is dropped instead of evicting
            // single entries; evicted rows are simply built again when next painted.
            if (chatRows.size() > 80) {
                chatRows.clear();
            }
            chatRows.put(key, row);
        }
        return row;
    }

    public static void showDialog(Screen dialog) {
        Screen.push(dialog);
    }

    public final void showWaiting() {
        waiting = true;
    }

    /** The game has been entered: no waiting view, no open log. */
    public final void resetPanelState() {
        waiting = false;
        state = 0;
    }

    /** Binds shortcut key 1, 3, 7 or 9 (game key bits) to an item (kind 1) or a skill (kind 2). */
    public final void showHint(int key, String name, int kind) {
        // The bits are number keys 1, 3, 7 and 9, since 1 << (18 + n) gives 524288, 2097152,
        // 33554432 and 134217728. For example, key 7 with kind 2 sets tokens[4] to the name and
        // tokens[5] to "2", and the message names key 7 from {1, 3, 7, 9}[4 / 2]. Any other key,
        // or a null name, changes nothing.
        int slot = key == 524288 ? 0 : key == 2097152 ? 2 : key == 33554432 ? 4 : key == 134217728 ? 6 : -1;
        if (slot < 0 || name == null) {
            return;
        }
        tokens[slot] = name;
        tokens[slot + 1] = String.valueOf(kind);
        // Saved to the store right away, together with every setting.
        flush();
        postMessage(1, 6, null, name + "已设为快捷键" + (new int[] {1, 3, 7, 9})[slot / 2]);
    }

    // ==== soft keys ====

    /** Sets the soft-key labels {left, right[, centre]}. */
    public final void setScreen(int[] codes) {
        // Not the same as setScreen(int): this overload only replaces the soft-key labels and
        // doesn't switch screens.
        commands = codes;
    }

    /** setScreen(int[]) under the name the login screens use. */
    public final void setScreenState(int[] codes) {
        setScreen(codes);
    }

    /** A soft-key code given as its decimal text ("" or other text: 0). */
    public final int parseLevel(String label) {
        return parseInt(label, 0);
    }

    // ==== number input box ====

    /** Opens the number box with an empty value. */
    public final void resetInput() {
        // Opens the box again with the default cap of 99 and no label.
        inputValue = 0;
        inputMaxValue = 99;
        inputActive = true;
        inputLabel = "";
    }

    public final void setPanelLabel(String label) {
        inputLabel = label == null ? "" : label;
    }

    public final void setPanelPosition(int x, int y, int w) {
        inputX = x;
        inputY = y;
        inputBoxW = w;
    }

    public final void setInputActive(boolean active) {
        inputActive = active;
    }

    /** Closes the number box. */
    public final void clearPanel() {
        inputActive = false;
        inputValue = 0;
    }

    /** Digit keys type into the box (capped at its maximum), '*' deletes the last digit. */
    public final void handleInputKey(int key) {
        // '*' drops the last digit, so 125 becomes 12. A digit key appends, so 12 and key 5 give
        // 125, which a cap of 99 then brings down to 99.
        if (key == 131072) {
            inputValue /= 10;
        } else {
            inputValue = limitNumber(key, inputValue);
        }
        if (inputValue > inputMaxValue) {
            inputValue = inputMaxValue;
        }
    }

    /** The value with the digit of a number key appended; other keys leave it. */
    public static int limitNumber(int key, int value) {
        // Number key d has bit 1 << (18 + d), as gameKey makes it.
        for (int d = 0; d <= 9; d++) {
            if (key == 1 << (18 + d)) {
                // The value is computed in a long so it can't overflow. Past eight digits the key
                // is ignored: 12345678 followed by 9 stays 12345678.
                long typed = value * 10L + d;
                return typed > 99999999L ? value : (int) typed;
            }
        }
        return value;
    }

    public final void paintPanel(GraphicsBase g) {
        // The caret "_" blinks: (counter >> 2) & 1 flips every 4 frames, about 240 ms at the
        // loop's 60 ms frame.
        int h = MainMIDlet.fontHeight + 6;
        fillBox(g, inputX, inputY, inputBoxW, h, frameColors, 0x2D0705);
        g.setLayer(0xFFF3D6);
        g.drawString(inputLabel + inputValue + ((MainMIDlet.counter >> 2 & 1) == 0 ? "_" : ""), inputX + 4, inputY + 3, 20);
    }

    // ==== keys and pointer ====

    /**
     * Called by SceneManager.setCurrent when the canvas is current again (after a form): a key let
     * go while the form was shown never reached the canvas, so no key counts as held any more.
     */
    @Override
    protected void showNotify() {
        stateFlags = 0;
    }

    @Override
    public void keyPressed(int code) {
        // All device callbacks only queue an event {kind, a, b}: kind 1 key press, 2 key release,
        // 3 touch down, 4 touch up, 5 drag. processInput replays them on the loop thread.
        pressKey(code);
    }

    @Override
    public void keyReleased(int code) {
        releaseKey(code);
    }

    @Override
    public void pointerPressed(int x, int y) {
        queueInput(3, x, y);
    }

    @Override
    public void pointerReleased(int x, int y) {
        queueInput(4, x, y);
    }

    @Override
    public void pointerDragged(int x, int y) {
        queueInput(5, x, y);
    }

    /** A device key code pressed: it reaches the screen as its game key bit on the loop thread. */
    public final void pressKey(int code) {
        queueInput(1, code, 0);
    }

    public final void releaseKey(int code) {
        queueInput(2, code, 0);
    }

    /**
     * Filled by the UI callbacks and emptied only by processInput on the loop thread.
     */
    private final Vector input = new Vector();

    private void queueInput(int kind, int a, int b) {
        input.addElement(new int[] {kind, a, b});
    }

    /**
     * The game key bit of a device key code: 2 up, 64 down, 4 left, 32 right, 256 fire, 8192 left
     * soft key, 16384 right soft key, 65536 '#', 131072 '*', 1 << (18 + n) number key n.
     */
    static int gameKey(int code) {
        // Unmapped codes give 0: processInput ignores such a press, and such a release clears no
        // bit. For example, '5' (code 53) gives 1 << 23.
        switch (code) {
            case -1: return 2;
            case -2: return 64;
            case -3: return 4;
            case -4: return 32;
            case -5:
            case 8: return 256;
            case -6: return 8192;
            case -7: return 16384;
            case 35: return 65536;
            case 42: return 131072;
            default: return code >= 48 && code <= 57 ? 1 << (code - 48 + 18) : 0;
        }
    }

    private void processInput() throws IOException {
        // Bits pressed during this call, so a release in the same batch can be held back to the
        // next frame.
        int pressed = 0;
        while (!input.isEmpty()) {
            int[] e = (int[]) input.elementAt(0);
            if (e[0] == 2 && (pressed & gameKey(e[1])) != 0) {
                // pressed and let go within one frame: the key is held for this frame (the map reads
                // stateFlags), its release waits for the next
                return;
            }
            // Removed only after the release check, so a held-back release is still first in the
            // queue on the next frame.
            input.removeElementAt(0);
            switch (e[0]) {
                case 1: {
                    // A device code without a game key never reaches a screen.
                    int bits = gameKey(e[1]);
                    if (bits != 0) {
                        pressed |= bits;
                        stateFlags |= bits;
                        keyMode = 1;
                        deliverKey(bits);
                    }
                    break;
                }
                case 2:
                    // A release without a matching press just clears a bit that is already clear.
                    stateFlags &= ~gameKey(e[1]);
                    break;
                case 3:
                    pointerX = pressX = e[1];
                    pointerY = pressY = e[2];
                    dragDistance = 0;
                    softKeyHeld = 0;
                    // The corners of the soft-key bar are the soft keys.
                    if (e[2] >= 320 - softBarHeight() && (e[1] < 48 || e[1] >= 192)) {
                        // For example, with fontHeight 16 the bar starts at y 300: a tap at (20,
                        // 310) is the left soft key (-6, bit 8192), and a tap at (200, 305) is the
                        // right one.
                        softKeyHeld = e[1] < 48 ? -6 : -7;
                        stateFlags |= gameKey(softKeyHeld);
                        keyMode = 1;
                        deliverKey(gameKey(softKeyHeld));
                    } else {
                        targetX = e[1];
                        targetY = e[2];
                    }
                    break;
                case 5:
                    pointerX = e[1];
                    pointerY = e[2];
                    // Pressing at (10, 10) and dragging to (40, 20) gives a dragDistance of 30.
                    dragDistance = Math.max(Math.abs(e[1] - pressX), Math.abs(e[2] - pressY));
                    // While a soft key is held, dragging doesn't move the map target.
                    if (softKeyHeld == 0) {
                        targetX = e[1];
                        targetY = e[2];
                    }
                    break;
                case 4:
                    pointerX = e[1];
                    pointerY = e[2];
                    targetX = -1;
                    targetY = -1;
                    if (softKeyHeld != 0) {
                        stateFlags &= ~gameKey(softKeyHeld);
                        softKeyHeld = 0;
                    } else {
                        // A tap or a swipe reaches the screen as key 0, with the position in
                        // pointerX/pointerY and the swipe length in dragDistance.
                        keyMode = 0;
                        deliverKey(0);
                    }
                    // Processing stops after a touch-up, so the screen sees at most one tap per
                    // frame and the pointer fields still describe that tap; later events wait for
                    // the next frame.
                    return;
            }
        }
    }

    /** Popups first, then the chat log when it is open, then the screen. */
    private void deliverKey(int bits) throws IOException {
        // Keys before the first screen are dropped; Screen.handleKey returning true means a popup
        // used the key.
        if (screenIndex < 0) {
            return;
        }
        if (Screen.handleKey(bits)) {
            return;
        }
        subScreens[screenIndex].handleKey(bits);
    }

    /**
     * Keys the engine itself takes: '#' opens the chat form, the right soft key (聊天) or '*' the
     * chat log; in the chat log (state 2) up and down
     * scroll, the left soft key answers the last sender, the right soft key or '*' closes it.
     */
    public final boolean handleKey(int key) {
        // Outside the log, only '#', the right soft key and '*' are taken; any other key returns
        // false so the caller can use it. Inside the log every key is used up.
        if (state != 2) {
            if (key == 65536) {
                sendChat(null);
                return true;
            }
            if (key == 16384 || key == 131072) {
                state = 2;
                return true;
            }
            return false;
        }
        switch (key) {
            case 2:
            // 1048576 and 67108864 are number keys 2 and 8 (1 << 20 and 1 << 26), so they scroll
            // like up and down.
            case 1048576:
                chatLogTop = chatLogTop > 0 ? chatLogTop - 1 : 0;
                break;
            case 64:
            case 67108864:
                chatLogTop = chatLogTop < chatLog.size() - 1 ? chatLogTop + 1 : chatLogTop;
                break;
            case 8192:
                sendChat(lastSender);
                break;
            case 16384:
            case 131072:
                state = 0;
                break;
            default:
                break;
        }
        return true;
    }

    // ==== painting ====

    private static int softBarHeight() {
        // The same height as barHeight in prepareFonts; it is also the band processInput treats as
        // the soft-key bar.
        return MainMIDlet.fontHeight + 4;
    }

    @Override
    protected void paint(GraphicsBase g) {
        // The whole 240 by 320 screen is cleared to black before anything is drawn.
        g.setLayer(0);
        g.fillRect(0, 0, 240, 320);
        if (!ready || screenIndex < 0) {
            paintLoading(g);
            return;
        }
        try {
            // A screen's paint error is logged and the overlays below are still drawn.
            subScreens[screenIndex].paint(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The layers are drawn in order, from the bottom up: the screen, the popup messages, the
        // notice, the waiting text and finally the soft keys.
        g.clearRegion(0, 0, 240, 320);
        Screen.dispatchMessage(g);
        g.clearRegion(0, 0, 240, 320);
        if (notice != null) {
            fillBox(g, getNoticeX(this), getNoticeY(this), getNoticeW(this), getNoticeH(this), frameColors, 0x2D0705);
            notice.paint(g);
        }
        if (waiting) {
            newSubScreen(this).paint(g);
        }
        paintSoftKeys(g);
    }

    private void paintLoading(GraphicsBase g) {
        g.setLayer(0xFFF3D6);
        g.drawString("载入中...", 120, 150, 17);
        g.setLayer(0x806040);
        g.drawRect(40, 175, 160, 8);
        // The bar grows 4 px per frame up to 156 px and then starts again; starting at x 42, it
        // always ends inside the 160 px frame.
        g.fillRect(42, 177, (MainMIDlet.counter * 4) % 157, 5);
    }

    private void paintSoftKeys(GraphicsBase g) {
        if (commands == null) {
            return;
        }
        // All labels stand on y 318: the left at x 3, the right ending at x 237 and the centre one
        // at x 120, as the anchors 36, 40 and 33 place them.
        int y = 320 - 2;
        for (int i = 0; i < commands.length && i < 3; i++) {
            if (commands[i] > 0 && commands[i] < softKeyLabels.length) {
                int x = i == 0 ? 3 : i == 1 ? 237 : 120;
                int anchor = i == 0 ? 36 : i == 1 ? 40 : 33;
                MainMIDlet.drawOutlinedText(g, softKeyLabels[commands[i]], x, y, anchor, 0, 0xFFF3D6);
            }
        }
    }

    /** Moves the chat line on; called before a page paints. */
    public final void beginFrame() {
        // scrollState is the same static counter that drawScrollBar(RichText) advances, so both
        // move it on.
        scrollState++;
    }

    /** After a page has painted: the newest chat line scrolls on top, or the whole log in state 2. */
    public final void paintOverlay(GraphicsBase g) {
        if (state == 2) {
            // The log box is 230 by 260 at (5, 20). With fontHeight 16 it shows 250 / 16 = 15
            // rows, starting at y 25.
            fillBox(g, 5, 20, 230, 260, frameColors, 0x1A0E08);
            g.setLayer(0xFFF3D6);
            int rows = 250 / MainMIDlet.fontHeight;
            for (int i = 0; i < rows && chatLogTop + i < chatLog.size(); i++) {
                RichText row = chatRow((String) chatLog.itemAt(chatLogTop + i), false);
                row.setOrigin(10, 25 + i * MainMIDlet.fontHeight);
                row.paint(g);
            }
            g.clearRegion(0, 0, 240, 320);
        } else if (chatLog.size() > 0) {
            // Pixels moved per frame; a stored speed of 0 means 1.
            int speed = flags[2][0] == 0 ? 1 : flags[2][0];
            RichText row = chatRow((String) chatLog.itemAt(chatLog.size() - 1), false);
            RichText shadow = chatRow((String) chatLog.itemAt(chatLog.size() - 1), true);
            // scrolls as MainMIDlet.drawScrollingText does: a short line as if it filled the width,
            // the next copy 40 px behind, each over its shadow
            int textWidth = row.width > 241 ? row.width - 1 : 240;
            // Copies are painted from the current offset until one starts past the right edge, so
            // the band is never empty while the ticker scrolls.
            for (int x = -chatScroll[0]; x < 240; x += textWidth + 40) {
                // The shadow is drawn one pixel to the right and one pixel lower, then the
                // coloured row goes over both.
                shadow.setOrigin(x + 1, MainMIDlet.fontHeight + 2);
                shadow.paint(g);
                shadow.setOrigin(x, MainMIDlet.fontHeight + 3);
                shadow.paint(g);
                row.setOrigin(x, MainMIDlet.fontHeight + 2);
                row.paint(g);
            }
            // The offset wraps to 0 after one full cycle: a 240 px line at speed 1 repeats every
            // 280 frames.
            chatScroll[0] = chatScroll[0] + speed >= textWidth + 40 ? 0 : chatScroll[0] + speed;
        }
    }

    // ==== drawing helpers ====

    /** Nested borders, one per colour row {rgb, line width}, then the fill inside (-1: none). */
    private static void fillBox(GraphicsBase g, int x, int y, int w, int h, int[][] colors, int fill) {
        // Each ring shrinks the box by one pixel per side. frameColors on a 100 by 50 box at (0,
        // 0) draws drawRect(0, 0, 99, 49), then drawRect(1, 1, 97, 47), then fills 96 by 46 at (2,
        // 2).
        for (int i = 0; colors != null && i < colors.length; i++) {
            g.setLayer(colors[i][0]);
            for (int k = 0; k < colors[i][1]; k++) {
                g.drawRect(x, y, w - 1, h - 1);
                x++;
                y++;
                w -= 2;
                h -= 2;
            }
        }
        // A fill of -1 leaves the inside untouched, which is how the frame-only helpers draw
        // outlines.
        if (fill != -1) {
            g.setLayer(fill);
            g.fillRect(x, y, w, h);
        }
    }

    /** The image repeated along the edges whose mask digit is 1 (top, bottom, left, right). */
    private static void edgeBox(GraphicsBase g, int x, int y, int w, int h, String mask, Image image) {
        // Mask digits are read in the order top, bottom, left, right; a shorter mask covers fewer
        // edges. For example, "1100" draws only the top and bottom rows.
        if (image == null || mask == null) {
            return;
        }
        int iw = image.getWidth();
        int ih = image.getHeight();
        // Clipping to the box cuts off the last tile of each edge where the image doesn't divide
        // the length.
        g.clipRect(x, y, w, h);
        for (int i = 0; i < 4 && i < mask.length(); i++) {
            if (mask.charAt(i) == '1') {
                if (i < 2) {
                    for (int px = x; px < x + w; px += iw) {
                        g.drawImage(image, px, i == 0 ? y : y + h - ih, 20);
                    }
                } else {
                    for (int py = y; py < y + h; py += ih) {
                        g.drawImage(image, i == 2 ? x : x + w - iw, py, 20);
                    }
                }
            }
        }
        g.clearRegion(0, 0, 240, 320);
    }

    /** The image tiled over the box: mask digit 0 across, digit 1 down ("11" both ways). */
    private static void imageBox(GraphicsBase g, int x, int y, int w, int h, Image image, String mask) {
        if (image == null) {
            return;
        }
        // A null or short mask tiles both ways; "10" draws one row across, "01" one column down
        // and "00" a single image at the corner.
        boolean across = mask == null || mask.length() < 1 || mask.charAt(0) == '1';
        boolean down = mask == null || mask.length() < 2 || mask.charAt(1) == '1';
        g.clipRect(x, y, w, h);
        for (int py = y; py < y + h; py += image.getHeight()) {
            for (int px = x; px < x + w; px += image.getWidth()) {
                g.drawImage(image, px, py, 20);
                if (!across) {
                    break;
                }
            }
            if (!down) {
                break;
            }
        }
        g.clearRegion(0, 0, 240, 320);
    }

    public static void fillPanel(GraphicsBase g, int x, int y, int w, int h, int[][] colors, int fill) {
        // The overloads below only choose a painter by their arguments: int[][] colours go to
        // fillBox, (String mask, Image) goes to edgeBox and (Image, String mask) goes to imageBox,
        // so swapping the last two arguments changes what is drawn.
        fillBox(g, x, y, w, h, colors, fill);
    }

    public static void drawPanel(GraphicsBase g, int x, int y, int w, int h, int[][] colors, int fill) {
        fillBox(g, x, y, w, h, colors, fill);
    }

    public static void drawPanel(GraphicsBase g, int x, int y, int w, int h, String mask, Image image) {
        edgeBox(g, x, y, w, h, mask, image);
    }

    public static void drawPanel(GraphicsBase g, int x, int y, int w, int h, Image image, String mask) {
        imageBox(g, x, y, w, h, image, mask);
    }

    public static void drawFrame(GraphicsBase g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h, frameColors, -1);
    }

    public static void drawFrame(GraphicsBase g, int x, int y, int w, int h, int fill) {
        fillBox(g, x, y, w, h, frameColors, fill);
    }

    public static void drawFrame(GraphicsBase g, int x, int y, int w, int h, int[][] colors, int fill) {
        fillBox(g, x, y, w, h, colors, fill);
    }

    public static void drawFrame(GraphicsBase g, int x, int y, int w, int h, Image image, String mask) {
        imageBox(g, x, y, w, h, image, mask);
    }

    public static void drawFrameColors(GraphicsBase g, int x, int y, int w, int h, int[][] colors, int fill) {
        fillBox(g, x, y, w, h, colors, fill);
    }

    public static void drawBox(GraphicsBase g, int x, int y, int w, int h, int fill) {
        // borderPatch is a single one-pixel dark ring.
        fillBox(g, x, y, w, h, borderPatch, fill);
    }

    public static void drawBox(GraphicsBase g, int x, int y, int w, int h, int[][] colors, int fill) {
        fillBox(g, x, y, w, h, colors, fill);
    }

    public static void drawBox(GraphicsBase g, int x, int y, int w, int h, Image image, String mask) {
        imageBox(g, x, y, w, h, image, mask);
    }

    public static void drawText(GraphicsBase g, int y, String text) {
        drawHeading(g, y, text);
    }

    public static void drawBorder(GraphicsBase g, int x, int y, int w, int h, String mask, Image image) {
        edgeBox(g, x, y, w, h, mask, image);
    }

    public static void drawPatternPanel(GraphicsBase g, int x, int y, int w, int h, String mask, Image image) {
        edgeBox(g, x, y, w, h, mask, image);
    }

    public static void drawEdges(GraphicsBase g, int x, int y, int w, int h, String mask, Image image) {
        edgeBox(g, x, y, w, h, mask, image);
    }

    public static void drawTiledBorder(GraphicsBase g, int x, int y, int w, int h, String mask, Image image) {
        edgeBox(g, x, y, w, h, mask, image);
    }

    public static void drawFrameWithImage(GraphicsBase g, int x, int y, int w, int h, String mask, Image image) {
        edgeBox(g, x, y, w, h, mask, image);
    }

    /** A sunken box: dark outline, light inner line. */
    public static void drawInset(GraphicsBase g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h, new int[][] {{0x000000, 1}, {0x806040, 1}}, -1);
    }

    public static void drawCardFrame(GraphicsBase g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h, frameColors, -1);
    }

    public static void drawPortraitFrame(GraphicsBase g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h, PORTRAIT_FILL, -1);
    }

    public static void drawEdge(GraphicsBase g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h, borderPatch, -1);
    }

    /** A title strip with its text centred; a null title draws the strip only. */
    public static void drawTitleBox(GraphicsBase g, int x, int y, int w, int h, String title) {
        fillBox(g, x, y, w, h, HEADER_FILL, 0x2D0705);
        if (title != null) {
            // The title is centred at x + w / 2, two pixels below the strip's top.
            MainMIDlet.drawOutlinedText(g, title, x + (w >> 1), y + 2, 17, 0, 0xFFF3D6);
        }
    }

    /** The whole screen dark. */
    public static void clearScreen(GraphicsBase g) {
        g.setLayer(0x100808);
        g.fillRect(0, 0, 240, 320);
    }

    public static void drawBackdrop(GraphicsBase g) {
        clearScreen(g);
        // drawBackdrop and drawBackground draw the same frame around the whole screen;
        // drawScreenFrame uses the three rings of defaultLayer instead.
        fillBox(g, 0, 0, 240, 320, frameColors, -1);
    }

    public static void drawBackground(GraphicsBase g) {
        clearScreen(g);
        fillBox(g, 0, 0, 240, 320, frameColors, -1);
    }

    public static void drawScreenFrame(GraphicsBase g) {
        clearScreen(g);
        fillBox(g, 0, 0, 240, 320, defaultLayer, -1);
    }

    /** A heading box centred at y with the text in it. */
    public static void drawHeading(GraphicsBase g, int y, String text) {
        // The box is the text width plus 16 and is centred on x 120. For example, text 64 px wide
        // gives a box 80 px wide at x 80.
        int w = MainMIDlet.font.measureString(text) + 16;
        fillBox(g, 120 - (w >> 1), y, w, MainMIDlet.fontHeight + 6, HEADER_FILL, 0x2D0705);
        MainMIDlet.drawOutlinedText(g, text, 120, y + 3, 17, 0, 0xF7FF00);
    }

    public static void drawTitle(GraphicsBase g, int y, String text) {
        drawHeading(g, y, text);
    }

    public static void drawCaption(GraphicsBase g, int y, String text) {
        drawHeading(g, y, text);
    }

    /** A panel's title bar across the top. */
    public static void drawTitle(GraphicsBase g, String text) {
        drawTitleBox(g, 0, 0, 240, MainMIDlet.fontHeight + 6, text);
    }

    /** An icon with a number after it; selected 1 draws the number highlighted. */
    public static void drawBadge(GraphicsBase g, int x, int y, Image icon, int value, int selected) {
        int textX = x;
        if (icon != null) {
            g.drawImage(icon, x, y, 20);
            // The number starts two pixels after the icon, or at x itself when there is no icon.
            textX += icon.getWidth() + 2;
        }
        MainMIDlet.drawOutlinedText(g, String.valueOf(value), textX, y, 20, 0, selected == 1 ? 0xFF4040 : 0xFFF3D6);
    }

    /** Scrolls a text that is longer than its view slowly on, and back to the top at the end. */
    public static void drawScrollBar(RichText text) {
        // The text waits 40 counts, then moves one line on every third count; at the bottom it
        // jumps back to the top and the wait starts again. The counter is shared with beginFrame
        // and with every other text using this, so several texts in one frame speed each other up.
        scrollState++;
        if (scrollState > 40 && scrollState % 3 == 0) {
            if (text.isAtBottom()) {
                text.setScrollPosition(0);
                scrollState = 0;
            } else {
                text.scroll(1);
            }
        }
    }

    /** "page/pages" centred at y. */
    public static void drawScrollHint(GraphicsBase g, int y, int page, int pages) {
        MainMIDlet.drawOutlinedText(g, page + "/" + pages, 120, y, 17, 0, 0xFFF3D6);
    }

    public static void drawScrollBar(GraphicsBase g, int y, int page, int pages) {
        drawScrollHint(g, y, page, pages);
    }

    /** The image tiled over the box (only across when down is false). */
    public static void tileImage(GraphicsBase g, Image image, int x, int y, int w, int h, boolean down) {
        // false gives the mask "10": a single row across the box.
        imageBox(g, x, y, w, h, image, down ? "11" : "10");
    }

    // The battle phases call these under their own names.
    public final void pushScreen(int[] codes) {
        // The methods from here down forward unchanged to the methods they call; any behaviour to
        // change lives there.
        this.setScreen(codes);
    }

    public final void drawOverlay(GraphicsBase g) {
        this.paintOverlay(g);
    }

    public final boolean dispatchKey(int key) {
        return this.handleKey(key);
    }

    public final void addChatMessage(int src, int channel, String from, String text) {
        this.postMessage(src, channel, from, text);
    }
    // The world map and the map pages set the soft keys under these names.
    public final void navigate(int[] codes) {
        this.setScreen(codes);
    }

    public final void setScreenPath(int[] codes) {
        this.setScreen(codes);
    }
    // The player's panels, the menus and the list popup set the soft keys and press keys under these names.
    public final void sendStateUpdate(int[] codes) {
        this.setScreen(codes);
    }

    public final void setSoftKeys(int[] codes) {
        this.setScreen(codes);
    }

    public final void setNavigation(int[] codes) {
        this.setScreen(codes);
    }

    public final void playEffect(int[] codes) {
        this.setScreen(codes);
    }

    public final void notifyAction(int code) {
        // notifyAction and notifyOption queue a press or release, so the key reaches the screen on
        // the next processInput, not during this call.
        this.pressKey(code);
    }

    public final void notifyOption(int code) {
        this.releaseKey(code);
    }

    public final Scene2 getCurrentScene() {
        return this.getCurrentPage();
    }
    // The NPC service and trade screens set the soft keys, place and close the number box, scroll
    // the item texts and post to the chat log under these names.
    public final void showScreens(int[] codes) {
        this.setScreen(codes);
    }

    public final void setScreenOrder(int[] codes) {
        this.setScreen(codes);
    }

    public final void loadImages(int[] codes) {
        this.setScreen(codes);
    }

    public final void setPlayerPosition(int x, int y, int w) {
        this.setPanelPosition(x, y, w);
    }

    public final void dismissInput() {
        this.clearPanel();
    }

    /** Back to a screen's menu or away from it: the number box is closed. */
    public final void resetLoginState() {
        // This resetLoginState() closes the number box; the static resetLoginState(MainCanvas)
        // clears the waiting view, which is a different effect.
        this.clearPanel();
    }

    public final void resetView() {
        this.clearPanel();
    }

    public final void closeMenu() {
        this.clearPanel();
    }

    public final void setModal(boolean modal) {
        this.setInputActive(modal);
    }

    public final void showNotice(int src, int channel, String from, String text) {
        this.postMessage(src, channel, from, text);
    }

    public final void sendKey(int code) {
        this.pressKey(code);
    }

    public static void updateScroll(RichText text) {
        // updateScroll, drawCardFrame(RichText) and release all advance the shared scroll counter
        // through drawScrollBar.
        drawScrollBar(text);
    }

    public static void drawCardFrame(RichText text) {
        drawScrollBar(text);
    }

    public static void release(RichText text) {
        drawScrollBar(text);
    }
}
