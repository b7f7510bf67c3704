/*
 * Tests the map page once the game is entered: map loading and walls, walking by key and touch,
 * other actors' updates, the portal, the world map, a team invite and guild prompt, hot keys with
 * stored resource blocks, mounts, fireworks, a quiz, and a guard's path. The page is pages[0] cast
 * to RoomScene, and a view index of 4 with its data loaded is taken as ready. The stubserver
 * helpers push events into the session. Every check that depends on them polls with waitUntil up
 * to a timeout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import game.MainMIDlet;

import harness.GameHarness;

import java.util.function.IntPredicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.MapService;
import stubserver.PlayerService;
import stubserver.Role;

/** The map page against the stand-in's world (stubserver.MapService). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    @Rule
    public GameHarness app = new GameHarness();

    /**
     * Returns null until the engine has built its pages, so the wait conditions can call it from
     * the start.
     */
    private static RoomScene page() {
        MainCanvas game = MainMIDlet.gameEngine;
        return game.pages == null ? null : (RoomScene) game.pages[0];
    }

    private static ActorSprite hero() {
        return MainMIDlet.gameEngine.player.actor;
    }

    /** How many pixels of the game screen (every second one each way) have a colour that passes. */
    private int countPixels(IntPredicate colour) {
        Bitmap screen = app.screen();
        int count = 0;
        // Steps of 2 over the 240x320 screen sample 120 columns by 160 rows, which is 19200
        // pixels.
        for (int y = 0; y < 320; y += 2) {
            for (int x = 0; x < 240; x += 2) {
                count += colour.test(screen.getPixel(x, y)) ? 1 : 0;
            }
        }
        return count;
    }

    /** Enters the game and waits for the walking view of the map with its pictures loaded. */
    private Role enterMap() {
        Role role = app.enterGame("test", "123456");
        // The 15 s timeout covers login, role entry and the map's loading screen.
        app.waitUntil(() -> page() != null && page().childIndex == 4 && RoomScene.isDataLoaded(page()), 15000);
        return role;
    }

    @Test
    public void enteringTheWorldLoadsTheMapAndDrawsTheHeroOnIt() {
        Role role = enterMap();
        RoomScene page = page();
        assertTrue(page.children[0] instanceof MapLoadScene);
        assertEquals("1_100", page.text);
        assertEquals(16, page.map.columns);
        assertTrue(page.map.containsTile(hero()));
        assertEquals(role.x, hero().cellX);
        assertEquals(role.y, hero().cellY);
        // Row 5 is blocked at column 8 and row 6 is open; the walking test relies on this wall.
        assertFalse(page.map.tileGraph.isOpen(8, 5));
        assertTrue(page.map.tileGraph.isOpen(8, 6));
        // The test counts samples whose green channel beats red and blue by more than 60. For
        // example 0x20A020 has green 160 against 32 and 32, so it passes. More than 100 such
        // samples must appear within 5 s.
        app.waitUntil(() -> countPixels(c -> ((c >> 8) & 255) > ((c >> 16) & 255) + 60 && ((c >> 8) & 255) > (c & 255) + 60) > 100, 5000);
    }

    @Test
    public void keysWalkTheHeroUntilAWallStopsItAndThePollTellsTheServerWhereItStands() {
        Role role = enterMap();
        // Each of the six UP presses is checked at once, so the hero must never step onto the wall
        // row. It ends on row 6.
        for (int i = 0; i < 6; i++) {
            app.key("UP");
            assertTrue("the wall row is y=5: " + hero().cellY, hero().cellY > 5);
        }
        assertEquals(6, hero().cellY);
        int column = hero().offsetX;
        // Holds a touch for 600 ms at (200, 160), to the right of the screen's middle. The hero's
        // pixel offset must grow.
        app.touch(200, 160, 600);
        assertTrue(hero().offsetX > column);
        // The server's copy of the role is only updated later, so the test waits until it matches
        // the hero's cell.
        app.waitUntil(() -> role.x == hero().cellX && role.y == hero().cellY, 12000);
    }

    @Test
    public void theOtherPlayerAppearsAndMovesAndTheNpcShowsItsTaskMarker() {
        enterMap();
        app.waitUntil(() -> page().choiceById(MapService.BOT_ID) != null, 12000);
        ActorSprite bot = page().choiceById(MapService.BOT_ID).actor;
        // The starting cell is copied into an array so that the lambda below compares against
        // fixed values.
        int[] first = {bot.cellX, bot.cellY};
        app.waitUntil(() -> page().findWidget("村长").effectIndex == 2, 12000);
        app.waitUntil(() -> bot.cellX != first[0] || bot.cellY != first[1], 12000);
    }

    @Test
    public void steppingOnThePortalLoadsTheNextMap() {
        Role role = enterMap();
        // At most 10 DOWN presses, stopping as soon as the page names the next map. The loop does
        // not hang if the portal is missed; the wait after it then fails.
        for (int i = 0; i < 10 && !"1_101".equals(page().text); i++) {
            app.key("DOWN");
        }
        app.waitUntil(() -> "1_101".equals(page().text) && page().childIndex == 4, 15000);
        // the portal's target cell, where the next map placed the hero
        assertEquals(3, MainMIDlet.gameEngine.player.sessionId);
        assertEquals(3, MainMIDlet.gameEngine.player.sessionSeq);
        // The server-side role also records the new map.
        assertEquals("1_101", role.map);
    }

    @Test
    public void tappingTheMinimapOpensTheWorldMapWhoseNodeFliesTheHeroThere() {
        Role role = enterMap();
        // Taps (210, 20), near the top-right corner of the 240-wide screen.
        app.tap(210, 20);
        app.waitUntil(() -> RaceMap.current != null, 10000);
        assertEquals("stMap", Screen.peek().screenName);
        app.key("RIGHT");
        // One RIGHT press moves the selection to node 2.
        assertEquals(2, RaceMap.current.selectedNode);
        app.key("FIRE");
        // The first FIRE opens the node's popup and the second confirms it. The map then changes
        // to "1_101" with the hero on the server role's column.
        app.waitUntil(() -> RaceMap.current.popup != null, 10000);
        app.key("FIRE");
        app.waitUntil(() -> "1_101".equals(page().text) && page().childIndex == 4, 15000);
        assertEquals("1_101", role.map);
        assertEquals(role.x, hero().cellX);
    }

    @Test
    public void thePlayerMenuInvitesTheOtherPlayerAndAGuildPromptIsAnswered() throws Exception {
        Role role = enterMap();
        app.waitUntil(() -> page().choiceById(MapService.BOT_ID) != null, 12000);
        // After this key sequence, the test expects the player's tracker to reach two members with
        // this player as leader.
        app.key("FIRE");
        app.key("DOWN");
        app.key("DOWN");
        app.key("FIRE");
        app.key("FIRE");
        app.waitUntil(() -> MainMIDlet.gameEngine.player.tracker.members.size() == 2, 15000);
        assertTrue(MainMIDlet.gameEngine.player.isLeader());
        // Pushes a prompt into the session. SOFT1 on the TaskWidget answers it, after which the
        // role's guild must become BOT_GUILD.
        MapService.botAsks(app.session(), 21, -5);
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 12000);
        app.key("SOFT1");
        app.waitUntil(() -> MapService.BOT_GUILD.equals(role.guild), 5000);
    }

    @Test
    public void aHotKeyUsesThePropInItsSlotAndTheResourceBlocksAreStored() {
        // A first start: no block is stored yet.
        ResManager.fireworksVersion = -1;
        Role role = enterMap();
        // Entering the map stores the block, so the version becomes BLOCK_VERSIONS[2] and the
        // firework can be looked up.
        assertEquals(MapService.BLOCK_VERSIONS[2], ResManager.fireworksVersion);
        assertNotNull(ResManager.getFireworks(MapService.FIREWORK_ID));
        ItemBag bag = MainMIDlet.gameEngine.player.getPlayer().inventory;
        // The count is read before the key press, so the server's count can be compared with one
        // less.
        int potions = bag.findByName(PlayerService.RED_POTION.name, 1, 0).count;
        // The first two token slots take the prop's name and "1", and key "1" then uses that prop.
        MainCanvas.tokens[0] = PlayerService.RED_POTION.name;
        MainCanvas.tokens[1] = "1";
        app.key("1");
        app.waitUntil(() -> PlayerService.find(role, 1, PlayerService.RED_POTION.id).count == potions - 1, 5000);
    }

    @Test
    public void aMountChangesTheHerosLookAndFireworksAndAQuizShow() throws Exception {
        enterMap();
        assertTrue(MapService.mount(app.session(), 1, "小白马"));
        // frames is compared by identity with animation table 1.
        app.waitUntil(() -> hero().frames == ResManager.getAnimTable(1), 12000);
        // the same poll's 3/0 reply keeps the look: section 0 names the horse ridden
        app.waitFor(300);
        assertSame(ResManager.getAnimTable(1), hero().frames);
        assertEquals(1, hero().speedLevel);
        MapService.fireworks(app.session(), "新年快乐", 3);
        // Counts strongly red samples: red above 220, green and blue below 40. More than 20 must
        // appear within 12 s.
        app.waitUntil(() -> countPixels(c -> ((c >> 16) & 255) > 220 && ((c >> 8) & 255) < 40 && (c & 255) < 40) > 20, 12000);
        MapService.quiz(app.session());
        app.waitUntil(() -> RoomScene.getDialogView(page()) != null, 12000);
        // SOFT1, DOWN, SOFT1 answer the quiz dialog; the session's "quiz" entry must then read
        // "1/2".
        app.key("SOFT1");
        app.key("DOWN");
        app.key("SOFT1");
        app.waitUntil(() -> "1/2".equals(app.session().data.get("quiz")), 5000);
        app.waitUntil(() -> app.alertText() != null && app.alertText().contains("答对1道题"), 5000);
    }

    @Test
    public void theGuardWalksAroundTheWallAlongAFoundPath() {
        enterMap();
        ActorSprite guard = page().findWidget("巡逻兵").actor;
        // A one-element array lets the polling lambda record a flag that persists between polls.
        boolean[] walked = new boolean[1];
        app.waitUntil(() -> {
            // Each poll ORs in whether the guard is on column 4 at row 0 or 4. The wait ends only
            // when it reaches (6, 2), so walked is true only if it passed one of those cells on
            // the way.
            walked[0] |= guard.cellX == 4 && (guard.cellY == 0 || guard.cellY == 4);
            return guard.cellX == 6 && guard.cellY == 2;
        }, 15000);
        assertTrue(walked[0]);
    }
}
