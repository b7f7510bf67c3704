package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import game.MainMIDlet;

import harness.GameHarness;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Items;
import stubserver.Role;
import stubserver.RoleService;
import stubserver.ScriptService;

/** The NPCs', the map's and an item's scripts against the stand-in (stubserver.ScriptService). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {
    @Rule
    public GameHarness app = new GameHarness();

    private static RoomScene page() {
        MainCanvas game = MainMIDlet.gameEngine;
        return game.pages == null ? null : (RoomScene) game.pages[0];
    }

    private static EquipScreen player() {
        return MainMIDlet.gameEngine.player;
    }

    private static String top() {
        Screen top = Screen.peek();
        return top == null ? null : top.screenName;
    }

    /** The test account's role, made before the game is entered, standing on (x, y) of 新手村. */
    private Role newRole(int x, int y) {
        Role role = RoleService.addRole(app.server.accounts.get("test"), 1, "侠客", 0, 0, 0, 0);
        role.x = x;
        role.y = y;
        return role;
    }

    /** Enters the game with the account's role and waits for the map's walking view. */
    private void enter() {
        app.enterGame("test", "123456");
        app.waitUntil(() -> page() != null && page().childIndex == 4 && RoomScene.isDataLoaded(page()), 15000);
    }

    /** Presses the direction key until the hero stands on (x, y) (an NPC's talk cell, the NPC behind it). */
    private void walk(String key, int x, int y) {
        for (int i = 0; i < 12 && !player().actor.isAt(x, y); i++) {
            app.key(key);
        }
        assertTrue(player().actor.isAt(x, y));
    }

    /** Steps off the talk cell (x, y) with one key and back onto it with the other: the NPC is talked to again. */
    private void talkAgain(String away, String back, int x, int y) {
        app.key(away);
        app.waitUntil(() -> !player().actor.isAt(x, y), 5000);
        walk(back, x, y);
    }

    /** The words an NPC's script says over the map, or null. */
    private static String said() {
        try {
            Field field = Scene2.class.getDeclaredField("dialog");
            field.setAccessible(true);
            TaskWidget dialog = (TaskWidget) field.get(page());
            return dialog == null ? null : new String(dialog.bodyText.text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks the option at index of the menu a script shows. */
    private void choose(int index) {
        app.waitUntil(() -> page().menuView != null, 5000);
        for (int i = 0; i < index; i++) {
            app.key("DOWN");
        }
        app.key("FIRE");
    }

    /** The rows of the menu a script shows. */
    private static String options() {
        StringBuilder rows = new StringBuilder();
        for (Object[] row : page().menuView.items) {
            rows.append(rows.length() == 0 ? "[" : ", ").append(row[0]);
        }
        return rows + "]";
    }

    /** The script events (3/6) the stand-in has had on this session. */
    private List<String> events() {
        return ScriptService.events(app.session());
    }

    private static EditText firstField(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    @Test
    public void talkingToAnNpcShowsItsWordsAndOptionsAndTheServersAnswerRunsTheNextStep() {
        enter();
        walk("RIGHT", 9, 7);
        app.waitUntil(() -> "货郎：走过路过，不要错过！".equals(said()), 5000);
        app.key("FIRE");
        app.waitUntil(() -> page().menuView != null, 5000);
        assertEquals("[打听消息, 讨张藏宝图, 告辞]", options());
        app.key("FIRE");
        // The choice goes to the server (3/6 with the choice and the opt's id) and to the script's onOpt.
        app.waitUntil(() -> !events().isEmpty(), 5000);
        assertEquals(List.of("货郎.onOpt(1,1)"), events());
        TaskQueue script = page().findWidget(ScriptService.PEDDLER).listener;
        app.waitUntil(() -> Integer.valueOf(1).equals(script.getVar("asked")), 5000);
        // The server's answer, the event onNews(level, times) (2/16), says the next words.
        app.waitUntil(() -> "货郎：你才1级，这是你第1次来打听了。".equals(said()), 15000);
        app.key("FIRE");
        app.waitUntil(TaskQueue::isQueueEmpty, 5000);
        assertNull(said());
    }

    @Test
    public void anNpcOffersATaskThroughItsScriptAndTheAcceptedTaskIsListed() {
        Role role = newRole(5, 10);
        enter();
        walk("LEFT", 4, 11);
        app.waitUntil(() -> "教头：年轻人，想不想出去闯闯？".equals(said()), 5000);
        app.key("FIRE");
        app.waitUntil(() -> page().menuView != null, 5000);
        assertEquals("[领取任务, 任务飞行, 查看奖励]", options());
        app.key("FIRE");
        // 9/1 takes the task; the script's onTask(1) runs, and the server hears of it (3/6).
        app.waitUntil(() -> "教头：好！出了村往东南走就是草原。".equals(said()), 10000);
        assertNotNull(player().getPlayer().findTask("初入江湖"));
        assertEquals(2, role.tasks.size());
        assertEquals(List.of("教头.onTask(1,初入江湖)"), events());
        app.key("FIRE");
        app.key("SOFT1");
        app.waitUntil(() -> "Menu".equals(top()), 5000);
        for (int i = 0; i < 3; i++) {
            app.key("DOWN");
        }
        app.key("FIRE");
        app.waitUntil(() -> "rTask".equals(top()), 5000);
        app.key("DOWN");
        assertEquals("初入江湖", player().getSelectedTask().title);
    }

    @Test
    public void aMapScriptRunsOnTheTimerAndAnItemsScriptRunsWhenItIsUsed() {
        Role role = newRole(8, 8);
        role.bag.props.add(new Items.Entry(ScriptService.TREASURE_MAP, 1, false, 0));
        enter();
        // 更夫's onTime walks his round, and again: the timer's actions come round each cycle.
        ActorSprite watchman = page().findWidget(ScriptService.WATCHMAN).actor;
        for (int y : new int[] {15, 12, 15}) {
            app.waitUntil(() -> watchman.cellX == 13 && watchman.cellY == y, 15000);
        }
        app.key("SOFT1");
        app.waitUntil(() -> "Menu".equals(top()), 5000);
        app.key("DOWN");
        app.key("FIRE");
        app.waitUntil(() -> "rProp".equals(top()), 5000);
        for (int i = 0; i < 10 && !"藏宝图".equals(player().currentItem().getItem().name); i++) {
            app.key("DOWN");
        }
        app.key("FIRE");
        app.key("FIRE");
        // 使用: the prop's script runs onUse (msg, with RMNum's count); nothing goes to the server.
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 5000);
        assertEquals("藏宝图（你有1张）：宝藏就在村口的老树下。", new String(((TaskWidget) Screen.peek()).bodyText.text));
        app.key("SOFT1");
        app.waitUntil(() -> TaskQueue.isQueueEmpty() && "rProp".equals(top()), 5000);
        assertEquals(1, player().getPlayer().inventory.findByName("藏宝图", 1, 0).count);
    }

    @Test
    public void scriptsSendThePacketTheyDescribeAndOpenAFormAndABattle() throws Exception {
        newRole(5, 13);
        enter();
        walk("LEFT", 4, 14);
        // 报到: sendPt(3, 6, map, NPC, event, 1, name) is a script event; the server answers with a script (27/1).
        choose(0);
        app.waitUntil(() -> said() != null, 15000);
        assertEquals("驿卒：侠客，这是你第1次报到。", said());
        assertEquals(List.of("驿卒.onOpt(1,3)", "驿卒.onReport(侠客)"), events());
        app.key("FIRE");
        // 喊话: showUI's form; what is typed there goes out as the world chat (12/12) and comes back.
        talkAgain("RIGHT", "LEFT", 4, 14);
        choose(1);
        app.waitUntil(() -> !app.canvasShown() && firstField(app.activity.getView()) != null, 5000);
        firstField(app.activity.getView()).requestFocus();
        app.text("驿站收信");
        app.tap(60, 305);
        Field chat = MainCanvas.class.getDeclaredField("chatLog");
        chat.setAccessible(true);
        BoundedHistory log = (BoundedHistory) chat.get(app.game());
        app.waitUntil(() -> Arrays.asList(log.toArray()).contains("[世界]侠客:驿站收信"), 15000);
        // 切磋: battle asks for a battle with the monsters it names (26/3).
        app.waitUntil(() -> app.canvasShown() && TaskQueue.isQueueEmpty(), 5000);
        talkAgain("RIGHT", "LEFT", 4, 14);
        choose(2);
        app.waitUntil(() -> app.game().pages[1] instanceof BattleScene, 15000);
    }

    @Test
    public void aFormConfirmedEmptyIsShownAgainAndSendsWhatIsTypedThen() throws Exception {
        newRole(5, 13);
        enter();
        walk("LEFT", 4, 14);
        choose(1);
        app.waitUntil(() -> !app.canvasShown() && firstField(app.activity.getView()) != null, 5000);
        app.tap(60, 305);
        app.waitUntil(() -> "内容不能为空".equals(app.alertText()), 5000);
        app.waitUntil(() -> !app.canvasShown() && firstField(app.activity.getView()) != null, 5000);
        firstField(app.activity.getView()).requestFocus();
        app.text("驿站收信");
        app.tap(60, 305);
        app.waitUntil(() -> app.canvasShown() && TaskQueue.isQueueEmpty(), 5000);
        Field chat = MainCanvas.class.getDeclaredField("chatLog");
        chat.setAccessible(true);
        BoundedHistory log = (BoundedHistory) chat.get(app.game());
        app.waitUntil(() -> Arrays.asList(log.toArray()).contains("[世界]侠客:驿站收信"), 15000);
    }

    @Test
    public void scriptFaultsArePassedOverAsTheGamesCodeDoes() {
        newRole(2, 14);
        enter();
        walk("UP", 1, 13);
        // hiccup() is no command: skipped, and the words after it show.
        app.waitUntil(() -> "醉汉：嗝……好酒！".equals(said()), 5000);
        app.key("FIRE");
        choose(0);
        app.waitUntil(() -> !events().isEmpty(), 5000);
        assertEquals(List.of("醉汉.onOpt(1,5)"), events());
        // onOpt's number is too big for an int (Lexer): the event ends there, the game goes on.
        app.waitUntil(TaskQueue::isQueueEmpty, 5000);
        app.key("RIGHT");
        app.waitUntil(() -> !player().actor.isAt(1, 13), 5000);
        assertNull(said());
    }
}
