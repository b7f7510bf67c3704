package stubserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The NPC services of the stand-in server (the client's TradeScreen): the NPCs that offer them stand
 * on 草原 (MapService.MAPS "1_101"), one for each kind of service screen (the NPC's kind picks the
 * screen the client opens when the player bumps into it). Each request is answered from the
 * server's state: the shops' goods, the role's bag and money (Role.bag), the session's buy-back
 * list. A refused request: cmd 1, utf reason.
 * 8/2 goods, 10/1 buy, 10/2 sell (商人); 8/5 restore, 8/6 return point (店小二); 老者's menu offers his
 * task (its 3/7 marker).
 */
public final class ShopService implements Service {
    /** The map the service NPCs stand on. */
    public static final String MAP = "1_101";
    /** NPC kinds (the nibble TradeScreen.onHide reads): 2 shop, 8 inn. */
    public static final int SHOP = 2, INN = 8;
    public static final String MERCHANT = "商人", INNKEEPER = "店小二", ELDER = "老者";
    /** The HP and MP points the inn restores for each piece of money. */
    public static final int RESTORE_POINTS = 2;
    /** The goods of each shop NPC, as its 8/2 list; the list's limit id is the keeper's id. */
    static final Map<String, Records.Bag> GOODS = new LinkedHashMap<>();
    private static final Map<String, Integer> KEEPERS = new LinkedHashMap<>();

    static {
        MapService.GameMap map = MapService.MAPS.get(MAP);
        map.npcs.add(npc(MERCHANT, 6, 8, SHOP));
        map.npcs.add(npc(INNKEEPER, 12, 8, INN));
        map.npcs.add(new MapService.Npc(ELDER, 12, 4, -1, -1, 3, 0, "func onTalk()\nendfunc", "初入江湖"));
        Records.Bag goods = new Records.Bag();
        goods.props.add(new Items.Entry(PlayerService.RED_POTION, 99, false, 0));
        goods.props.add(new Items.Entry(PlayerService.BLUE_POTION, 99, false, 0));
        goods.equipment.add(new Items.Entry(PlayerService.SWORD, 1, false, 0));
        GOODS.put(MERCHANT, goods);
        KEEPERS.put(MERCHANT, 1);
    }

    /** A service NPC standing on (x, y) with no talk cell and no script of its own. */
    private static MapService.Npc npc(String name, int x, int y, int kind) {
        MapService.Npc npc = new MapService.Npc(name, x, y, -1, -1, 2, 0, "func onTalk()\nendfunc", null);
        npc.kind = kind;
        return npc;
    }

    @Override
    public void register(StubServer server) {
        server.on(8, 2, this::goods);
        server.on(10, 1, this::buy);
        server.on(10, 2, this::sell);
        server.on(8, 5, this::restore);
        server.on(8, 6, this::returnPoint);
    }

    // ---- the shop ----

    /** 8/2: utf NPC → i32 limit id (the keeper's), the goods as an ItemBag. No such shop: an empty one. */
    private void goods(Session session, Request request, Reply reply) throws IOException {
        String npc = request.readUTF();
        Records.Bag goods = GOODS.getOrDefault(npc, new Records.Bag());
        reply.writeInt(KEEPERS.getOrDefault(npc, 0));
        Records.bag(reply, goods);
    }

    /**
     * 10/1: i32 keeper (-1: buy back), i32 kind, i32 bound, i32 item id, i32 count, i32 time limit →
     * i32 currency (0 money), i32 unit price, i32 time limit. The price (Sprite.price) times the
     * count leaves the money; a bought-back item leaves the session's buy-back list.
     */
    private void buy(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int keeper = request.readInt();
        int kind = request.readInt();
        boolean bound = request.readInt() == 1;
        int id = request.readInt();
        int count = request.readInt();
        int limit = request.readInt();
        Records.Bag from = keeper == -1 ? buyBack(session) : goods(keeper);
        Items.Entry entry = from == null ? null : find(from, kind, id, bound, limit);
        if (entry == null || count <= 0 || keeper == -1 && count > entry.count) {
            refuse(reply, "没有这件商品");
            return;
        }
        int price = price(entry.item);
        if (role.bag.money < price * count) {
            refuse(reply, "金钱不足");
            return;
        }
        role.bag.money -= price * count;
        if (keeper == -1) {
            put(from, entry.item, -count, bound, limit);
        }
        put(role.bag, entry.item, count, bound, limit);
        reply.writeInt(0);
        reply.writeInt(price);
        reply.writeInt(limit);
    }

    /**
     * 10/2: utf NPC, i32 kind, i32 bound, i32 item id, i32 count, i32 time limit → i32 unit price (a
     * quarter of the item's price), paid into the money; the items go to the session's buy-back
     * list. An item of price 0 or a time-limited one is not bought.
     */
    private void sell(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readUTF();
        int kind = request.readInt();
        boolean bound = request.readInt() == 1;
        int id = request.readInt();
        int count = request.readInt();
        int limit = request.readInt();
        Items.Entry entry = find(role.bag, kind, id, bound, limit);
        if (entry == null || count <= 0 || count > entry.count) {
            refuse(reply, "您没有这么多物品");
            return;
        }
        if (price(entry.item) == 0 || limit > 0) {
            refuse(reply, "此物品无法卖出");
            return;
        }
        int unit = price(entry.item) / 4;
        put(role.bag, entry.item, -count, bound, limit);
        put(buyBack(session), entry.item, count, bound, limit);
        role.bag.money += unit * count;
        reply.writeInt(unit);
    }

    // ---- the inn ----

    /** 8/5: utf NPC → i32 cost: HP and MP are full again, one piece of money for each RESTORE_POINTS points restored. */
    private void restore(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int cost = (role.stats[Role.MAX_HP] - role.stats[Role.HP] + role.stats[Role.MAX_MP] - role.stats[Role.MP]) / RESTORE_POINTS;
        if (role.bag.money < cost) {
            refuse(reply, "金钱不足");
            return;
        }
        role.bag.money -= cost;
        role.stats[Role.HP] = role.stats[Role.MAX_HP];
        role.stats[Role.MP] = role.stats[Role.MAX_MP];
        reply.writeInt(cost);
    }

    /** 8/6: utf NPC, utf map id, i32 x, i32 y → empty: the role's return point. An unknown map: refused. */
    private void returnPoint(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readUTF();
        String map = request.readUTF();
        if (!MapService.MAPS.containsKey(map)) {
            refuse(reply, "无法在此设置回城点");
            return;
        }
        role.returnMap = map;
        role.returnX = request.readInt();
        role.returnY = request.readInt();
    }

    private static Records.Bag goods(int keeper) {
        for (Map.Entry<String, Integer> entry : KEEPERS.entrySet()) {
            if (entry.getValue() == keeper) {
                return GOODS.get(entry.getKey());
            }
        }
        return null;
    }

    private static Records.Bag buyBack(Session session) {
        return (Records.Bag) session.data.computeIfAbsent("buyBack", k -> new Records.Bag());
    }

    // ---- bags ----

    /** The price of an item (what the client reads as Sprite.price; a skill book's is its cost). */
    static int price(Records.Body item) {
        return item instanceof Items.Equip ? ((Items.Equip) item).price
                : item instanceof Items.Prop ? ((Items.Prop) item).price : ((Items.Skill) item).stats[3];
    }

    static int id(Records.Body item) {
        return item instanceof Items.Equip ? ((Items.Equip) item).id
                : item instanceof Items.Prop ? ((Items.Prop) item).id : ((Items.Skill) item).id;
    }

    static List<Records.Body> list(Records.Bag bag, int kind) {
        return kind == 0 ? bag.equipment : kind == 1 ? bag.props : bag.skills;
    }

    static int kind(Records.Body item) {
        return item instanceof Items.Equip ? 0 : item instanceof Items.Prop ? 1 : 2;
    }

    /** The entry of an item with this bound flag and time limit, or null. */
    static Items.Entry find(Records.Bag bag, int kind, int id, boolean bound, int limit) {
        for (Records.Body body : list(bag, kind)) {
            Items.Entry entry = (Items.Entry) body;
            if (id(entry.item) == id && (kind != 0 || entry.bound == bound) && entry.limit == limit) {
                return entry;
            }
        }
        return null;
    }

    /** Adds (a negative count takes) items to the entry of the same item, bound flag and time limit, as ItemBag.addItem does. */
    static void put(Records.Bag bag, Records.Body item, int count, boolean bound, int limit) {
        List<Records.Body> list = list(bag, kind(item));
        Items.Entry entry = find(bag, kind(item), id(item), bound, limit);
        if (entry != null) {
            entry.count += count;
            if (entry.count <= 0) {
                list.remove(entry);
            }
        } else if (count > 0) {
            list.add(new Items.Entry(item, count, bound, limit));
        }
    }

    static Role role(Session session) {
        Role role = RoleService.current(session);
        if (role == null) {
            throw new IllegalStateException("no role in the game on session " + session.id);
        }
        return role;
    }

    static void refuse(Reply reply, String reason) throws IOException {
        reply.cmd = 1;
        reply.writeUTF(reason);
    }
}
