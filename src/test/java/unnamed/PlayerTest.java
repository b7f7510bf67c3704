/*
 * Drives the player's menus with simulated key presses and checks both the client's view of the
 * player and the server's Role. Each test enters through enter, which waits for the map page's
 * walking view. It then navigates with openMenu and the soft keys, polling top() or player values
 * through waitUntil, because results arrive asynchronously from the server. Most assertions
 * compare the client's EquipScreen figures with the Role the server holds, so a change must appear
 * on both sides.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import game.MainMIDlet;

import harness.GameHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Items;
import stubserver.PlayerService;
import stubserver.Role;

/** The player's menus against the stand-in (stubserver.PlayerService). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    /**
     * Each test gets a fresh harness with its own running game and server.
     */
    @Rule
    public GameHarness app = new GameHarness();

    private static EquipScreen player() {
        // Read from the static engine on every call, so a replaced engine is always the one seen.
        return MainMIDlet.gameEngine.player;
    }

    private static String top() {
        // Null when no screen is stacked, as on the map; backToMap relies on that.
        Screen top = Screen.peek();
        return top == null ? null : top.screenName;
    }

    /** Enters the game with a new role (the stand-in's start, PlayerService.outfit) and waits for the map's walking view. */
    private Role enter() {
        Role role = app.enterGame("test", "123456");
        // Both pages and pages[0] are null-checked, since they exist only once the game has been
        // entered. The page must reach child index 4 and have its data loaded, within 15 seconds.
        app.waitUntil(() -> MainMIDlet.gameEngine.pages != null && MainMIDlet.gameEngine.pages[0] != null
                && ((RoomScene) MainMIDlet.gameEngine.pages[0]).childIndex == 4
                && RoomScene.isDataLoaded((RoomScene) MainMIDlet.gameEngine.pages[0]), 15000);
        return role;
    }

    /** Opens the main menu with the left soft key and the entry at index with FIRE. */
    private void openMenu(int index) {
        app.key("SOFT1");
        // Waiting for "Menu" to be on top first keeps the DOWN presses from reaching the map
        // instead.
        app.waitUntil(() -> "Menu".equals(top()), 5000);
        // The index counts DOWN presses from the first entry; for example, openMenu(3) presses
        // DOWN three times.
        for (int i = 0; i < index; i++) {
            app.key("DOWN");
        }
        app.key("FIRE");
    }

    /** Closes the open menus with the right soft key, one at a time. */
    private void backToMap() {
        // At most four presses, then the assertion fails if any screen is still open, so deeper
        // nesting than four needs more presses.
        for (int i = 0; i < 4 && top() != null; i++) {
            app.key("SOFT2");
        }
        assertEquals(null, top());
    }

    @Test
    public void theCharacterSheetSpendsAttributePoints() {
        Role role = enter();
        openMenu(0);
        app.waitUntil(() -> "rState".equals(top()), 5000);
        assertEquals(0, player().tab);
        app.key("SOFT1");
        app.waitUntil(() -> player().tab == 1, 5000);
        // Taken from the server's Role before any change, as the baseline for the checks below.
        int strength = role.stats[Role.STRENGTH];
        int attack = role.stats[Role.MAX_ATTACK];
        app.key("FIRE");
        app.key("FIRE");
        // Two FIRE presses queue two points; SOFT1 then asks for confirmation in a TaskWidget, and
        // the second SOFT1 confirms it.
        app.key("SOFT1");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 5000);
        app.key("SOFT1");
        app.waitUntil(() -> player().getPlayer().getStat(Role.STRENGTH) == strength + 2, 5000);
        // The server's Role has the new strength too, not just the client.
        assertEquals(strength + 2, role.stats[Role.STRENGTH]);
        assertEquals(PlayerService.START_POINTS - 2, player().getPlayer().getStat(Role.POINTS));
        // Two strength points raise max attack by four, that is by two per point in this setup.
        assertEquals(attack + 4, player().getPlayer().getStat(Role.MAX_ATTACK));
    }

    /** The client's bag entry of a prop, by name (null: none). */
    private static ItemSlot2 prop(String name) {
        // Null when the bag holds no entry of that name.
        return GameHarness.slot(player().getPlayer().inventory, name, 1);
    }

    @Test
    public void theBagListsTheItemsUsesOneAndDropsOne() {
        Role role = enter();
        // Lowered on the server after entering. Using a potion is computed from it, so 10 becomes
        // the 40 asserted below, 30 per potion.
        role.stats[Role.HP] = 10;
        openMenu(1);
        app.waitUntil(() -> "rProp".equals(top()), 5000);
        assertEquals(5, prop("红药").count);
        assertEquals("红药", player().currentItem().getItem().name);
        app.key("FIRE");
        // The first FIRE acts on the selected potion and the second picks the first action; the
        // count goes from 5 to 4.
        app.key("FIRE");
        app.waitUntil(() -> prop("红药").count == 4, 5000);
        assertEquals(40, player().getPlayer().getStat(Role.HP));
        app.key("FIRE");
        app.key("DOWN");
        // FIRE, DOWN, FIRE picks the second action, and the count falls from 4 to 3.
        app.key("FIRE");
        app.waitUntil(() -> prop("红药").count == 3, 5000);
        // The server's bag agrees with the client's count of 3.
        assertEquals(3, PlayerService.find(role, 1, PlayerService.RED_POTION.id).count);
    }

    @Test
    public void theEquipmentTabEquipsAndTakesOffAndTheBagSetsAGemAndOpensAContainer() {
        Role role = enter();
        openMenu(0);
        app.waitUntil(() -> "rState".equals(top()), 5000);
        app.key("SOFT1");
        app.key("SOFT1");
        // Two SOFT1 presses step the tab from 0 to 2.
        app.waitUntil(() -> player().tab == 2, 5000);
        app.key("RIGHT");
        app.key("DOWN");
        // Baseline max HP before anything is worn.
        int hp = player().getPlayer().getStat(Role.MAX_HP);
        app.key("FIRE");
        app.key("FIRE");
        app.waitUntil(() -> "rProp".equals(top()), 5000);
        app.key("FIRE");
        // Equipping closes the bag and returns to the character sheet with slot 2 filled.
        app.waitUntil(() -> player().getPlayer().equipAt(2) != null, 5000);
        assertEquals("rState", top());
        // The worn piece adds 20 max HP and leaves the bag; taking it off restores the baseline.
        assertEquals(hp + 20, player().getPlayer().getStat(Role.MAX_HP));
        assertEquals(null, player().getPlayer().inventory.findByName("布衣", 0, 0));
        app.key("FIRE");
        app.key("FIRE");
        app.waitUntil(() -> player().getPlayer().equipAt(2) == null, 5000);
        assertEquals(hp, player().getPlayer().getStat(Role.MAX_HP));
        backToMap();
        openMenu(1);
        app.waitUntil(() -> "rProp".equals(top()), 5000);
        app.key("RIGHT");
        app.waitUntil(() -> "布衣".equals(player().currentItem().getItem().name), 5000);
        app.key("FIRE");
        app.key("DOWN");
        app.key("FIRE");
        app.key("DOWN");
        app.key("RIGHT");
        // The ruby is chosen after the cloth's actions; the confirmation dialog's SOFT1 applies
        // it.
        app.waitUntil(() -> "红宝石".equals(player().currentItem().getItem().name), 5000);
        app.key("FIRE");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 5000);
        app.key("SOFT1");
        app.waitUntil(() -> prop("红宝石") == null, 5000);
        // The first bag equipment is assumed to be the cloth just taken off.
        Equipment set = (Equipment) ((ItemSlot2) player().getPlayer().inventory.equipments.elementAt(0)).getItem();
        assertEquals(PlayerService.RUBY.id, set.gems[0]);
        // Stat index 10 of the set cloth is its base value plus 5 from the ruby.
        assertEquals(PlayerService.CLOTH.stats[10] + 5, set.getStat(10));
        backToMap();
        openMenu(1);
        app.waitUntil(() -> "rProp".equals(top()), 5000);
        app.key("DOWN");
        app.key("DOWN");
        app.waitUntil(() -> "新手礼包".equals(player().currentItem().getItem().name), 5000);
        int money = player().getPlayer().inventory.money;
        app.key("FIRE");
        app.key("FIRE");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 5000);
        app.key("SOFT1");
        app.waitUntil(() -> prop("新手礼包") == null, 5000);
        // Opening the container adds its money. The potions rise from 5 to 7, so it holds two of
        // them.
        assertEquals(money + PlayerService.GIFT.contents.money, player().getPlayer().inventory.money);
        assertEquals(7, prop("红药").count);
        // The client's money must equal the money in the server's Role bag.
        assertEquals(role.bag.money, player().getPlayer().inventory.money);
    }

    @Test
    public void theSkillsPanelListsTheSkillAndUsesItOutsideBattle() {
        Role role = enter();
        // Set after entering, so the heal is measured from 10 up to the 50 waited for below.
        role.stats[Role.HP] = 10;
        openMenu(2);
        app.waitUntil(() -> "rSkill".equals(top()), 5000);
        assertEquals("回春术", player().getSelectedSkill().name);
        int mp = player().getPlayer().getStat(Role.MP);
        app.key("FIRE");
        app.waitUntil(() -> player().getPlayer().getStat(Role.HP) == 50, 5000);
        // The skill costs 10 MP, both on the client and in the server's Role.
        assertEquals(mp - 10, player().getPlayer().getStat(Role.MP));
        assertEquals(mp - 10, role.stats[Role.MP]);
    }

    @Test
    public void tasksAreListedAcceptedFromAnNpcShownCompletedWithTheirRewardAndAbandoned() throws Exception {
        Role role = enter();
        openMenu(3);
        app.waitUntil(() -> "rTask".equals(top()), 5000);
        assertEquals("收集草药", player().getSelectedTask().title);
        app.key("FIRE");
        app.key("FIRE");
        // Two FIRE presses open the task's detail screen; the wait also requires its reward list
        // to be filled.
        app.waitUntil(() -> "taskShow".equals(top()) && DepotMenu.getInstance().rewards.size() == 1, 5000);
        assertEquals("红药", ((TaskReward) DepotMenu.getInstance().rewards.elementAt(0)).label);
        backToMap();
        // The server pushes an NPC's task offer; FIRE then takes the menu's first option.
        PlayerService.offerTask(app.session(), "村长", "初入江湖", 1);
        RoomScene page = (RoomScene) MainMIDlet.gameEngine.pages[0];
        app.waitUntil(() -> page.menuView != null, 10000);
        app.key("FIRE");
        app.waitUntil(() -> player().getPlayer().findTask("初入江湖") != null, 5000);
        // The server now holds two tasks, the starting one and the accepted one.
        assertEquals(2, role.tasks.size());
        int money = player().getPlayer().inventory.money;
        // A second push for the starting task, with 3 as its last argument, completes it and
        // removes it from the client.
        PlayerService.offerTask(app.session(), "村长", "收集草药", 3);
        app.waitUntil(() -> player().getPlayer().findTask("收集草药") == null, 10000);
        // The experience comes last, after the money and the items.
        app.waitUntil(() -> player().getPlayer().getStat(Role.EXP) == 30, 10000);
        assertEquals(money + 50, player().getPlayer().inventory.money);
        // The reward added two potions to the five, while the task's herbs were taken from the
        // bag.
        assertEquals(7, prop("红药").count);
        assertEquals(null, prop("草药"));
        openMenu(3);
        app.waitUntil(() -> "rTask".equals(top()), 5000);
        assertEquals("初入江湖", player().getSelectedTask().title);
        app.key("FIRE");
        app.key("DOWN");
        // FIRE, DOWN, FIRE on the remaining task abandons it, leaving none on either side.
        app.key("FIRE");
        app.waitUntil(() -> player().getPlayer().taskCount() == 0, 5000);
        assertEquals(0, role.tasks.size());
    }

    @Test
    public void anOfferedTasksFlightTakesTheHeroToTheNpcItLeadsTo() throws Exception {
        Role role = enter();
        PlayerService.offerTask(app.session(), "村长", "初入江湖", 1);
        app.waitUntil(() -> ((RoomScene) MainMIDlet.gameEngine.pages[0]).menuView != null, 10000);
        // DOWN then FIRE picks the offer menu's second option instead of accepting.
        app.key("DOWN");
        app.key("FIRE");
        // 任务飞行 (2/47 with the task's title): 初入江湖 leads to 老者 on 草原 (12,4); the hero lands below him.
        app.waitUntil(() -> "1_101".equals(MainMIDlet.gameEngine.pages[0].text)
                && ((RoomScene) MainMIDlet.gameEngine.pages[0]).childIndex == 4, 15000);
        // The server's Role moved to the same map the client shows.
        assertEquals("1_101", role.map);
        assertEquals(13, player().actor.cellX);
        assertEquals(5, player().actor.cellY);
    }

    @Test
    public void theHorseMenuListsTheMountSettingsAreStoredAndQuitLeaves() {
        enter();
        openMenu(5);
        app.waitUntil(() -> "rHorse".equals(top()), 5000);
        assertEquals("小白马", DepotMenu.getInstance().getCurrentPet().name);
        backToMap();
        // The current first setting flag; it is flipped below, 0 to 1 or 1 to 0, through 1 -
        // shown.
        int shown = MainCanvas.flags[0][0];
        app.key("SOFT1");
        for (int i = 0; i < 4; i++) {
            app.key("UP");
        }
        // Four UP presses from the menu's first entry reach the settings entry.
        app.key("FIRE");
        // The settings open as a native Android form, so the game canvas is hidden.
        app.waitUntil(() -> !app.canvasShown(), 5000);
        List<View> spinners = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), Spinner.class, spinners);
        ((Spinner) spinners.get(0)).setSelection(1 - shown);
        // Tapping this point confirms the form; the canvas returns and "stSetting" closes.
        app.tap(60, 305);
        app.waitUntil(() -> app.canvasShown() && !Screen.isOpen("stSetting"), 5000);
        assertEquals(1 - shown, MainCanvas.flags[0][0]);
        // The new value is also stored, as a string, under the setting's key.
        assertEquals(String.valueOf(1 - shown), ResManager.store.get(ResManager.settingKeys[0][0]));
        backToMap();
        app.key("SOFT1");
        // One UP reaches the quit entry; DOWN then FIRE confirms leaving.
        app.key("UP");
        app.key("FIRE");
        app.waitUntil(() -> "sysQuit".equals(top()), 5000);
        app.key("DOWN");
        app.key("FIRE");
        app.waitUntil(() -> app.exitStatus != null, 5000);
        // Quitting records an exit status and clears the MIDlet instance.
        assertEquals(null, MainMIDlet.instance);
    }

    /**
     * Depth-first search that adds the view itself when it matches, then each child.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    @Test
    public void attributePointsStopAtThoseLeftAndComeBackWithMinus() {
        Role role = enter();
        openMenu(0);
        app.waitUntil(() -> "rState".equals(top()), 5000);
        app.key("SOFT1");
        // START_POINTS + 1 presses, one more than the points available. The extra press adds
        // nothing, so row 0 holds all START_POINTS.
        for (int i = 0; i <= PlayerService.START_POINTS; i++) {
            app.key("FIRE");
        }
        app.key("DOWN");
        // FIRE on the next row adds nothing either, since no points are left.
        app.key("FIRE");
        app.key("UP");
        app.key("LEFT");
        // Back on row 0, LEFT switches to removal and FIRE takes one point back, leaving
        // START_POINTS - 1 in total.
        app.key("FIRE");
        app.waitUntil(() -> player().points[0] == PlayerService.START_POINTS - 1, 5000);
        assertEquals(PlayerService.START_POINTS - 1, player().totalPoints());
        app.key("SOFT1");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 5000);
        // SOFT2 declines the confirmation. The pending points are dropped and the server's POINTS
        // stay at START_POINTS.
        app.key("SOFT2");
        app.waitUntil(() -> player().totalPoints() == 0, 5000);
        assertEquals(PlayerService.START_POINTS, role.stats[Role.POINTS]);
    }

    @Test
    public void equippingOverAWornPieceTakesItOffFirst() throws Exception {
        Role role = enter();
        Items.Equip blade = PlayerService.SWORD.copy(2003);
        // The server pushes a second sword; the wait finds two equipments in the bag.
        PlayerService.give(app.session(), role, blade, 1);
        app.waitUntil(() -> player().getPlayer().inventory.equipments.size() == 2, 10000);
        openMenu(1);
        app.waitUntil(() -> "rProp".equals(top()), 5000);
        app.key("RIGHT");
        app.key("DOWN");
        app.waitUntil(() -> player().currentItem().getItem().id == blade.id, 5000);
        app.key("FIRE");
        app.key("FIRE");
        // Slot 7 now holds the new blade rather than the sword.
        app.waitUntil(() -> player().getPlayer().equipAt(7) != null && player().getPlayer().equipAt(7).id == blade.id, 5000);
        // The previously worn sword went to the end of the bag's list, so it was taken off first.
        assertEquals(PlayerService.SWORD.id, ((ItemSlot2) player().getPlayer().inventory.equipments.lastElement()).getItem().id);
        // The server's Role also wears the new blade in slot 7.
        assertEquals(blade.id, ((Items.Equip) ((Items.Worn) role.equipment[7]).item).id);
    }
}
