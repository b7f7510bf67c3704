/*
 * Exercises the Android-backed form and alert layer without a game server. Before each test,
 * TestMidlet is reset and the activity is launched; each test then installs a new TestMidlet
 * through SceneManager and idles the main looper so the form or dialog appears. After each test,
 * the game loop started by the launch is stopped and the device manager is recycled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.VirtualDeviceManager;

import harness.GameHarness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FormTest {
    @Before
    public void launch() {
        TestMidlet.reset();
        Robolectric.buildActivity(com.ea.product.tyol240.EaActivity.class).setup();
    }

    /** The launch started the game's loop: it ends with the test. */
    @After
    public void endGame() throws Exception {
        GameHarness.stopGame();
        VirtualDeviceManager.recycle();
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // This depth-first walk adds a matching view before its children, so views come back in
        // layout order, and it still descends into a matching ViewGroup.
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void currentFormShowsItsItemsAndItsCommandButtonReachesTheListener() {
        Form form = new Form("Login", (byte) 0);
        form.append(new TextInputField("Account", "hero", 20, 0));
        form.append("Welcome");
        Command ok = new Command("OK", 4, 1);
        form.addCommand(ok);
        List<Command> received = new ArrayList<>();
        form.setHost(received::add);

        SceneManager.install(new TestMidlet()).setCurrent(form);
        // The form's view is inspected only after the main looper has idled, when the host shows
        // it and it is attached to the window.
        shadowOf(Looper.getMainLooper()).idle();

        View shown = AppManager.getInstance().getHost().getView();
        assertSame(form.createView(), shown);
        assertTrue(shown.isAttachedToWindow());
        List<View> views = new ArrayList<>();
        collect(shown, TextView.class, views);
        // The label, the EditText, the appended string and the command's Button come back as four
        // TextViews in that order, since EditText and Button are both TextViews.
        assertEquals("Account", ((TextView) views.get(0)).getText().toString());
        assertTrue(views.get(1) instanceof EditText);
        assertEquals("hero", ((TextView) views.get(1)).getText().toString());
        assertEquals("Welcome", ((TextView) views.get(2)).getText().toString());
        Button button = (Button) views.get(3);
        assertEquals("OK", button.getText().toString());

        // A click on the button reaches the listener given to setHost and passes it the same
        // Command object that was added.
        button.performClick();
        assertEquals(1, received.size());
        assertSame(ok, received.get(0));
    }

    @Test
    public void alertShowsAsADialogAndClosesAfterAtLeastTwoSeconds() {
        TextView text = new TextView(AppManager.getInstance().getHost().getActivity());
        SceneManager.install(new TestMidlet()).setCurrentDisplay(new InfoPanel("Notice", text, DialogType.INFO, 500));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        // The alert was given 500 ms, yet it still shows at 1.9 s and is gone at 2 s, so the close
        // waits for at least two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
    }
}
