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
import android.widget.EditText;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DeviceManager;
import com.ea.android.eadroid.core.MenuManager;
import com.ea.android.eadroid.core.VirtualDeviceManager;
import com.ea.android.eadroid.plugin.vd.DefaultVirtualDevice;
import com.ea.product.tyol240.EaActivity;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import stubserver.StubServer;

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
        activity = Robolectric.buildActivity(EaActivity.class).setup().windowFocusChanged(true).get();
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
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            VirtualDeviceManager.recycle();
            System.setSecurityManager(previousSecurity);
        }
    }

    /** The game keeps its engine in statics: ends its loop, so that the next start builds a new one. */
    private static void stopGame() throws Exception {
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
            running.set(engine, false);
            Thread.sleep(100);
            midlet.getField("gameEngine").set(null, null);
        }
    }

    /** Runs what the game thread posted to the UI thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game thread run for ms while the main looper is idled in steps. */
    public void waitFor(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    /** Idles in steps until the condition holds; fails after timeoutMs. */
    public void waitUntil(BooleanSupplier condition, long timeoutMs) {
        for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
        }
    }

    private static void step() {
        try {
            Thread.sleep(STEP);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
    }

    /** Presses and lets go of a KEYS key or a digit; waits out the host's delayed release. */
    public void key(String name) {
        Integer code = name.matches("[0-9]") ? KeyEvent.KEYCODE_0 + name.charAt(0) - '0' : KEYS.get(name);
        if (code == null) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        long down = SystemClock.uptimeMillis();
        input(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        input(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        waitFor(200);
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

    /** A copy of the device's 240x320 screen buffer, where the game canvas draws. */
    public Bitmap screen() {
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
}
