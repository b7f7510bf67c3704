/*
 * Drives the game client through its role screen and its account forms under Robolectric. Each
 * test seeds accounts, roles or account data on the harness's server, then presses keys, taps and
 * types through GameHarness, and checks both the client's state and the server's records. Every
 * step that depends on a reply is guarded by waitUntil with a timeout, so each key is sent only
 * once the screen it targets has appeared. The role screen's private fields are read by reflection
 * from canvas().subScreens[2], so renaming infoBuffer, canInteract, roles, selection or pageIndex
 * breaks these tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.MainMIDlet;

import harness.GameHarness;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Role;
import stubserver.RoleService;
import stubserver.StubServer;

/** The role screen (list, browse, create, delete, enter, back) and the account forms, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RolesTest {
    /**
     * JUnit builds the test class anew for each test method, so each test gets a fresh harness
     * with its own server, activity and input helpers.
     */
    @Rule
    public GameHarness app = new GameHarness();

    /**
     * Read again on each call rather than cached, so after app.stop() and app.start() the tests
     * see the current engine, or null until one exists, which the restart test's wait allows for.
     */
    private MainCanvas canvas() {
        return MainMIDlet.gameEngine;
    }

    private StubServer.Account account(String name) {
        return app.server.accounts.get(name);
    }

    /** The role screen's private state, as its paint and keys use it. */
    private Object roleScreen(String field) {
        // Every role-screen check reads slot 2 of subScreens, so these helpers assume the role
        // screen stays at that index.
        return read(canvas().subScreens[2], field);
    }

    private static Object read(Object owner, String field) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones; any reflective failure, a missing field included, becomes an
            // AssertionError, so the test fails rather than throwing a checked exception.
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the role card info box as the list view last painted it. */
    private String cardText() {
        // Callers poll this rather than reading it once, because the text changes only when the
        // list view repaints after a key.
        return roleScreen("infoBuffer").toString();
    }

    /** Logs in and picks zone 1, line 1; ends when the role screen has the stand-in's list. */
    private void toRoleScreen(String user, String password) {
        // The focused card is a static: a new process starts on the left one.
        MainCanvas.setPendingCount(0);
        app.login(user, password);
        app.chooseZoneAndLine(0, 0);
        // canInteract is read by reflection as a Boolean; the wait ends once the screen takes
        // keys, which the tests take to mean that the server's role list has arrived.
        app.waitUntil(() -> (Boolean) roleScreen("canInteract"), 10000);
    }

    /** Once the map has loaded: 退出, 返回主菜单, then logs in again to the role screen. */
    private void backToTheRoleScreen(String user, String password) {
        // Each null check keeps the condition from throwing while the room page is still being
        // built; the menu keys that follow are sent only once its data has loaded.
        app.waitUntil(() -> canvas().pages != null && canvas().pages[0] != null && RoomScene.isDataLoaded((RoomScene) canvas().pages[0]), 15000);
        // SOFT1 opens the menu and UP then FIRE picks 退出; once the sysQuit dialog is open, FIRE
        // picks 返回主菜单.
        app.key("SOFT1");
        app.key("UP");
        app.key("FIRE");
        app.waitUntil(() -> Screen.isOpen("sysQuit"), 5000);
        app.key("FIRE");
        toRoleScreen(user, password);
    }

    /** Whether the activity shows this form. */
    private boolean shows(AccountForm form) {
        // Compares by identity, so it holds only if createView hands back the view that the
        // activity already shows; a null form gives false, which lets callers poll before the form
        // exists.
        return form != null && app.activity.getView() == form.createView();
    }

    /** Types a name into the create view's name form (right key on the name row) and confirms it. */
    private void typeRoleName(String name) {
        app.key("RIGHT");
        app.waitUntil(() -> shows(MainCanvas.getRoleForm(canvas())), 5000);
        // The field at (120, 25) takes the text and the tap at (60, 305) confirms the form; every
        // account form below uses the same two points.
        app.type(120, 25, name);
        app.tap(60, 305);
    }

    private EquipScreen[] cards() {
        // Slots with no role are null: with three roles, slot 3 of the four is null.
        return (EquipScreen[]) roleScreen("roles");
    }

    @Test
    public void roleListShowsNameJobAndLevelAndBrowsesThePages() {
        // Raising 甲's level stat to 5 gives the 5级 that the card check expects, while 乙 keeps
        // level 1. The sixth addRole argument indexes the job names in the order of
        // ShopService.JOBS: 1 gives 武士, 3 gives 道士 and 0 gives 狂战士, as the card checks below
        // expect.
        RoleService.addRole(account("test"), 1, "甲", 0, 0, 1, 0).stats[Role.LEVEL] = 5;
        RoleService.addRole(account("test"), 1, "乙", 1, 1, 3, 2);
        RoleService.addRole(account("test"), 1, "丙", 2, 0, 0, 4);
        // The second argument is the zone, so this role in zone 2 is left out of the zone-1 list.
        RoleService.addRole(account("test"), 2, "别区", 0, 0, 0, 0);
        toRoleScreen("test", "123456");

        // A cursor of 0 is the list view, and 1 is the create view that an account without roles
        // opens on.
        assertEquals(0, canvas().menuCursor);
        EquipScreen[] cards = cards();
        assertEquals("two pages of two cards; the zone-2 role is not listed", 4, cards.length);
        assertEquals("甲", cards[0].name);
        // getStat(0) carries the level, here the 5 set on the server's role.
        assertEquals(5, cards[0].getPlayer().getStat(0));
        assertNull(cards[3]);
        app.waitUntil(() -> cardText().contains("甲") && cardText().contains("5级") && cardText().contains("武士"), 3000);
        app.key("RIGHT");
        app.waitUntil(() -> cardText().contains("乙") && cardText().contains("1级") && cardText().contains("道士"), 3000);
        // Each RIGHT moves the focus one card; this second press crosses from card 1 to card 2,
        // the first card of the second page, so pageIndex is 1 afterwards.
        app.key("RIGHT");
        app.waitUntil(() -> cardText().contains("丙") && cardText().contains("狂战士"), 3000);
        assertEquals(1, roleScreen("pageIndex"));
    }

    @Test
    public void anEmptyAccountCreatesARoleWithATypedNameAndEntersTheGame() {
        toRoleScreen("test", "123456");
        assertEquals("no roles: the create view opens", 1, canvas().menuCursor);
        typeRoleName("小明");
        // The canvas showing again means the form has closed with the typed name accepted by the
        // client.
        app.waitUntil(() -> app.canvasShown(), 5000);
        assertEquals("小明", MainCanvas.getRoleName(canvas()));
        // SOFT1 sends the creation; screenIndex 3 with a player set is taken to mean the game has
        // been entered.
        app.key("SOFT1");

        app.waitUntil(() -> canvas().screenIndex == 3 && canvas().player != null, 10000);
        assertEquals("小明", canvas().player.name);
        List<Role> roles = RoleService.roles(account("test"));
        assertEquals(1, roles.size());
        Role role = roles.get(0);
        // The selection array holds faction, job and gender in that order, and the server's new
        // role must match it field by field.
        int[] selection = (int[]) roleScreen("selection");
        assertEquals(selection[0], role.faction);
        assertEquals(selection[1], role.job);
        assertEquals(selection[2], role.gender);
        assertEquals(role.id, canvas().player.id);
        // The player's rank carries the job index chosen on the create view.
        assertEquals(role.job, canvas().player.getPlayer().rank);
    }

    @Test
    public void createRefusesANameTheRuleOrTheServerRefuses() {
        // The taken name belongs to another account, so the refusal shows that the check spans
        // accounts.
        RoleService.addRole(account("demo"), 1, "重名", 0, 0, 0, 0);
        toRoleScreen("test", "123456");

        // The "!" is refused by the client itself, and the role name stays empty.
        typeRoleName("名字!");
        app.waitUntil(() -> "角色名不合法".equals(app.alertText()), 5000);
        assertEquals("", MainCanvas.getRoleName(canvas()));
        // After the alert the name form shows again, so the second name is typed without pressing
        // RIGHT.
        app.waitUntil(() -> shows(MainCanvas.getRoleForm(canvas())), 5000);
        app.type(120, 25, "重名");
        app.tap(60, 305);
        app.waitUntil(() -> app.canvasShown(), 5000);
        app.key("SOFT1");

        // This refusal comes from the server; the client stays on the role screen's create view
        // and no role is stored.
        app.waitUntil(() -> "角色名已存在".equals(app.alertText()), 5000);
        assertEquals(2, canvas().screenIndex);
        assertEquals(1, canvas().menuCursor);
        assertTrue(RoleService.roles(account("test")).isEmpty());
    }

    @Test
    public void theKeypadLayoutCreatesWithoutTypingAndEntersWithTheNewRoleThenWithItsCard() {
        RoleService.addRole(account("demo"), 1, "天域豪杰", 0, 0, 0, 0);
        RoleService.addRole(account("demo"), 1, "天域侠女", 0, 1, 0, 0);
        // The flag is static, so it is set back in finally even when an assertion fails, keeping
        // it out of later tests.
        MainCanvas.keypadLayout = true;
        try {
            toRoleScreen("test", "123456");
            // In this layout no name is typed; the screen fills in a name beginning with 天域 by
            // itself.
            app.waitUntil(() -> MainCanvas.getRoleName(canvas()).startsWith("天域"), 3000);
            app.key("SOFT1");
            app.waitUntil(() -> canvas().screenIndex == 3 && canvas().player != null, 10000);
            Role role = RoleService.roles(account("test")).get(0);
            // Both base names are taken by demo, so the new role gets the base name for its gender
            // followed by 2: gender 0 gives 天域豪杰2, and any other gender gives 天域侠女2.
            assertEquals((role.gender == 0 ? "天域豪杰" : "天域侠女") + "2", role.name);
            assertEquals(role.name, canvas().player.name);

            // A second login shows the role's card, and FIRE enters with it.
            backToTheRoleScreen("test", "123456");
            // With a role now on the account, the screen opens on the list rather than on the
            // create view.
            assertEquals(0, canvas().menuCursor);
            assertEquals(role.name, cards()[0].name);
            app.key("FIRE");
            app.waitUntil(() -> canvas().screenIndex == 3 && canvas().player != null, 10000);
            assertEquals(role.name, canvas().player.name);
            // Entering with the card must not create a second role.
            assertEquals(1, RoleService.roles(account("test")).size());
        } finally {
            MainCanvas.keypadLayout = false;
        }
    }

    @Test
    public void backToTheMainMenuAfterCreatingTheRoleScreenListsTheRoles() {
        toRoleScreen("test", "123456");
        typeRoleName("小明");
        app.waitUntil(() -> app.canvasShown(), 5000);
        app.key("SOFT1");
        backToTheRoleScreen("test", "123456");
        assertEquals(0, canvas().menuCursor);
        // After the round trip the list is fetched again and shows the role created before it.
        assertEquals("小明", cards()[0].name);
    }

    @Test
    public void aRoleIsDeletedAfterTheConfirmDialog() {
        RoleService.addRole(account("test"), 1, "留下", 0, 0, 0, 0);
        RoleService.addRole(account("test"), 1, "删掉", 0, 0, 0, 0);
        toRoleScreen("test", "123456");
        // RIGHT focuses the second card, 删掉, and POUND asks to delete it; the confirm dialog is a
        // TaskWidget on top of the screen stack, and SOFT1 accepts it.
        app.key("RIGHT");
        app.key("POUND");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 3000);
        app.key("SOFT1");
        // cards() is checked for null first because the list is rebuilt after the deletion; the
        // wait ends when slot 1 is empty and the screen takes keys again.
        app.waitUntil(() -> cards() != null && cards()[1] == null && (Boolean) roleScreen("canInteract"), 10000);
        assertEquals("留下", cards()[0].name);
        assertEquals(1, RoleService.roles(account("test")).size());
        assertEquals("留下", RoleService.roles(account("test")).get(0).name);
    }

    @Test
    public void aTapOnTheDeleteStripDeletesTheFocusedRole() {
        RoleService.addRole(account("test"), 1, "留下", 0, 0, 0, 0);
        RoleService.addRole(account("test"), 1, "删掉", 0, 0, 0, 0);
        toRoleScreen("test", "123456");
        app.key("RIGHT");
        // The tap at (100, 310) hits the delete strip, which acts on the focused card, set to 删掉
        // by the RIGHT before it.
        app.tap(100, 310);
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 3000);
        app.key("SOFT1");
        app.waitUntil(() -> RoleService.roles(account("test")).size() == 1, 10000);
        assertEquals("留下", RoleService.roles(account("test")).get(0).name);
    }

    @Test
    public void enterGameBuildsThePlayerAndItsSettingsFromTheReplyAndGetsTheTips() {
        // The role's S_show_map setting of "0" must reach the client as flags[0][2].
        RoleService.addRole(account("test"), 1, "进入", 0, 0, 0, 0).settings.put("S_show_map", "0");
        Role role = app.enterGame("test", "123456");
        EquipScreen player = canvas().player;
        assertEquals(role.id, player.id);
        assertEquals("进入", player.name);
        assertEquals(1, player.getPlayer().getStat(0));
        // getStat(4) carries the role's maximum HP.
        assertEquals(role.stats[Role.MAX_HP], player.getPlayer().getStat(4));
        assertEquals("1_100", player.sessionName);
        assertEquals(8, player.sessionId);
        assertEquals(20, player.getPlayer().depotMax);
        assertEquals("the role's setting (flags[0][2] is S_show_map)", 0, MainCanvas.flags[0][2]);
        // Tips arrive after entering the game, so the wait lasts until randomTip returns one of
        // them.
        app.waitUntil(() -> MainMIDlet.randomTip().startsWith("按"), 5000);
    }

    @Test
    public void aPhoneUserQuestionIsAnsweredThenTheListComesAgain() {
        // This flag makes the server put a question to the player after the zone is picked;
        // answering it with SOFT1 clears the flag, and the next login reaches the role list.
        account("test").data.put("askPhone", true);
        app.login("test", "123456");
        app.chooseZoneAndLine(0, 0);
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 10000);
        app.key("SOFT1");
        app.waitUntil(() -> "请求成功，系统稍后会处理您的请求！".equals(app.alertText()), 5000);
        assertNull(account("test").data.get("askPhone"));
        toRoleScreen("test", "123456");
        assertEquals("no roles: the create view", 1, canvas().menuCursor);
    }

    @Test
    public void backFromTheRolesGoesToTheZoneList() {
        RoleService.addRole(account("test"), 1, "甲", 0, 0, 0, 0);
        toRoleScreen("test", "123456");
        app.key("SOFT2");
        app.waitUntil(() -> canvas().screenIndex == 1, 5000);
        // zoneList is read by reflection, and FIRE is sent only once the list is filled; picking
        // the zone again brings the role screen back.
        app.waitUntil(() -> read(canvas().subScreens[1], "zoneList") != null, 5000);
        app.key("FIRE");
        app.waitUntil(() -> MainCanvas.isRoleFormDirty(canvas()), 10000);
    }

    /** Opens an account form as the command string that the server or a script sends does. */
    private void openForm(String mode, String title) {
        // The wait checks the mode as well, so a form of another mode still on screen does not end
        // it.
        Screen.dispatchAction("addForm", new String[] {mode, title});
        app.waitUntil(() -> SceneManager.getCurrent() instanceof AccountForm
                && mode.equals(((AccountForm) SceneManager.getCurrent()).mode) && shows((AccountForm) SceneManager.getCurrent()), 5000);
    }

    /**
     * The stand-in asks the player to register: its notice (1/-10, with the map's next poll) has
     * the left key run addForm(stRstU,注册); the player takes it and fills the form.
     */
    private void register(String name) throws Exception {
        RoleService.offerForm(app.session(), "stRstU", "注册", "免费帐号请注册");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 15000);
        app.key("SOFT1");
        app.waitUntil(() -> SceneManager.getCurrent() instanceof AccountForm && shows((AccountForm) SceneManager.getCurrent()), 5000);
        // Each DOWN moves the focus to the next field before the text is typed: first the name,
        // then the password (asserted below as secret1), then second1.
        for (String text : new String[] {name, "secret1", "second1"}) {
            app.key("DOWN");
            app.text(text);
        }
        app.tap(60, 305);
    }

    @Test
    public void aFreeAccountRegistersThroughItsFormAndLogsInWithTheNewName() throws Exception {
        app.server.addAccount("[免]7001", "000000");
        app.enterGame("[免]7001", "000000");
        // The first try asks for test, a name the server already holds, so it is refused; the
        // second try succeeds.
        register("test");
        app.waitUntil(() -> "该帐号已被注册".equals(app.alertText()), 5000);
        register("newname");
        app.waitUntil(() -> "注册成功".equals(app.alertText()), 5000);
        assertEquals("newname", MainCanvas.username);
        // After a successful registration no account is left under the free name, and newname
        // holds the new password.
        assertNull(app.server.accounts.get("[免]7001"));
        assertEquals("secret1", account("newname").password);
        // The next start logs in with the saved new account, or shows the form to type it into.
        app.stop();
        app.start();
        // After the restart the client either logs in with the saved account straight to the role
        // screen (screenIndex 2) or shows the login form; && binds tighter than ||, so the second
        // case needs both a passwordField and the canvas hidden.
        app.waitUntil(() -> canvas() != null && (canvas().screenIndex == 2 || canvas().passwordField != null && !app.canvasShown()), 20000);
        if (canvas().screenIndex != 2) {
            app.login("newname", "secret1");
            app.chooseZoneAndLine(0, 0);
        }
        // An identity comparison: the session must belong to the very account object stored under
        // newname.
        app.waitUntil(() -> app.session() != null && app.session().account == account("newname"), 10000);
    }

    @Test
    public void aRoleIsRenamedThroughItsForm() {
        app.enterGame("test", "123456");
        // The form of mode stRstP renames the role in the game; the new name must reach both the
        // client's player and the server's current role.
        openForm("stRstP", "改名");
        app.type(120, 25, "新名字");
        app.tap(60, 305);
        app.waitUntil(() -> "改名成功".equals(app.alertText()), 5000);
        assertEquals("新名字", canvas().player.name);
        assertEquals("新名字", RoleService.current(app.session()).name);
    }

    @Test
    public void goldIsConvertedThroughItsFormWithinTheBalance() {
        account("test").data.put("feiqubao", 30);
        app.enterGame("test", "123456");
        openForm("sChange", "兑换");
        app.type(120, 25, "50");
        app.tap(60, 305);
        // 50 is more than the balance of 30, so the server refuses and reports the balance; the
        // form is then opened afresh for the second try.
        app.waitUntil(() -> "飞趣宝不足，当前余额30".equals(app.alertText()), 5000);
        openForm("sChange", "兑换");
        app.type(120, 25, "20");
        app.tap(60, 305);
        app.waitUntil(() -> "兑换成功".equals(app.alertText()), 5000);
        // 20 of the 30 convert one to one: 10 are left and 20 gold bars are added.
        assertEquals(10, account("test").data.get("feiqubao"));
        assertEquals(20, account("test").data.get("goldBars"));
    }
}
