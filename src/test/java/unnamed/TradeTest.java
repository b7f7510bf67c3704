/*
 * Drives the game client under Robolectric with key presses, screen taps and typed text against
 * the harness server, and checks each NPC service screen and the player trade. Each test builds a
 * server Role at a chosen cell before entering, so enterGame loads it. It then walks into an
 * adjacent NPC to open that NPC's screen and steps through the screen with keys. The client reacts
 * asynchronously, so every step waits on visible state such as the top screen's name, alert text
 * or item counts. Private TradeScreen fields are read by reflection to tell which menu or panel is
 * up. Most tests end by comparing the client's inventory and money with the server Role's.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.MainMIDlet;

import harness.GameHarness;

import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.BattleService;
import stubserver.Items;
import stubserver.MapService;
import stubserver.PlayerService;
import stubserver.Role;
import stubserver.RoleService;
import stubserver.ShopService;
import stubserver.TradeService;

/** The NPC service screens and the player trade, against the stand-in's ShopService NPCs on 草原. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own harness and server,
     * whose "test" account the helpers add roles to.
     */
    @Rule
    public GameHarness app = new GameHarness();

    /**
     * Read on every call rather than cached, so a helper always sees the engine the MIDlet holds
     * at that moment.
     */
    private static MainCanvas game() {
        return MainMIDlet.gameEngine;
    }

    private static TradeScreen trade() {
        // The one TradeScreen instance that all service screens in these tests are read from, both
        // directly and through tradeField.
        return TradeScreen.getInstance();
    }

    /** The stand-in's role on 草原 at (x, y), made before the game is entered (enterGame takes the account's first role). */
    private Role roleAt(int x, int y) {
        Role role = RoleService.addRole(app.server.accounts.get("test"), 1, "侠客", 0, 0, 0, 0);
        // Only the position is set here; the cell passed in decides which NPC a later bump walks
        // into.
        role.map = ShopService.MAP;
        role.x = x;
        role.y = y;
        return role;
    }

    /**
     * Enters the game with the role and waits for the walking view of its map, with random battles
     * off (草原 has monsters: a walk there may otherwise start a fast battle instead of a bump).
     */
    private Role enter(Role role) {
        app.enterGame("test", "123456");
        // The null check on page() must come first, because pages does not exist until the game
        // has been entered.
        app.waitUntil(() -> page() != null && page().childIndex == 4 && RoomScene.isDataLoaded(page()), 15000);
        try {
            // This goes through the session that enterGame opened, so it can only run after
            // entering. The checked IOException is rethrown unchecked so that callers need no
            // throws clause.
            BattleService.encounterRate(app.session(), 0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Waiting for the view to stop scrolling means that later key presses start from a settled
        // view.
        app.waitUntil(() -> RoomScene.scrollStep == 0, 15000);
        return role;
    }

    private static RoomScene page() {
        // Returns null until pages is created, so waitUntil conditions can poll before entering.
        // The cast assumes page 0 is a RoomScene.
        return game().pages == null ? null : (RoomScene) game().pages[0];
    }

    /** Walks into the NPC up-left of the hero, as a player does (a key press may stop short of it); waits for its service screen. */
    private void bump(String screen) {
        bump("UP", screen);
    }

    private void bump(String key, String screen) {
        // Presses stop as soon as any screen is pushed. The wait below then checks that the pushed
        // screen is the expected one, so a wrong NPC fails after 5 s instead of being pressed
        // past.
        for (int i = 0; i < 5 && Screen.peek() == null; i++) {
            app.key(key);
            app.waitFor(300);
        }
        app.waitUntil(() -> Screen.peek() != null && screen.equals(Screen.peek().screenName), 5000);
    }

    /** Presses key until the list's current item passes (at most 12 times). */
    private void moveTo(ItemMenu list, String key, Predicate<Sprite> wanted) {
        // A null current item, from an empty list or one still loading, counts as not wanted and
        // keeps the loop pressing.
        for (int i = 0; i < 12 && (list.currentItem() == null || !wanted.test(list.currentItem().getItem())); i++) {
            app.key(key);
        }
        // After 12 presses without a match this assertion fails the test at this step.
        assertTrue(wanted.test(list.currentItem().getItem()));
    }

    private int money() {
        // Client-side money. The tests compare it with role.bag.money to show that client and
        // server agree after each deal.
        return game().player.data.inventory.money;
    }

    private int count(String name) {
        ItemSlot2 slot = null;
        // Searches kinds 0, 1 and 2 in that order and stops at the first slot found.
        for (int kind = 0; kind < 3 && slot == null; kind++) {
            slot = GameHarness.slot(game().player.data.inventory, name, kind);
        }
        // Returns 0 when the name is in none of the kinds, so an item sold down to nothing reads
        // as 0 rather than failing.
        return slot == null ? 0 : slot.count;
    }

    @Test
    public void theShopSellsItsGoodsBuysTheBagsAndSellsBackButRefusesAnItemOfNoPrice() {
        Role role = enter(roleAt(7, 7));
        bump("tItem");
        app.key("FIRE");
        // The shop's four props must arrive before moveTo, because moveTo reads the list's current
        // item.
        app.waitUntil(() -> TradeScreen.context.data.inventory.props.size() == 4, 5000);
        moveTo(TradeScreen.context, "DOWN", item -> item.name.equals("红药"));
        // The baseline is taken after the list has loaded, just before the purchase, so the only
        // change measured is the buy.
        int money = money();
        app.key("SOFT1");
        app.waitUntil(() -> count("红药") == 6, 5000);
        // One 红药 costs 10 here. The later money checks in this test build on money - 10.
        assertEquals(money - 10, money());
        assertEquals(role.bag.money, money());

        // Back out of the buy list, then open the next row, whose list is the hero's own bag
        // (game().player).
        app.key("SOFT2");
        app.key("DOWN");
        app.key("FIRE");
        moveTo(game().player, "DOWN", item -> item.name.equals("新手礼包"));
        app.key("SOFT1");
        // 新手礼包 has no price, so the sale is refused with this alert and the count stays at 1.
        app.waitUntil(() -> "此物品无法卖出".equals(app.alertText()), 5000);
        assertEquals(1, count("新手礼包"));
        moveTo(game().player, "RIGHT", item -> item.name.equals("布衣"));
        app.key("SOFT1");
        app.waitUntil(() -> count("布衣") == 0, 5000);
        // Selling 布衣 credits 7, giving money - 10 + 7. The server then finds no 布衣 in its bag.
        assertEquals(money - 10 + 7, money());
        assertNull(PlayerService.find(role, 0, PlayerService.CLOTH.id));

        app.key("SOFT2");
        app.key("DOWN");
        app.key("FIRE");
        // This row lists the 布衣 just sold, so buying it back restores one on both client and
        // server.
        moveTo(TradeScreen.context, "DOWN", item -> item.name.equals("布衣"));
        app.key("SOFT1");
        app.waitUntil(() -> count("布衣") == 1, 5000);
        assertEquals(role.bag.money, money());
        assertEquals(1, PlayerService.find(role, 0, PlayerService.CLOTH.id).count);
    }

    @Test
    public void theInnRestoresHpAndMpForMoneyAndSetsTheReturnPointToTheHerosCell() {
        Role role = roleAt(13, 9);
        role.stats[Role.HP] = 20;
        role.stats[Role.MP] = 10;
        // Integer division of the missing HP plus missing MP. For example, with MAX_HP 100, MAX_MP
        // 50 and RESTORE_POINTS 10, the cost is (80 + 40) / 10 = 12.
        int cost = (role.stats[Role.MAX_HP] - 20 + role.stats[Role.MAX_MP] - 10) / ShopService.RESTORE_POINTS;
        // The HP and MP are lowered before entering, so that the client loads the reduced values.
        enter(role);
        int money = money();
        bump("tRelive");
        app.key("FIRE");
        RoleData player = game().player.getPlayer();
        // The player object is fetched once, and the wait polls its stats until the pairs match
        // after the paid restore.
        app.waitUntil(() -> player.getStat(2) == player.getStat(4) && player.getStat(3) == player.getStat(5), 5000);
        assertEquals(money - cost, money());
        assertEquals(role.bag.money, money());
        assertEquals(role.stats[Role.MAX_HP], role.stats[Role.HP]);

        // The second row sets the return point. The wait on sessionTag shows the client has taken
        // the answer.
        app.key("DOWN");
        app.key("FIRE");
        app.waitUntil(() -> ShopService.MAP.equals(game().player.sessionTag), 5000);
        // The server's return point must hold the map and the hero's current cell.
        assertEquals(ShopService.MAP, role.returnMap);
        assertEquals(game().player.actor.cellX, role.returnX);
        assertEquals(game().player.actor.cellY, game().player.sessionB);
    }

    @Test
    public void theNpcMenusTaskRowOffersItsTask() {
        Role role = enter(roleAt(13, 5));
        // Waits until the ELDER widget has its labels before bumping, so the NPC's menu rows are
        // filled when it opens.
        app.waitUntil(() -> page().findWidget(ShopService.ELDER).labels != null, 12000);
        bump("tNpc");
        // The first menu row shows the task title with a bracketed count.
        assertEquals("初入江湖 [0]", trade().menu.items[0][0]);
        app.key("FIRE");
        // FIRE opens the room's menu listing the task, and a second FIRE accepts it.
        app.waitUntil(() -> page().menuView != null && page().menuItems[0].contains("初入江湖"), 12000);
        app.key("FIRE");
        // Acceptance is checked on the server role, by the quest's title.
        app.waitUntil(() -> role.tasks.stream().anyMatch(task -> ((Items.Quest) task).title.equals("初入江湖")), 5000);
    }

    @Test
    public void aLearnedBookLeavesTheBagAndItsSkillIsListedUnderSkills() {
        enter(roleAt(10, 9));
        bump("tSkill");
        app.key("FIRE");
        app.key("FIRE");
        // Two FIREs open the skill master's list, which must hold its one book before buying.
        app.waitUntil(() -> TradeScreen.context.data.inventory.skills.size() == 1, 5000);
        app.key("SOFT1");
        // Buying the book puts 破甲斩 in the bag and pushes a TaskWidget prompt. SOFT1 on that prompt
        // learns the book.
        app.waitUntil(() -> count("破甲斩") == 1 && Screen.peek() instanceof TaskWidget, 5000);
        app.key("SOFT1");
        app.waitUntil(() -> "学习成功".equals(app.alertText()), 5000);
        assertEquals(0, count("破甲斩"));
        // Closes open screens, at most five presses, and stops once none is left.
        for (int i = 0; i < 5 && Screen.peek() != null; i++) {
            app.key("SOFT2");
        }
        // Opens the hero's menu and goes two rows down to reach the rSkill screen.
        app.key("SOFT1");
        app.key("DOWN");
        app.key("DOWN");
        app.key("FIRE");
        app.waitUntil(() -> Screen.peek() != null && "rSkill".equals(Screen.peek().screenName), 5000);
        // RIGHT moves to the second skill. The role begins with one skill, as the next test's size
        // check of 2 shows, so the learned book is second.
        app.key("RIGHT");
        assertEquals("破甲斩", game().player.getSelectedSkill().name);
    }

    @Test
    public void theSkillMasterSellsABookThatIsLearnedAndUpgradesALearnedSkill() {
        Role role = enter(roleAt(10, 9));
        bump("tSkill");
        app.key("FIRE");
        app.key("FIRE");
        app.waitUntil(() -> TradeScreen.context.data.inventory.skills.size() == 1, 5000);
        int money = money();
        app.key("SOFT1");
        app.waitUntil(() -> count("破甲斩") == 1 && Screen.peek() instanceof TaskWidget, 5000);
        // The book costs 40. The money checks below build on money - 40.
        assertEquals(money - 40, money());
        app.key("SOFT1");
        app.waitUntil(() -> "学习成功".equals(app.alertText()), 5000);
        // The starting skill plus the learned 破甲斩.
        assertEquals(2, role.skills.size());

        // Dismisses every prompt still on top. The SOFT2 after the loop then backs out to the
        // master's menu rows.
        while (Screen.peek() instanceof TaskWidget) {
            app.key("SOFT2");
        }
        app.key("SOFT2");
        app.key("DOWN");
        app.key("DOWN");
        app.key("FIRE");
        // The upgrade row lists learned skills, so its source must hold both before moveTo.
        app.waitUntil(() -> TradeScreen.context.itemSource != null && TradeScreen.context.itemSource.skills.size() == 2, 5000);
        moveTo(TradeScreen.context, "RIGHT", item -> item.name.equals("破甲斩"));
        app.key("SOFT1");
        app.waitUntil(() -> money() == money - 40 - ShopService.UPGRADE_COST, 5000);
        assertEquals(role.bag.money, money());
        // The upgraded skill is at index 1, and its first stat goes to 2.
        assertEquals(2, ((Items.Skill) role.skills.get(1)).stats[0]);

        // UP from here reaches the sell row, which lists the hero's bag.
        app.key("SOFT2");
        app.key("UP");
        app.key("FIRE");
        moveTo(game().player, "DOWN", item -> item.name.equals("红药"));
        app.key("SOFT1");
        app.waitUntil(() -> "卖出成功".equals(app.alertText()), 5000);
        assertEquals(0, count("红药"));
        // The 5 * 2 credit is the sale of the whole 红药 stack, so the count falls to 0 and the
        // server has none left.
        assertEquals(money - 40 - ShopService.UPGRADE_COST + 5 * 2, money());
        assertEquals(role.bag.money, money());
        assertNull(PlayerService.find(role, 1, PlayerService.RED_POTION.id));
    }

    @Test
    public void aPlayerTradeIsCancelledThenExchangesItemsMoneyAndAMountOnceBothConfirm() throws Exception {
        // The role keeps its default position and map, and the trade partner is the map's bot.
        Role role = enter(RoleService.addRole(app.server.accounts.get("test"), 1, "侠客", 0, 0, 0, 0));
        app.waitUntil(() -> page().choiceById(MapService.BOT_ID) != null, 12000);
        // The first request is accepted and then cancelled with SOFT2. The server must then report
        // no trade open.
        TradeService.botAsks(app.session());
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 12000);
        app.key("SOFT1");
        app.waitUntil(() -> Screen.peek() != null && "tPlayer".equals(Screen.peek().screenName), 5000);
        app.key("SOFT2");
        app.waitUntil(() -> Screen.peek() == null && !TradeService.trading(app.session()), 5000);

        int money = money();
        TradeService.botAsks(app.session());
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 12000);
        app.key("SOFT1");
        app.waitUntil(() -> Screen.peek() != null && "tPlayer".equals(Screen.peek().screenName), 5000);
        // DOWN then FIRE opens the item picker on the hero's bag, where the typed "1" offers one
        // 布衣.
        app.key("DOWN");
        app.key("FIRE");
        moveTo(game().player, "RIGHT", item -> item.name.equals("布衣"));
        app.key("1");
        app.key("FIRE");
        app.key("DOWN");
        app.key("DOWN");
        // After two DOWNs the keys "1" and "0" type a money offer of 10. Three UPs then return to
        // the mount row.
        app.key("1");
        app.key("0");
        for (int i = 0; i < 3; i++) {
            app.key("UP");
        }
        app.key("FIRE");
        // FIRE is repeated until the screen records the offered mount, at most three times beyond
        // the first.
        for (int i = 0; i < 3 && tradeField("ownPet") == null; i++) {
            app.key("FIRE");
        }
        assertEquals(1, ((Horse) tradeField("ownPet")).id);
        app.key("SOFT1");
        // SOFT1 confirms this side. The trade reaches phase 2 once the bot has also chosen.
        app.waitUntil(() -> tradeState() == 2, 12000);
        // SOFT2 at phase 2 drops the trade back to 0, so both sides must choose again before the
        // final SOFT1.
        app.key("SOFT2");
        app.waitUntil(() -> tradeState() == 0, 5000);
        app.key("SOFT1");
        app.waitUntil(() -> tradeState() == 2, 12000);
        app.key("SOFT1");
        app.waitUntil(() -> Screen.peek() == null, 12000);
        // Gives 10 and receives BOT_MONEY. The 3 in the 蓝药 check is the role's starting stack
        // before the bot's potions are added.
        assertEquals(money - 10 + TradeService.BOT_MONEY, money());
        assertEquals(role.bag.money, money());
        assertEquals(0, count("布衣"));
        assertEquals(3 + TradeService.BOT_POTIONS, count("蓝药"));
        assertNull(game().player.getPlayer().horses[0]);
        assertNull(PlayerService.find(role, 0, PlayerService.CLOTH.id));
        // The mount left both the client's slot and every server horse slot.
        assertTrue(role.horses.stream().noneMatch(horse -> horse != null));
    }

    @Test
    public void aGuildIsCreatedThroughItsNameFormThenItsInfoAndPurchaseLogAreAsked() {
        Role role = roleAt(7, 13);
        // Enough for GUILD_COST plus 100 spare, and a TOKEN in the bag. The checks below show both
        // are used up.
        role.bag.money = ShopService.GUILD_COST + 100;
        PlayerService.add(role, ShopService.TOKEN, 1, false, 0);
        enter(role);
        int money = money();
        bump("tFaction");
        app.key("FIRE");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 5000);
        app.key("SOFT1");
        // SOFT1 leaves the canvas for a native form. The name is typed at one point and the submit
        // button is tapped at (60, 305).
        app.waitUntil(() -> !app.canvasShown(), 5000);
        app.type(120, 25, "青龙会");
        app.tap(60, 305);
        app.waitUntil(() -> "创建帮派成功!".equals(app.alertText()), 5000);
        assertEquals("青龙会", role.guild);
        // The guild name appears both on the server role and in the client player's extra field.
        assertEquals("青龙会", game().player.getPlayer().extra);
        assertEquals(money - ShopService.GUILD_COST, money());
        assertNull(PlayerService.find(role, 1, ShopService.TOKEN.id));

        // The form must close and the canvas return before the hero can walk again.
        app.waitUntil(() -> app.canvasShown() && Screen.peek() == null, 5000);
        // On the second visit the NPC is reached by walking RIGHT.
        bump("RIGHT", "tFaction");
        app.key("DOWN");
        app.key("FIRE");
        // The info row's alert names the hero as guild leader.
        app.waitUntil(() -> app.alertText() != null && app.alertText().contains("帮主：" + role.name), 5000);
        app.waitUntil(app::canvasShown, 5000);
        app.key("UP");
        // Back on the canvas, UP then repeated FIREs until the screen has created its input field.
        // The last FIRE asks for the purchase log, which is empty for this role.
        for (int i = 0; i < 3 && tradeField("inputField") == null; i++) {
            app.key("FIRE");
            app.waitFor(500);
        }
        app.key("FIRE");
        app.waitUntil(() -> app.alertText() != null && app.alertText().contains("无道具购买记录"), 5000);
    }

    @Test
    public void soulsAreSwappedForAPieceOfTheSoulKeepersList() {
        Role role = roleAt(10, 5);
        // role.money is a different field from role.bag.money. The soul armour's price is paid
        // from this one, and the client's player.money mirrors it.
        role.money = 100;
        enter(role);
        bump("tFetch");
        app.key("FIRE");
        app.waitUntil(() -> TradeScreen.context.data.inventory.equipments.size() == 1, 5000);
        app.key("SOFT1");
        app.waitUntil(() -> count("魂甲") == 1, 5000);
        assertEquals(100 - ShopService.SOUL_ARMOUR.price, game().player.getPlayer().money);
        assertEquals(role.money, game().player.getPlayer().money);
        assertEquals(1, PlayerService.find(role, 0, ShopService.SOUL_ARMOUR.id).count);
    }

    @Test
    public void theSmithDecomposesRefinesUpgradesAndForgesPiecesOfTheBag() {
        Role role = roleAt(4, 9);
        Items.Equip purple = new Items.Equip(2901, "紫金剑", "紫色的剑", 15, 4, 7, 80);
        // Both swords are given a value at stats[3], 3 and 1, before they go into the bag.
        purple.stats[3] = 3;
        Items.Equip green = new Items.Equip(2902, "青锋剑", "绿色的剑", 5, 4, 7, 40);
        green.stats[3] = 1;
        PlayerService.add(role, purple, 1, false, 0);
        PlayerService.add(role, green, 1, false, 0);
        role.bag.money = 200;
        enter(role);
        bump("tSmith");
        app.key("DOWN");
        // lastY is the row the smith screen recorded on FIRE. Row 1 decomposes the 紫金剑 into 玄铁.
        press("FIRE", () -> (Integer) tradeField("lastY") == 1);
        app.key("SOFT1");
        app.waitUntil(() -> count("玄铁") == 1 && count("紫金剑") == 0, 5000);
        // The charge is 15 times DECOMPOSE_COST. The factor 15 matches the 紫金剑's fourth
        // constructor argument.
        assertEquals(200 - 15 * ShopService.DECOMPOSE_COST, money());

        app.key("DOWN");
        app.key("DOWN");
        // Row 3 refines the 青锋剑 into 精华 for a flat REFINE_COST.
        press("FIRE", () -> (Integer) tradeField("lastY") == 3);
        app.key("SOFT1");
        app.waitUntil(() -> count("精华") == 1 && count("青锋剑") == 0, 5000);
        assertEquals(200 - 15 * ShopService.DECOMPOSE_COST - ShopService.REFINE_COST, money());

        app.key("DOWN");
        // Row 4 upgrades a piece of the bag. 布衣 is chosen and the TaskWidget prompt confirms it,
        // using up the ruby.
        press("FIRE", () -> (Integer) tradeField("lastY") == 4);
        moveTo(game().player, "DOWN", item -> item.name.equals("布衣"));
        app.key("SOFT1");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 5000);
        app.key("SOFT1");
        app.waitUntil(() -> count("红宝石") == 0, 5000);
        // The upgraded 布衣's stats[1] becomes 2 on the client, and the server bag has no ruby left.
        assertEquals(2, ((Equipment) game().player.data.inventory.findByName("布衣", 0, 0).getItem()).stats[1]);
        assertNull(PlayerService.find(role, 1, PlayerService.RUBY.id));

        app.waitUntil(() -> Screen.peek() != null && "tSmith".equals(Screen.peek().screenName), 5000);
        // SOFT2 returns lastY to -1. Two UPs then reach row 2, where forging steps through its
        // detail panel, choice panel and input before the last FIRE.
        press("SOFT2", () -> (Integer) tradeField("lastY") == -1);
        app.key("UP");
        app.key("UP");
        press("FIRE", () -> (Integer) tradeField("lastY") == 2);
        press("FIRE", () -> tradeField("detailPanel") != null);
        press("FIRE", () -> tradeField("choicePanel") != null);
        press("FIRE", () -> (Boolean) tradeField("visible"));
        app.key("FIRE");
        app.waitUntil(() -> count("铁盔") == 1, 5000);
        // The 3 is the role's starting 草药, of which the helm uses HELM_HERBS.
        assertEquals(3 - ShopService.HELM_HERBS, count("草药"));
        assertEquals(1, PlayerService.find(role, 0, ShopService.IRON_HELM.id).count);
    }

    /** Two 火元素 in the role's bag, entered, put into 铁匠's element upgrade (2 of them); returns the element. */
    private Items.Equip twoElementsAtTheSmith(Role role) {
        Items.Equip fire = new Items.Equip(2903, "火元素", "一级元素", 1, -2, 7, 20);
        PlayerService.add(role, fire, 2, false, 0);
        enter(role);
        bump("tSmith");
        // Row 0 is the element upgrade. Typing "2" puts both elements in, and FIRE confirms and
        // hides the input.
        press("FIRE", () -> (Integer) tradeField("lastY") == 0);
        press("FIRE", () -> (Boolean) tradeField("visible"));
        app.key("2");
        app.key("FIRE");
        app.waitUntil(() -> !(Boolean) tradeField("visible"), 5000);
        return fire;
    }

    @Test
    public void theSmithMakesOneElementOfTheNextLevelFromTwo() {
        Role role = roleAt(4, 9);
        Items.Equip fire = twoElementsAtTheSmith(role);
        int money = money();
        app.key("SOFT1");
        app.waitUntil(() -> count("火元素") == 1, 5000);
        ItemSlot2 made = game().player.data.inventory.findByName("火元素", 0, 0);
        // The element made has stats[1] of 2, one level above the pair used.
        assertEquals(2, ((Equipment) made.getItem()).stats[1]);
        assertEquals(money - 2 * ShopService.ELEMENT_COST, money());
        assertEquals(role.bag.money, money());
        // Exactly one 火元素 entry is left on the server, and it is not the original object, so a new
        // item was made.
        assertEquals(1, role.bag.equipment.stream().filter(entry -> ((Items.Entry) entry).item != fire
                && ((Items.Equip) ((Items.Entry) entry).item).name.equals("火元素")).count());
    }

    @Test
    public void anElementUpgradeWithoutTheMoneyFailsAndUsesUpTheElementsOnBothSides() {
        Role role = roleAt(4, 9);
        // With no money the upgrade fails, yet both elements are gone on client and server and
        // money stays 0.
        role.bag.money = 0;
        twoElementsAtTheSmith(role);
        app.key("SOFT1");
        app.waitUntil(() -> "锻造失败".equals(app.alertText()), 5000);
        assertEquals(0, money());
        assertEquals(0, count("火元素"));
        assertEquals(null, PlayerService.find(role, 0, 2903));
    }

    @Test
    public void theMarketIsSearchedBoughtFromAndTakesItemsAndAMountThatComeBack() {
        Role role = enter(roleAt(4, 13));
        int money = money();
        bump("tChecker");
        app.key("DOWN");
        // Row 1 is the search. It opens a native form, and the tap submits it. The result must
        // list exactly one item.
        press("FIRE", () -> !app.canvasShown());
        app.tap(60, 305);
        app.waitUntil(() -> tradeField("items") != null && ((ItemSlot2[]) tradeField("items")).length == 1, 5000);
        choose("详细信息");
        // 详细信息 shows the seller, which is the bot's name. SOFT1 dismisses it and clears busy.
        app.waitUntil(() -> (Boolean) tradeField("busy"), 5000);
        assertEquals(MapService.BOT_NAME, tradeField("message"));
        app.key("SOFT1");
        app.waitUntil(() -> !(Boolean) tradeField("busy"), 5000);
        choose("物品属性");
        app.waitUntil(() -> ((ItemSlot2[]) tradeField("items"))[0].getItem().description != null, 5000);
        choose("购买");
        // Buys a quantity of 1 for BOT_HELM_PRICE.
        app.key("1");
        app.key("SOFT1");
        app.waitUntil(() -> count("铁盔") == 1, 5000);
        assertEquals(money - ShopService.BOT_HELM_PRICE, money());
        assertEquals(role.bag.money, money());
        app.waitUntil(app::canvasShown, 5000);

        app.key("SOFT2");
        // Backs out to stage -1, then UP and FIRE enter stage 0, the consignment flow, through its
        // confirm dialog.
        app.waitUntil(() -> (Integer) tradeField("stage") == -1, 5000);
        app.key("UP");
        press("FIRE", () -> (Integer) tradeField("stage") == 0);
        press("FIRE", () -> tradeField("confirmDialog") != null);
        app.key("DOWN");
        app.key("DOWN");
        press("FIRE", () -> (Boolean) tradeField("visible"));
        moveTo(game().player, "DOWN", item -> item.name.equals("布衣"));
        app.key("SOFT1");
        // The keys "5" and "0" price the 布衣 at 50. Four DOWNs and FIREs reach the mount, priced at
        // 30 by the keys "3" and "0".
        app.key("5");
        app.key("0");
        for (int i = 0; i < 4; i++) {
            app.key("DOWN");
        }
        press("FIRE", () -> tradeField("detailView") != null && ((DepotMenu) tradeField("detailView")).busy3);
        press("FIRE", () -> tradeField("pendingPet") != null);
        app.key("3");
        app.key("0");
        app.key("SOFT1");
        // Integer division of both prices. For example, a FEE_RATE of 10 gives (50 + 30) / 10 = 8.
        int fee = (50 + 30) / ShopService.FEE_RATE;
        app.waitUntil(() -> count("布衣") == 0 && money() == money - ShopService.BOT_HELM_PRICE - fee, 5000);
        assertEquals(role.bag.money, money());
        assertNull(game().player.getPlayer().horses[0]);

        app.waitUntil(app::canvasShown, 5000);
        app.key("DOWN");
        app.key("DOWN");
        // Stage 2 lists the hero's own listings. Its extraCards hold the consigned mount.
        press("FIRE", () -> (Integer) tradeField("stage") == 2);
        app.waitUntil(() -> tradeField("extraCards") != null && ((Horse[]) tradeField("extraCards")).length == 1, 5000);
        app.key("DOWN");
        choose("物品属性");
        app.waitUntil(() -> ((DepotMenu) tradeField("detailView")).cardView != null, 5000);
        assertEquals("小白马", ((Horse[]) tradeField("extraCards"))[0].name);
        // Cancelling the mount first returns it to slot 0 and empties extraCards. A second cancel
        // takes back the 布衣.
        choose("取消寄售");
        app.waitUntil(() -> game().player.getPlayer().horses[0] != null && ((Horse[]) tradeField("extraCards")).length == 0, 5000);
        app.waitUntil(app::canvasShown, 5000);
        choose("取消寄售");
        app.waitUntil(() -> count("布衣") == 1, 5000);
        assertEquals(1, PlayerService.find(role, 0, PlayerService.CLOTH.id).count);
        // Exactly one server horse slot is filled again.
        assertEquals(1, role.horses.stream().filter(horse -> horse != null).count());
    }

    @Test
    public void theMatchmakerMarriesTheLeaderToHisPartnerForARingAndPartsThemAgain() throws Exception {
        Role role = RoleService.addRole(app.server.accounts.get("test"), 1, "侠客", 0, 0, 0, 0);
        // No map is set, so the role is at this cell on its default map.
        role.x = 14;
        role.y = 8;
        Items.Prop ring = new Items.Prop(1301, Items.Prop.PLAIN, "红宝石戒指", "结婚戒指", 100);
        PlayerService.add(role, ring, 1, false, 0);
        enter(role);
        // The bot's request at cell 13, 4 is accepted with SOFT1. The team then has two members,
        // and the marriage needs that.
        MapService.botAsks(app.session(), 13, 4);
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget, 12000);
        app.key("SOFT1");
        app.waitUntil(() -> game().player.tracker.members.size() == 2, 12000);
        bump("tmarriage");
        press("FIRE", () -> tradeField("ringMenu") != null);
        press("SOFT1", () -> tradeField("confirmMenu") != null);
        int money = money();
        app.key("SOFT1");
        // The title comes from the partner's name. The ring is taken and the FLOWER_PRICE is paid
        // on the server.
        app.waitUntil(() -> role.title.equals(MapService.BOT_NAME + "的夫君"), 5000);
        assertNull(PlayerService.find(role, 1, ring.id));
        assertEquals(money - ShopService.FLOWER_PRICE, role.bag.money);

        bump("tmarriage");
        // The second row's prompt parts the pair, which clears the title.
        app.key("DOWN");
        press("FIRE", () -> Screen.peek() instanceof TaskWidget);
        app.key("SOFT1");
        app.waitUntil(() -> role.title.isEmpty(), 5000);
    }

    /** Opens the market row's action menu and picks the action with that label. */
    private void choose(String label) {
        press("SOFT1", () -> tradeField("actionMenu") != null);
        ScrollList menu = (ScrollList) tradeField("actionMenu");
        // Compares the label in column 0 of the selected row, pressing DOWN at most three times
        // before SOFT1 picks the selected row.
        for (int i = 0; i < 3 && !label.equals(menu.items[menu.selectedIndex][0]); i++) {
            app.key("DOWN");
        }
        app.key("SOFT1");
    }

    /** Presses key until the condition holds (a press while the game is busy may go unseen), at most three times. */
    private void press(String key, java.util.function.BooleanSupplier until) {
        for (int i = 0; i < 3 && !until.getAsBoolean(); i++) {
            app.key(key);
            app.waitFor(300);
        }
        // Fails here if the condition never held, so a stuck screen stops the test at this step.
        assertTrue(until.getAsBoolean());
    }

    /** The player trade's phase: 0 choosing, 1 this side chose, 2 both chose, 3 confirmed. */
    private int tradeState() {
        return (Integer) tradeField("maxQuantity");
    }

    private Object tradeField(String name) {
        try {
            // Looks only at fields declared in TradeScreen itself, read from the singleton. A
            // missing name fails as an IllegalStateException at the calling step.
            java.lang.reflect.Field field = TradeScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(trade());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
