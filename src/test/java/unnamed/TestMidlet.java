/*
 * A bare app for host tests: onStart records the instance in started and shows its Canvas through
 * SceneManager, and the canvas's callbacks append paint, key, release, press, hide and show
 * entries to events in the order they arrive. The statics outlive a test, so reset() clears them
 * and the current view between tests.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * A MIDlet for the host tests: its start shows a canvas that records what reaches it.
 */
public class TestMidlet extends Application2 {
    public static TestMidlet started;
    public static boolean stopped;
    public final Canvas canvas = new Canvas();

    @Override
    protected void onStart() {
        started = this;
        SceneManager.install(this).setCurrent(canvas);
    }

    @Override
    protected void onStop() {
        stopped = true;
    }

    /** Drops what earlier tests left in the display and the MIDlet records. */
    public static void reset() {
        SceneManager.currentView = null;
        started = null;
        stopped = false;
    }

    public static final class Canvas extends Slot {
        /**
         * A copy-on-write list lets a test read events while callbacks keep adding to it.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        protected void paint(GraphicsBase g) {
            g.setLayer(0x00FF00);
            g.fillRect(0, 0, 240, 320);
            events.add("paint");
        }

        @Override
        protected void keyPressed(int keyCode) {
            events.add("key " + keyCode);
        }

        @Override
        protected void keyReleased(int keyCode) {
            events.add("release " + keyCode);
        }

        @Override
        protected void pointerPressed(int x, int y) {
            events.add("press " + x + "," + y);
        }

        @Override
        protected void hideNotify() {
            events.add("hide");
        }

        @Override
        protected void showNotify() {
            events.add("show");
        }
    }
}
