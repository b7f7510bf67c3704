/*
 * Robolectric tests of the host activity and the games it runs: launching configures the device,
 * reads the manifest and either starts its single MIDlet or lists several in a launcher dialog,
 * then the exit menu, pause and resume, and key and touch input are checked against a test canvas
 * that records events. Each test begins by dropping the static AppManager singleton and pointing
 * the new one at a local StubServer, and ends by stopping the game loop, recycling the virtual
 * device and stopping the server. launch must run before any helper that uses activity or
 * controller.
 */
package com.ea.android.eadroid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.ea.android.eadroid.plugin.vd.DefaultVirtualDevice;

import game.MainMIDlet;

import harness.GameHarness;

import java.lang.reflect.Field;
import java.time.Duration;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import unnamed.TestMidlet;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the pixel check after the launcher
 * choice reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EaActivityTest {
    /**
     * The controller drives lifecycle calls such as pause and resume; activity is the same object,
     * held as the core EaActivity type whose members the tests read.
     */
    private ActivityController<com.ea.product.tyol240.EaActivity> controller;
    private EaActivity activity;
    /** The game that a launch starts talks to this stand-in, never to the address in its code. */
    private final StubServer server = new StubServer();

    @Before
    public void freshHost() throws Exception {
        // The singleton lives in a static field, so without this reset a test would get the
        // AppManager, midlets and properties left by the one before it.
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MenuManager.clearExitActions();
        TestMidlet.reset();
        // Port 0 lets the system pick a free port, which getPort then reports.
        server.start(0);
        // Set on the fresh instance and before launch, so the game that launch starts already sees
        // it.
        AppManager.getInstance().setProperty("ServerAddress", "127.0.0.1:" + server.getPort());
    }

    @After
    public void dropListeners() throws Exception {
        // The game loop stops before the device it draws on is recycled and before its server goes
        // away.
        GameHarness.stopGame();
        VirtualDeviceManager.recycle();
        server.stop();
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so the manifest
        // game is already started when it returns.
        controller = Robolectric.buildActivity(com.ea.product.tyol240.EaActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        // Runs only tasks already due; the looper clock does not move, so delayed posts stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper in steps of 20 ms while the condition holds, for at most ms. */
    private static void idleWhile(BooleanSupplier condition, int ms) throws InterruptedException {
        // The condition is checked before each step, so the loop can end early; at most ms / 20
        // steps, e.g. 2000 gives 100 steps, each sleeping 20 ms of real time so background threads
        // progress and advancing the looper clock by 20 ms so delayed posts run.
        for (int i = 0; i < ms / 20 && condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    // Loads the test MIDlet, whose start shows its canvas (the game that the launch started ends first).
    private TestMidlet.Canvas startTestMidlet() throws Exception {
        GameHarness.stopGame();
        // Loading posts work to the main thread; the idle that follows runs it, and only then has
        // TestMidlet.started been set.
        activity.appManager.loadMidlet(TestMidlet.class.getName());
        idle();
        return TestMidlet.started.canvas;
    }

    @Test
    public void launchConfiguresTheDeviceParsesTheManifestAndStartsTheGame() {
        launch();

        // 240x320 is the game screen size, which the touch check at the end also relies on.
        assertEquals(240, DeviceManager.deviceInstance.getScreenWidth());
        assertEquals(320, DeviceManager.deviceInstance.getScreenHeight());
        assertTrue(VirtualDeviceManager.virtualDevice instanceof DefaultVirtualDevice);
        assertEquals("1.6.8", activity.appManager.getSystemProperty("MIDlet-Version"));
        assertEquals("game.MainMIDlet", activity.appManager.mainClassName);
        // The manifest's only MIDlet is loaded and started: the game's canvas is current.
        assertSame(MainMIDlet.instance.getHandler(), activity.appManager.getCurrentMidlet());
        assertSame(MainMIDlet.gameEngine, DeviceManager.deviceInstance.getScreen());
    }

    @Test
    public void withTwoMidletsTheLauncherListsThemAndLoadsTheChoice() {
        // Added before launch, this gives the app two MIDlets, which is what makes it show the
        // launcher instead of starting a game.
        AppManager.getInstance().midlets.put("Test", TestMidlet.class.getName());
        launch();

        AlertDialog launcher = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(launcher);
        assertEquals(activity.getString(com.ea.product.tyol240.R.string.launcher), shadow.getTitle());
        assertEquals("Test", shadow.getItems()[0]);
        assertEquals("Game", shadow.getItems()[1]);
        // Item 0 is "Test" in the order asserted above, so this picks TestMidlet.
        shadow.clickOnItem(0);
        idle();

        assertSame(TestMidlet.started.getHandler(), activity.appManager.getCurrentMidlet());
        assertSame(TestMidlet.started.canvas, DeviceManager.deviceInstance.getScreen());
        assertSame(DeviceManager.deviceInstance.getRenderer().getView(), activity.getView());
        // The canvas painted its frame into the device's screen buffer.
        assertEquals(0xFF00FF00, SurfaceUpdater.frame.getPixel(120, 160));
    }

    private AlertDialog openExitDialog() {
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // The options menu holds one item, the exit entry, and selecting it shows a confirmation
        // dialog.
        assertEquals(1, menu.size());
        assertEquals(activity.getString(com.ea.product.tyol240.R.string.exit), menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void exitMenuAsksFirstNoResumesYesDestroysAndEndsTheProcess() throws Exception {
        launch();
        TestMidlet.Canvas canvas = startTestMidlet();

        // Opening the dialog hides the canvas; the negative button must show it again right after
        // its last hide, and the MIDlet must not have been stopped.
        openExitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.appManager.isPaused());
        assertTrue(canvas.events.contains("hide"));
        assertEquals("show", canvas.events.get(canvas.events.lastIndexOf("hide") + 1));
        assertFalse(TestMidlet.stopped);

        AlertDialog dialog = openExitDialog();
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, including putting back the previous manager;
        // checkExit turns System.exit into an exception that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Reached only if neither the click nor the idle tried to exit.
            fail("finish2 did not end the process");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The MIDlet was stopped and the activity finished before the exit call.
        assertTrue(TestMidlet.stopped);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheCurrentCanvas() throws Exception {
        launch();
        TestMidlet.Canvas canvas = startTestMidlet();
        // Cleared so that the indexes below count only events from this pause and resume.
        canvas.events.clear();

        controller.pause();
        assertTrue(activity.appManager.isPaused());
        assertEquals("hide", canvas.events.get(0));
        controller.resume();
        assertFalse(activity.appManager.isPaused());
        // On resume the canvas is shown and then painted again, in that order.
        assertEquals("show", canvas.events.get(1));
        assertEquals("paint", canvas.events.get(2));
    }

    @Test
    public void keysAndTouchOnTheScreenReachTheCanvasMapped() throws Exception {
        launch();
        TestMidlet.Canvas canvas = startTestMidlet();
        View screen = DeviceManager.deviceInstance.getRenderer().getView();

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        // Key codes as asserted: DPAD_UP gives -1, ENTER gives -6 and the digit 5 gives 53, the
        // character code of '5'.
        assertTrue(canvas.events.contains("key -1"));
        assertTrue(canvas.events.contains("key -6"));
        assertTrue(canvas.events.contains("key 53"));
        // The release follows the up event after 120 ms, from the release thread, which then
        // marks the key up.
        idleWhile(() -> !canvas.events.contains("release 53") || GameHarness.anyKeyDown(), 2000);
        assertTrue(canvas.events.contains("release 53"));
        // Pressed again and held, the key gets no release until it is let go.
        canvas.events.clear();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        // The condition is always true, so this runs all 10 steps, 200 ms in total, longer than
        // the 120 ms release delay, and proves that a held key is not released.
        idleWhile(() -> true, 200);
        assertTrue(canvas.events.contains("key 53"));
        assertFalse(canvas.events.contains("release 53"));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        idleWhile(() -> !canvas.events.contains("release 53") || GameHarness.anyKeyDown(), 2000);
        assertTrue(canvas.events.contains("release 53"));
        // Two keys let go one right after the other are both released.
        canvas.events.clear();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6));
        // Waiting for the release of 54, the later key, and for no key being held covers both
        // releases.
        idleWhile(() -> !canvas.events.contains("release 54") || GameHarness.anyKeyDown(), 2000);
        assertTrue(canvas.events.contains("release 53"));
        assertTrue(canvas.events.contains("release 54"));

        // The 240x320 buffer is stretched over the 320x470 display: touches are scaled back.
        long now = SystemClock.uptimeMillis();
        // With these numbers, 160 × 240 / 320 = 120 and 235 × 320 / 470 = 160, the point the
        // canvas must report.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 235, 0));
        assertTrue(canvas.events.contains("press 120,160"));
    }
}
