package harness;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DeviceManager;
import com.ea.android.eadroid.core.MenuManager;
import com.ea.android.eadroid.core.VirtualDeviceManager;
import com.ea.android.eadroid.plugin.vd.DefaultVirtualDevice;
import com.ea.product.tyol240.EaActivity;

import game.MainMIDlet;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Role;
import stubserver.RoleService;
import stubserver.Session;
import stubserver.StubServer;

import unnamed.GameEngine;
import unnamed.ItemBag;
import unnamed.ItemSlot2;
import unnamed.MainCanvas;
import unnamed.Packet;
import unnamed.ResManager;
import unnamed.RoomScene;
import unnamed.Screen;
import unnamed.ScrollList;
import unnamed.TradeScreen;
import unnamed.TaskQueue;

/**
 * Runs the app under Robolectric against the stand-in game server, as the launcher does: the
 * server on a free loopback port, the game pointed at it through the app property ServerAddress,
 * input through the window's own paths. A rule (@Rule public GameHarness game = new
 * GameHarness();), or call start() and stop().
 */
public class GameHarness extends ExternalResource {
    /** Android keys that the host maps to the codes of res/raw/device.properties. */
    private static final Map<String, Integer> KEYS = Map.of(
            "UP", KeyEvent.KEYCODE_DPAD_UP, "DOWN", KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT", KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT,
            "FIRE", KeyEvent.KEYCODE_DPAD_CENTER, "SOFT1", KeyEvent.KEYCODE_ENTER,
            "SOFT2", KeyEvent.KEYCODE_BACK, "STAR", KeyEvent.KEYCODE_STAR, "POUND", KeyEvent.KEYCODE_POUND);
    private static final int STEP = 10;
    private static final int SLACK = 4;

    public final StubServer server = new StubServer();
    public EaActivity activity;
    /** What the app passed to System.exit, or null while it runs. */
    public volatile Integer exitStatus;
    private SecurityManager previousSecurity;

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public GameHarness start() throws Exception {
        server.start(0);
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MenuManager.clearExitActions();
        AppManager.getInstance().setProperty("ServerAddress", "127.0.0.1:" + server.getPort());
        for (String name : new String[] {"Layout", "AutoLogin"}) {
            if (System.getProperty(name) != null) {
                AppManager.getInstance().setProperty(name, System.getProperty(name));
            }
        }
        Arrays.fill((boolean[]) field(DefaultVirtualDevice.class, "keyDown"), false);
        activity = Robolectric.buildActivity(EaActivity.class).setup().windowFocusChanged(true).get();
        // Screen and GameEngine copied the engine when they were loaded, maybe an earlier start's.
        for (String holder : new String[] {"game", "engine"}) {
            Field engine = (holder.equals("game") ? Screen.class : GameEngine.class).getDeclaredField(holder);
            engine.setAccessible(true);
            engine.set(null, MainMIDlet.gameEngine);
        }
        Screen.stack.clear();
        // The trade screen keeps the engine of the start that made it, and the NPC talked to.
        Field trade = TradeScreen.class.getDeclaredField("instance");
        trade.setAccessible(true);
        trade.set(null, null);
        TradeScreen.context = null;
        // Script queues waiting for keys (a static list).
        TaskQueue.clearAll();
        // A battle asked for and not answered: the map page would not change maps.
        RoomScene.battlePending = false;
        // Held keys and a held touch of an earlier start (the canvas keeps them in statics).
        MainCanvas.stateFlags = 0;
        MainCanvas.targetX = MainCanvas.targetY = -1;
        // The account of an earlier start: a new process has none until it logs in.
        MainCanvas.userType = -1;
        // The app's exit (EaActivity.finish2) would end the JVM: it ends the step that led to it.
        previousSecurity = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        idle();
        return this;
    }

    public void stop() {
        try {
            stopGame();
            // The game's thread ends its frame first: an exit it makes on the way (a busy machine
            // lets it finish late) still meets this start's guard.
            stepWhile(() -> running(MainMIDlet.class));
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            VirtualDeviceManager.recycle();
            System.setSecurityManager(previousSecurity);
        }
    }

    /** The game keeps its engine in statics: ends its loop, so that the next start builds a new one. */
    public static void stopGame() throws Exception {
        Class<?> midlet;
        try {
            midlet = Class.forName("game.MainMIDlet");
        } catch (ClassNotFoundException notBuilt) {
            return;
        }
        Object engine = midlet.getField("gameEngine").get(null);
        if (engine != null) {
            Field running = engine.getClass().getDeclaredField("running");
            running.setAccessible(true);
            // The loop sets running as it begins, and a frame that ends after the engine is taken
            // away meets no engine: it is stopped once begun, and the engine goes once it has ended.
            stepWhile(() -> field(engine, "loopThread") == null);
            running.set(engine, false);
            Thread loop = (Thread) field(engine, "loopThread");
            stepWhile(() -> loop != null && loop.isAlive());
            midlet.getField("gameEngine").set(null, null);
        }
        // A new process reads its settings back from the record store.
        ResManager.store.clear();
    }

    /** Runs what the game thread posted to the UI thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles in steps while the condition holds, at most 5 s times SLACK; then goes on either way. */
    private static void stepWhile(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000 * SLACK; condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            step();
        }
    }

    /** Lets the game thread run for ms while the main looper is idled in steps. */
    public void waitFor(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    /**
     * Idles in steps until the condition holds; fails after timeoutMs times SLACK (a busy machine
     * with two cores runs the game several times slower; a condition that holds returns at once).
     */
    public void waitUntil(BooleanSupplier condition, long timeoutMs) {
        for (long end = System.currentTimeMillis() + timeoutMs * SLACK; !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs * SLACK + " ms");
            }
        }
    }

    /** Whether a thread of the app is still running code of that class. */
    public static boolean running(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(type.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The clock moves on as much as real time did, so that delays take as long as on a device. */
    private static void step() {
        long start = System.nanoTime();
        try {
            Thread.sleep(STEP);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - start));
    }

    /** Presses and lets go of a KEYS key or a digit; waits until the host has let go of it (120 ms later). */
    public void key(String name) {
        Integer code = name.matches("[0-9]") ? KeyEvent.KEYCODE_0 + name.charAt(0) - '0' : KEYS.get(name);
        if (code == null) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        long down = SystemClock.uptimeMillis();
        input(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        input(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        waitUntil(() -> !anyKeyDown(), 5000);
    }

    /** Whether the host holds a key down (its table is static: a new start finds all keys up). */
    public static boolean anyKeyDown() {
        boolean[] down = (boolean[]) field(DefaultVirtualDevice.class, "keyDown");
        for (int i = 0; i < down.length; i++) {
            if (down[i]) {
                return true;
            }
        }
        return false;
    }

    /** Touches the display where (x, y) of the 240x320 game screen is shown, and lets go. */
    public void tap(int x, int y) {
        float dx = DefaultVirtualDevice.offsetX + (float) Math.ceil(x * DefaultVirtualDevice.scaleX);
        float dy = DefaultVirtualDevice.offsetY + (float) Math.ceil(y * DefaultVirtualDevice.scaleY);
        long down = SystemClock.uptimeMillis();
        input(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, dx, dy, 0));
        input(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, dx, dy, 0));
        waitFor(100);
    }

    /** Holds a touch on (x, y) of the game screen for ms milliseconds (the map's hero walks toward it), then lets go. */
    public void touch(int x, int y, long ms) {
        float dx = DefaultVirtualDevice.offsetX + (float) Math.ceil(x * DefaultVirtualDevice.scaleX);
        float dy = DefaultVirtualDevice.offsetY + (float) Math.ceil(y * DefaultVirtualDevice.scaleY);
        long down = SystemClock.uptimeMillis();
        input(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, dx, dy, 0));
        waitFor(ms);
        input(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, dx, dy, 0));
        waitFor(100);
    }

    /** Hands an event to the activity's window, as the device's input arrives. */
    private void input(InputEvent event) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(event);
        idle();
    }

    /** Types s into the text field that has focus, as an input method commits it. */
    public void text(String s) {
        View focus = activity.getWindow().getDecorView().findFocus();
        if (!(focus instanceof EditText)) {
            throw new IllegalStateException("no text field has focus: " + focus);
        }
        focus.onCreateInputConnection(new EditorInfo()).commitText(s, 1);
        idle();
    }

    /** Whether the game's canvas (the device screen) is what the activity shows. */
    public boolean canvasShown() {
        return activity.getView() != null && activity.getView() == DeviceManager.deviceInstance.getRenderer().getView();
    }

    /**
     * A copy of the device's 240x320 screen buffer, where the game canvas draws, taken as soon as a
     * frame has been painted (the game loop counts the frame, then sleeps before painting the next).
     */
    public Bitmap screen() {
        int frame = MainMIDlet.counter;
        for (long end = System.currentTimeMillis() + 1000; MainMIDlet.counter == frame && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        return DeviceManager.deviceInstance.getRenderer().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** What the app shows: the game screen while the canvas is shown, else the Android view drawn. */
    public Bitmap shot() {
        if (canvasShown()) {
            return screen();
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The game's engine (its canvas), once the MIDlet has started. */
    public MainCanvas game() {
        return MainMIDlet.gameEngine;
    }

    /** The text of the last alert shown (the game's messages), or null. */
    public String alertText() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    /** Taps the form field shown at (x, y) of the game screen and types s in place of its text. */
    public void type(int x, int y, String s) {
        tap(x, y);
        View focus = activity.getWindow().getDecorView().findFocus();
        InputConnection input = focus.onCreateInputConnection(new EditorInfo());
        input.setSelection(0, ((EditText) focus).length());
        input.commitText(s, 1);
        idle();
    }

    /**
     * Logs in on the login form as a player does (fields, then 确定) and closes the notice that
     * follows; ends when the zone list shows.
     */
    public void login(String account, String password) {
        waitUntil(() -> game() != null && game().passwordField != null && !canvasShown(), 20000);
        type(120, 25, account);
        type(120, 75, password);
        tap(60, 305);
        waitUntil(() -> game().accountField == null && (field(zones(), "subPanel") != null || zoneList() != null), 10000);
        if (field(zones(), "subPanel") != null) {
            key("SOFT1");
        }
        waitUntil(() -> zoneList() != null && field(zones(), "subPanel") == null, 10000);
    }

    /**
     * Picks the zone at zoneIndex of the zone list, then the line at lineIndex of its line list (a
     * zone with one line is joined at once); ends when the game's link to that line is open: the
     * stand-in has had a request on it with the zone and line in its header.
     */
    public void chooseZoneAndLine(int zoneIndex, int lineIndex) {
        for (int i = 0; i < zoneIndex; i++) {
            key("DOWN");
        }
        key("FIRE");
        waitUntil(() -> game().tempCache != null || game().screenIndex == 2, 10000);
        if (game().screenIndex != 2) {
            for (int i = 0; i < lineIndex; i++) {
                key("DOWN");
            }
            key("FIRE");
        }
        waitUntil(() -> game().screenIndex == 2 && session() != null && session().zone == Integer.parseInt(MainCanvas.gameUid)
                && session().line == Integer.parseInt(MainCanvas.gameSid), 10000);
    }

    /** The stand-in's session that the game's links name (the session id the game sends back), or null. */
    public Session session() {
        synchronized (server) {
            for (Session session : server.sessions()) {
                if (session.id == Packet.lastReceivedId) {
                    return session;
                }
            }
        }
        return null;
    }

    /** The zone list that the login screen shows, or null. */
    public ScrollList zoneList() {
        return (ScrollList) field(zones(), "zoneList");
    }

    private Object zones() {
        return game().subScreens[1];
    }

    /**
     * The bag's slot of the named item in one list (0 equipment, 1 props, 2 skills), or null. It is
     * searched under the list's own lock: the game thread may take a slot out meanwhile.
     */
    public static ItemSlot2 slot(ItemBag bag, String name, int kind) {
        synchronized (bag.listOf(kind)) {
            return bag.findByName(name, kind, 0);
        }
    }

    /** A field of owner, or a static field when owner is a class. */
    public static Object field(Object owner, String name) {
        try {
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in, joins line 1 of zone 1 (the first of each list) and enters the game with the
     * account's first role there, which the stand-in makes (level 1) when the account has none:
     * the left card of the role list is tapped (2/4). Ends on screen 3 with the player built from
     * the reply; returns the stand-in's role.
     */
    public Role enterGame(String account, String password) {
        StubServer.Account owner = server.accounts.get(account);
        Role first = null;
        for (Role role : RoleService.roles(owner)) {
            if (first == null && role.zone == 1) {
                first = role;
            }
        }
        Role entered = first != null ? first : RoleService.addRole(owner, 1, "侠" + owner.uid, 0, 0, 0, 0);
        login(account, password);
        chooseZoneAndLine(0, 0);
        waitUntil(() -> game().menuCursor == 0 && (Boolean) field(game().subScreens[2], "canInteract"), 10000);
        tap(62, 120);
        waitUntil(() -> game().screenIndex == 3 && game().player != null && game().player.id == entered.id, 10000);
        return entered;
    }
}
