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

import stubserver.Items;
import stubserver.PlayerService;
import stubserver.Role;
import stubserver.RoleService;
import stubserver.ShopService;

/** Issue [J]: the NPC service screens and the player trade, against the stand-in's ShopService NPCs on 草原. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {
    @Rule
    public GameHarness app = new GameHarness();

    private static MainCanvas game() {
        return MainMIDlet.gameEngine;
    }

    private static TradeScreen trade() {
        return TradeScreen.getInstance();
    }

    /** The stand-in's role on 草原 at (x, y), made before the game is entered (enterGame takes the account's first role). */
    private Role roleAt(int x, int y) {
        Role role = RoleService.addRole(app.server.accounts.get("test"), 1, "侠客", 0, 0, 0, 0);
        role.map = ShopService.MAP;
        role.x = x;
        role.y = y;
        return role;
    }

    /** Enters the game with the role and waits for the walking view of its map. */
    private Role enter(Role role) {
        app.enterGame("test", "123456");
        app.waitUntil(() -> page() != null && page().childIndex == 4 && RoomScene.isDataLoaded(page()), 15000);
        return role;
    }

    private static RoomScene page() {
        return game().pages == null ? null : (RoomScene) game().pages[0];
    }

    /** Walks into the NPC up-left of the hero, as a player does (a key press may stop short of it); waits for its service screen. */
    private void bump(String screen) {
        for (int i = 0; i < 5 && Screen.peek() == null; i++) {
            app.key("UP");
            app.waitFor(300);
        }
        app.waitUntil(() -> Screen.peek() != null && screen.equals(Screen.peek().screenName), 5000);
    }

    /** Presses key until the list's current item passes (at most 12 times). */
    private void moveTo(ItemMenu list, String key, Predicate<Sprite> wanted) {
        for (int i = 0; i < 12 && (list.currentItem() == null || !wanted.test(list.currentItem().getItem())); i++) {
            app.key(key);
        }
        assertTrue(wanted.test(list.currentItem().getItem()));
    }

    private int money() {
        return game().player.data.inventory.money;
    }

    private int count(String name) {
        ItemSlot2 slot = null;
        for (int kind = 0; kind < 3 && slot == null; kind++) {
            slot = game().player.data.inventory.findByName(name, kind, 0);
        }
        return slot == null ? 0 : slot.count;
    }

    @Test
    public void theShopSellsItsGoodsBuysTheBagsAndSellsBackButRefusesAnItemOfNoPrice() {
        Role role = enter(roleAt(7, 9));
        bump("tItem");
        app.key("FIRE");
        app.waitUntil(() -> TradeScreen.context.data.inventory.props.size() == 2, 5000);
        moveTo(TradeScreen.context, "DOWN", item -> item.name.equals("红药"));
        int money = money();
        app.key("SOFT1");
        app.waitUntil(() -> count("红药") == 6, 5000);
        assertEquals(money - 10, money());
        assertEquals(role.bag.money, money());

        app.key("SOFT2");
        app.key("DOWN");
        app.key("FIRE");
        moveTo(game().player, "DOWN", item -> item.name.equals("新手礼包"));
        app.key("SOFT1");
        app.waitUntil(() -> "此物品无法卖出".equals(app.alertText()), 5000);
        assertEquals(1, count("新手礼包"));
        moveTo(game().player, "RIGHT", item -> item.name.equals("布衣"));
        app.key("SOFT1");
        app.waitUntil(() -> count("布衣") == 0, 5000);
        assertEquals(money - 10 + 7, money());
        assertNull(PlayerService.find(role, 0, PlayerService.CLOTH.id));

        app.key("SOFT2");
        app.key("DOWN");
        app.key("FIRE");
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
        int cost = (role.stats[Role.MAX_HP] - 20 + role.stats[Role.MAX_MP] - 10) / ShopService.RESTORE_POINTS;
        enter(role);
        int money = money();
        bump("tRelive");
        app.key("FIRE");
        RoleData player = game().player.getPlayer();
        app.waitUntil(() -> player.getStat(2) == player.getStat(4) && player.getStat(3) == player.getStat(5), 5000);
        assertEquals(money - cost, money());
        assertEquals(role.bag.money, money());
        assertEquals(role.stats[Role.MAX_HP], role.stats[Role.HP]);

        app.key("DOWN");
        app.key("FIRE");
        app.waitUntil(() -> ShopService.MAP.equals(game().player.sessionTag), 5000);
        assertEquals(ShopService.MAP, role.returnMap);
        assertEquals(game().player.actor.cellX, role.returnX);
        assertEquals(game().player.actor.cellY, game().player.sessionB);
    }
}
