/*
 * Drives the game from launch to joining a line: the loading view, the account form, refused and
 * accepted logins, the zone and line lists, and a restart that reuses the saved account and zone.
 * The harness rule launches the game before each test. The tests read state from MainCanvas
 * statics and game fields, and from the session and accounts the harness's server records.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.GameHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start, logging in, the zone and line lists, the remembered account and zone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
    @Rule
    public GameHarness app = new GameHarness();

    /**
     * True only when a game exists, it has a registration form, and the activity's current view is
     * the same object that the form's createView returns. A form that exists but is not on screen
     * counts as not shown.
     */
    private boolean formShown() {
        AccountForm form = app.game() == null ? null : MainCanvas.getRegForm(app.game());
        return form != null && app.activity.getView() == form.createView();
    }

    @Test
    public void launchShowsTheLoadingViewThenTheLoginForm() throws Exception {
        // Stops the launch the rule made, so that the store lock can be taken before the game
        // starts again.
        app.stop();
        // Startup reads the settings store last: while the test holds it, the loading view stays.
        synchronized (ResManager.store) {
            app.start();
            // While the store is held, the canvas is up but startup cannot finish, so the loading
            // frame can be checked without a race.
            assertTrue(app.canvasShown());
            // The loading bar's frame (0x806040, as the 16-bit screen keeps it).
            app.waitUntil(() -> (app.screen().getPixel(100, 175) & 0xF0F0F0) == 0x806040, 5000);
            // screenIndex is still -1 while startup is blocked on the store.
            assertEquals(-1, app.game().screenIndex);
        }
        // Leaving the synchronized block frees the store, so startup can finish and build the
        // form.
        app.waitUntil(this::formShown, 10000);
        // On a first launch no account has been saved, so the field starts empty.
        assertEquals("", app.game().accountField.getText());
    }

    @Test
    public void loginRefusesAnEmptyAccountShowsTheServersErrorThenListsTheZones() {
        app.waitUntil(this::formShown, 20000);
        // A tap with both fields empty raises an alert, leaves the form on screen and opens no
        // server session.
        app.tap(60, 305);
        app.waitUntil(() -> "帐号不能为空".equals(app.alertText()), 5000);
        assertTrue(formShown());
        assertTrue(app.server.sessions().isEmpty());

        // The password typed here is not the account's, so the second alert comes back and
        // userType stays -1.
        app.type(120, 25, "test");
        app.type(120, 75, "111111");
        app.tap(60, 305);
        app.waitUntil(() -> "密码错误".equals(app.alertText()), 5000);
        app.waitUntil(this::formShown, 5000);
        assertEquals(-1, MainCanvas.userType);

        app.login("test", "123456");
        // After a good login, userType holds the account's uid.
        assertEquals(app.server.accounts.get("test").uid, MainCanvas.userType);
        assertEquals("一区", app.zoneList().items[0][0]);
        assertEquals("二区", app.zoneList().items[1][0]);
        assertEquals(2, app.zoneList().items.length);
    }

    @Test
    public void choosingAZoneListsItsLinesAndALineOpensTheGameConnection() {
        app.login("test", "123456");
        // FIRE on the first zone fills tempCache with that zone's line names.
        app.key("FIRE");
        app.waitUntil(() -> app.game().tempCache != null, 5000);
        assertArrayEquals(new String[] {"一线", "二线"}, app.game().tempCache);
        assertEquals("通畅", app.game().tempTable[1][2]);

        app.key("DOWN");
        app.key("FIRE");
        app.waitUntil(() -> app.game().screenIndex == 2 && app.session().line == 2, 5000);
        assertEquals(1, app.session().zone);
        assertSame(app.game().subScreens[2], app.game().subScreens[app.game().screenIndex]);
        assertNull(app.game().gameConnection);
    }

    @Test
    public void aZoneOfOneLineIsJoinedAtOnceAfterMovingInAnotherZonesLines() {
        app.login("test", "123456");
        app.key("FIRE");
        app.waitUntil(() -> app.game().tempCache != null, 5000);
        app.key("DOWN");
        app.key("SOFT2");
        app.waitUntil(() -> app.zoneList() != null, 5000);
        app.key("DOWN");
        app.key("FIRE");
        app.waitUntil(() -> app.game().screenIndex == 2 && app.session() != null && app.session().zone == 2, 5000);
        assertEquals(1, app.session().line);
    }

    @Test
    public void theNextStartLogsTheRememberedAccountInToTheRememberedZone() throws Exception {
        app.login("test", "123456");
        app.chooseZoneAndLine(1, 0);
        // The role list stores the zone and line the game is on; it does so this way.
        MainCanvas.saveKeyValue(ResManager.locationKey, MainCanvas.gameUid);
        MainCanvas.saveKeyValue(ResManager.localListKey, MainCanvas.gameSid);
        // The values saved above must outlive this stop for the next start to use them.
        app.stop();

        app.start();
        app.waitUntil(() -> app.game().screenIndex == 2 && app.session() != null && app.session().zone == 2, 20000);
        assertEquals("test", app.session().account.name);
        assertEquals(1, app.session().line);
        // The account field is null because this start logged in without building the form.
        assertNull(app.game().accountField);
    }
}
