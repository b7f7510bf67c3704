/*
 * Drives battles end to end through the game harness. Each map test registers a role on the stub
 * server and logs in with enter. It then sets the server's encounter rate or forced encounter and
 * presses DOWN to walk into a fight, waits in menu for the command menu, and picks entries with
 * command. Assertions compare the client's units and stats with the server-side Role, and the chat
 * log with the expected result text. The last test skips the UI: it passes units built by unit to
 * BattleData.createPackets and decodes the packets it returns with read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.MainMIDlet;

import harness.GameHarness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.BattleService;
import stubserver.MapService;
import stubserver.PlayerService;
import stubserver.Role;
import stubserver.RoleService;

/** Battles from the map against the stand-in (stubserver.BattleService). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
    @Rule
    public GameHarness app = new GameHarness();

    private static MainCanvas game() {
        return MainMIDlet.gameEngine;
    }

    /** The battle page while it is shown, else null. */
    private static BattleScene battle() {
        // Page 1 is cast only while tabIndex selects it, so waits on battle() stay false instead
        // of throwing while another page is in front.
        return game().tabIndex == 1 ? (BattleScene) game().pages[1] : null;
    }

    private static RoomScene map() {
        return (RoomScene) game().pages[0];
    }

    private static RoleData player() {
        return game().player.getPlayer();
    }

    /** Enters the game with a new role standing on the map mapId and waits for the walking view. */
    private Role enter(String mapId) {
        // The role is created on the server before login, and its map field decides which map the
        // client enters.
        Role role = RoleService.addRole(app.server.accounts.get("test"), 1, "侠客", 0, 0, 0, 0);
        role.map = mapId;
        app.enterGame("test", "123456");
        // The tests press DOWN to walk, so they wait until both the walking view (childIndex 4)
        // and the map data are ready.
        app.waitUntil(() -> game().pages != null && game().pages[0] != null && map().childIndex == 4
                && RoomScene.isDataLoaded(map()), 15000);
        return role;
    }

    /** Waits until the command menu shows (after loading, or after a round once the condition holds). */
    private BattleScene menu(BooleanSupplier after) {
        // Level 5 is the state in which the command menu is shown; after lets a caller also wait
        // for a round's effect, such as getTurn reaching 2 once the first command has played.
        app.waitUntil(() -> battle() != null && battle().level == 5 && after.getAsBoolean(), 20000);
        return battle();
    }

    /** Picks the command menu's entry at index (自动, 攻击, 技能, 道具, 逃跑) with FIRE. */
    private void command(int index) {
        // The menu starts on entry 0, so index DOWN presses reach the entry; for example,
        // command(3) presses DOWN three times and then FIRE to select 道具.
        for (int i = 0; i < index; i++) {
            app.key("DOWN");
        }
        app.key("FIRE");
    }

    private static int hp(ItemMenu unit) {
        // Stat 2 is compared with the server's Role.HP elsewhere in these tests.
        return unit.data.getStat(2);
    }

    /** Whether a line of the chat log (where the battle result goes) holds text. */
    private static boolean chatSays(String text) {
        try {
            // chatLog is private to MainCanvas, so it is read by reflection; joining every line
            // into one string lets a match fall on any line.
            Field log = MainCanvas.class.getDeclaredField("chatLog");
            log.setAccessible(true);
            return Arrays.toString(((BoundedHistory) log.get(game())).toArray()).contains(text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void walkingAloneMeetsMonstersInALocalBattleThatReportsItsResult() throws Exception {
        Role role = enter("1_101");
        // The new rate is pushed to the client, and scrollStep reaching 100 shows it arrived
        // before DOWN is pressed.
        BattleService.encounterRate(app.session(), 100);
        app.waitUntil(() -> RoomScene.scrollStep == 100, 15000);
        app.key("DOWN");
        // A lone player's fight runs locally in fastMode, and the client reports the enemy type
        // ids to the server as the session's fastBattle entry; waiting for that entry makes sure
        // the report can be read.
        BattleScene battle = menu(() -> app.session().data.get("fastBattle") != null);
        assertTrue(BattleScene.fastMode);
        @SuppressWarnings("unchecked")
        List<Integer> reported = (List<Integer>) app.session().data.get("fastBattle");
        assertEquals(battle.groups[1].members.size(), reported.size());
        int exp = 0;
        // Each reported id must match the enemy at the same index and have a loaded template, and
        // each enemy's stat 1 is summed as the expected experience.
        for (int i = 0; i < reported.size(); i++) {
            Config2 enemy = (Config2) battle.groups[1].getMember(i);
            assertEquals(enemy.typeId, (int) reported.get(i));
            assertNotNull(RoomScene.templates.get(enemy.typeId));
            exp += enemy.data.getStat(1);
        }
        // The rate is set back to 0 before the battle ends, so later walking on the map meets no
        // new monsters during the checks.
        BattleService.encounterRate(app.session(), 0);
        app.waitUntil(() -> RoomScene.scrollStep == 0, 15000);
        // Only the result's report gives the stand-in the HP the battle left (it may have taken none).
        role.stats[Role.HP] = 0;
        // Entry 0 (自动) plays the remaining rounds without input; the wait lasts until the map page
        // is back and the victory line is in the chat log.
        command(0);
        app.waitUntil(() -> game().tabIndex == 0 && chatSays("战斗胜利"), 90000);
        // The client's experience is polled until it equals the server's, and only then are HP and
        // money compared.
        app.waitUntil(() -> player().getStat(1) == role.stats[Role.EXP], 10000);
        assertNull(app.session().data.get("fastBattle"));
        assertEquals(exp, role.stats[Role.EXP]);
        assertEquals(role.stats[Role.HP], player().getStat(2));
        assertEquals(role.bag.money, player().inventory.money);
        assertTrue(role.bag.money > 100);
    }

    @Test
    public void walkingInAPartyAsksTheServerWhoseUnknownMonsterIsLoadedAndAnEnemyIsPickedToAttack() throws Exception {
        enter("1_101");
        // The bot is placed on the same map a few tiles away, so it shows up as a choice on the
        // map page.
        Role bot = MapService.player(app.server, MapService.BOT_ID);
        bot.map = "1_101";
        bot.x = 9;
        app.waitUntil(() -> map().choiceById(MapService.BOT_ID) != null, 15000);
        // The bot's party request shows as a TaskWidget, and SOFT1 accepts it; the tracker then
        // lists two members.
        MapService.botAsks(app.session(), 13, 4);
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 15000);
        app.key("SOFT1");
        app.waitUntil(() -> game().player.tracker.members.size() == 2, 15000);
        BattleService.encounterRate(app.session(), 100);
        app.waitUntil(() -> RoomScene.scrollStep == 100, 15000);
        // The wolf king's template is not loaded yet, so its name and HP in the battle can only
        // come from the server.
        assertNull(RoomScene.templates.get(BattleService.WOLF_KING.id));
        app.key("DOWN");
        BattleScene battle = menu(() -> true);
        assertTrue(!BattleScene.fastMode);
        assertEquals(2, battle.groups[0].members.size());
        assertEquals(MapService.BOT_NAME, battle.groups[0].getMember(1).name);
        assertEquals(3, battle.groups[1].members.size());
        ItemMenu king = battle.groups[1].findItem(BattleService.WOLF_KING.id);
        assertEquals("狼王", king.name);
        assertEquals(BattleService.WOLF_KING.stats[2], hp(king));
        assertEquals("野狼", battle.groups[1].findItem(BattleService.WOLF.id).name);
        ItemMenu hare = battle.groups[1].findItem(BattleService.HARE.id);
        // The hare sits at enemy index 1, which is where the single DOWN after 攻击 moves the
        // target, so its HP of 0 after turn 2 shows that the chosen target was hit.
        assertEquals(1, battle.groups[1].members.indexOf(hare));
        command(1);
        app.key("DOWN");
        app.key("FIRE");
        menu(() -> BattleScene.getTurn(battle) == 2);
        assertEquals(0, hp(hare));
    }

    @Test
    public void aPkChallengeStartsABattleThatTheChallengerEscapes() {
        Role role = enter(MapService.START_MAP);
        app.waitUntil(() -> map().choiceById(MapService.BOT_ID) != null, 15000);
        // FIRE on the map opens the menu for the nearby bot; its entry 6, followed by another
        // FIRE, issues the PK challenge.
        app.key("FIRE");
        command(6);
        app.key("FIRE");
        BattleScene battle = menu(() -> true);
        assertEquals(MapService.BOT_NAME, battle.groups[1].getMember(0).name);
        assertEquals(role.id, battle.groups[0].getId());
        // Entry 4 is 逃跑, which asks for confirmation in a TaskWidget that SOFT1 accepts;
        // afterwards the server session holds no battle entry.
        command(4);
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 5000);
        app.key("SOFT1");
        app.waitUntil(() -> game().tabIndex == 0 && chatSays("逃跑成功"), 20000);
        assertNull(app.session().data.get("battle"));
    }

    @Test
    public void theCommandMenuPlaysEachRoundOfAScriptBattleToItsResult() throws Exception {
        Role role = enter(MapService.START_MAP);
        // The client first confirms that the forced rate arrived; the -1 sent after the fight
        // starts clears it again.
        BattleService.forcedEncounter(app.session(), 1000, "狼王");
        app.waitUntil(() -> RoomScene.getForcedRate() == 1000, 15000);
        app.key("DOWN");
        BattleScene battle = menu(() -> true);
        ItemMenu king = battle.groups[1].getMember(0);
        ItemMenu hero = battle.groups[0].getMember(0);
        assertEquals("狼王", king.name);
        BattleService.forcedEncounter(app.session(), -1);
        int[] kingStats = BattleService.WOLF_KING.stats;
        // The expected damage per hit is the attacker's mean of stats 6 and 7 minus the target's
        // defence; for example, attack 10 and 14 against defence 4 gives 12 - 4 = 8.
        int bite = (kingStats[6] + kingStats[7]) / 2 - role.stats[Role.DEFENCE];
        int strike = (role.stats[6] + role.stats[7]) / 2 - kingStats[8];
        int full = role.stats[Role.MAX_HP];

        // Skill entry 2, then FIRE, casts the first skill, which costs HEAL's stat 3 in MP; after
        // the round the hero's HP is full minus one bite on both client and server.
        command(2);
        app.key("FIRE");
        menu(() -> BattleScene.getTurn(battle) == 2);
        assertEquals(role.stats[Role.MAX_MP] - PlayerService.HEAL.stats[3], hero.data.getStat(3));
        assertEquals(full - bite, hp(hero));
        assertEquals(role.stats[Role.HP], hp(hero));

        // Item entry 3 uses one 红药, so the count drops by one in both the client's and the
        // server's inventory, while HP is still full - bite after the round.
        int potions = player().inventory.findByName("红药", 1, 0).count;
        command(3);
        app.key("FIRE");
        menu(() -> BattleScene.getTurn(battle) == 3);
        assertEquals(potions - 1, player().inventory.findByName("红药", 1, 0).count);
        assertEquals(potions - 1, PlayerService.find(role, 1, PlayerService.RED_POTION.id).count);
        assertEquals(full - bite, hp(hero));

        // Here command(1) alone plays the attack, with no target key pressed; the round takes
        // strike off the king and a second bite off the hero.
        command(1);
        menu(() -> BattleScene.getTurn(battle) == 4);
        assertEquals(kingStats[2] - strike, hp(king));
        assertEquals(full - 2 * bite, hp(hero));

        // Money is sampled before 自动 ends the fight, so the king's money is checked as an
        // increase, its souls go to player().money, and the wolf fang goes to both inventories.
        int money = player().inventory.money;
        command(0);
        app.waitUntil(() -> game().tabIndex == 0 && chatSays("战斗胜利"), 60000);
        assertEquals(BattleService.WOLF_KING.stats[1], role.stats[Role.EXP]);
        assertEquals(role.stats[Role.EXP], player().getStat(1));
        assertEquals(money + BattleService.WOLF_KING.money, player().inventory.money);
        assertEquals(role.bag.money, player().inventory.money);
        assertEquals(BattleService.WOLF_KING.souls, player().money);
        assertNotNull(player().inventory.findByName(BattleService.WOLF_FANG.name, 1, 0));
        assertNotNull(PlayerService.find(role, 1, BattleService.WOLF_FANG.id));
    }

    /** A fast-battle unit with hp, attack (stats 6 and 7), defence and agility (stat 15). */
    private static Config2 unit(int id, int hp, int attack, int defence, int agility) throws Exception {
        // The 18 stats are written as ints in index order, the layout that IntRecord reads back
        // from the stream; stats 2 and 4 both receive hp.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] stats = new int[18];
        stats[2] = stats[4] = hp;
        stats[6] = stats[7] = attack;
        stats[8] = defence;
        stats[15] = agility;
        for (int stat : stats) {
            out.writeInt(stat);
        }
        Config2 unit = new Config2(id);
        unit.setData(new IntRecord(id, "u" + id, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        return unit;
    }

    /** Plays one round of the fast battle (BattleData): the player's command 26/subtype against the enemy. */
    private static Packet[] round(Config2 player, Config2 enemy, int subtype, int... args) throws Exception {
        // Each side is a one-member Group, and args become the command's int payload; for example,
        // subtype 6 with argument 2 targets the enemy unit whose id is 2.
        Group own = new Group(player);
        Group enemies = new Group(enemy);
        PacketBuffer payload = new PacketBuffer();
        for (int arg : args) {
            payload.output.writeInt(arg);
        }
        payload.finish();
        Packet command = new Packet((byte) 26, (byte) subtype, player.id, payload);
        return BattleData.createPackets(command, new Group[] {own, enemies});
    }

    /**
     * The first int of the packet (of 26/24: the unfinished report), and the type of the first
     * 26/10 record (after its unit: side, id, no effects, 18 stats).
     */
    private static int[] read(Packet packet) throws Exception {
        if (packet.subtype == 24) {
            // A 26/24 report comes back unfinished, so finish is called before its input is read.
            packet.payload.finish();
        }
        DataInputStream in = packet.payload.input;
        int first = in.readInt();
        if (packet.subtype != 10) {
            return new int[] {first};
        }
        // This skips the unit's side, id, effect count and 18 stats at 4 bytes each, 4 × 21 = 84
        // bytes, which leaves the record's type as the next int.
        in.skipBytes(4 * (2 + 1 + 18));
        return new int[] {first, in.readInt()};
    }

    @Test
    public void theFastBattleEndsInAnEscapeOnlyFromSlowerEnemiesAndInADefeatOrAVictory() throws Exception {
        // Escape (subtype 9) fails against a faster enemy: agility 8 against 5 gives record type
        // -9, and the second packet is a 26/11.
        Packet[] failed = round(unit(1, 100, 10, 0, 5), unit(2, 50, 4, 0, 8), 9);
        assertEquals(-9, read(failed[0])[1]);
        assertEquals(11, failed[1].subtype);
        // With equal agility (5 and 5) the escape succeeds; the second packet's first int acts as
        // the result: 2 for an escape, 1 for a defeat, and 0 for a victory.
        Packet[] escaped = round(unit(1, 100, 10, 0, 5), unit(2, 50, 4, 0, 5), 9);
        assertArrayEquals(new int[] {1, 9}, read(escaped[0]));
        assertEquals(2, read(escaped[1])[0]);
        Packet[] lost = round(unit(1, 5, 10, 0, 5), unit(2, 50, 9, 4, 3), 6, 2);
        assertArrayEquals(new int[] {2, 6}, read(lost[0]));
        assertEquals(1, read(lost[1])[0]);
        Packet[] won = round(unit(1, 100, 10, 0, 5), unit(2, 6, 20, 4, 3), 6, 2);
        assertArrayEquals(new int[] {1, 6}, read(won[0]));
        assertEquals(0, read(won[1])[0]);
    }
}
