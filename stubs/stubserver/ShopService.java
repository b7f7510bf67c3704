package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The NPC services of the stand-in server (the client's TradeScreen): the NPCs that offer them stand
 * on 草原 (MapService.MAPS "1_101"), one for each kind of service screen (the NPC's kind picks the
 * screen the client opens when the player bumps into it). Each request is answered from the
 * server's state: the shops' goods, the role's bag and money (Role.bag), the session's buy-back
 * list. A refused request: cmd 1, utf reason.
 * 8/2 goods, 10/1 buy, 10/2 sell (商人, whose sales to a guild's members go into the guild's purchase log; 技能师 sells skill books, one list per job, and upgrades the
 * learned skills: 8/3, 8/4; 6/3 learns a book); 8/5 restore, 8/6 return point (店小二); 老者's menu offers
 * his task (its 3/7 marker); 15/3 swaps monster souls (Role.money) for an equipment piece of 魂魄师's
 * 8/2 list; 铁匠 upgrades elements (17/11: two alike, or one and a 元素升级石, make one of the next
 * level), decomposes (17/21), refines (17/25), upgrades (17/26 preview, 17/27) and forges (17/22
 * recipes, 17/23) equipment; 寄售商 keeps the consignment market (16/1 put items and a mount up for a fee,
 * 16/2 search, 16/3 buy, 16/4 the player's own, 16/5 take one back, 16/6 details; 4/5, 5/4, 6/5 and
 * 28/9 a listed item's or mount's record), which starts with 路人甲's listings; 月老 on 新手村 marries the
 * leader of a party of two to the partner of the other sex (23/1, for a ring and bouquets of flowers) and
 * parts them again (23/4); 21/1 creates a guild (帮主, for a 将军令 and money), 21/16 tells of the
 * player's guild, 21/15 lists its purchases of a day, of ten days or of a month (帮派管家).
 */
public final class ShopService implements Service {
    /** The map the service NPCs stand on. */
    public static final String MAP = "1_101";
    /** NPC kinds (the nibble TradeScreen.onEnter reads): 2 shop, 8 inn. */
    public static final int SHOP = 2, SKILLS = 3, SOULS = 4, MARKET = 5, SMITH = 6, INN = 8, GUILD = 9, MARRIAGE = 11;
    public static final String MERCHANT = "商人", MASTER = "技能师", INNKEEPER = "店小二", ELDER = "老者",
            GUILD_MASTER = "帮主", GUILD_STEWARD = "帮派管家", SOUL_KEEPER = "魂魄师";
    /** What 魂魄师 swaps for souls: its price is in souls (a battle's monsters give 1 to 5 each). */
    public static final Items.Equip SOUL_ARMOUR = new Items.Equip(2101, "魂甲", "以魂魄炼成的护甲", 1, -1, 2, 2);
    public static final String SMITH_NAME = "铁匠";
    /** What decomposing gives; what refining gives (one for each colour grade of the piece). */
    public static final Items.Equip IRON = new Items.Equip(2201, "玄铁", "分解装备所得的材料", 1, -1, 7, 5);
    public static final Items.Prop ESSENCE = new Items.Prop(1201, Items.Prop.PLAIN, "精华", "精炼装备所得", 5);
    /** A forge recipe: {job, body slot step (TradeScreen.levelSteps), level} → the piece and its material. */
    public static final Items.Equip IRON_HELM = new Items.Equip(2202, "铁盔", "铁匠打造的头盔", 15, -1, 0, 60);
    public static final int[] IRON_HELM_RECIPE = {0, 0, 15};
    public static final int HELM_HERBS = 2;
    public static final String BROKER = "寄售商", MATCHMAKER = "月老";
    /** 月老 stands on 新手村, where 路人甲 walks. A wedding costs this much money for each flower of the bouquet. */
    public static final int FLOWER_PRICE = 1;
    /** The first of the rings 月老 asks for (the client's list), and what founding a guild asks for; 商人 sells both. */
    public static final Items.Prop RING = new Items.Prop(1301, Items.Prop.PLAIN, "红宝石戒指", "结婚戒指", 50),
            TOKEN = new Items.Prop(1302, Items.Prop.PLAIN, "将军令", "创建帮派所需", 50);
    /** The market's fee: a tenth of the listed value, at least 1. 路人甲's mount on the market. */
    public static final int FEE_RATE = 10, BOT_HORSE = 7, BOT_HORSE_PRICE = 100, BOT_HELM_PRICE = 40;
    public static final String BOT_HORSE_NAME = "黑风驹";
    /** An element upgrade costs this much for each level of the new element. */
    public static final int ELEMENT_COST = 10;
    /** Decomposing costs this much for each level of the piece; refining this much for each colour grade. */
    public static final int DECOMPOSE_COST = 2, REFINE_COST = 10;
    /**
     * What creating a guild costs, with a TOKEN (as the client's dialog says); a guild's level and
     * contribution, and what its next level asks.
     */
    public static final int GUILD_COST = 10000, GUILD_LEVEL = 1, GUILD_CONTRIBUTION = 0, GUILD_NEXT_MONEY = 5000,
            GUILD_NEXT_CONTRIBUTION = 100;
    /** The guilds: name → leader; each guild's purchases: {buyer, yyyyMMdd, item, count}. */
    private final Map<String, String> guilds = new LinkedHashMap<>();
    /** A consignment: its id, seller, item (a Records.Body item, or a horse), type (0-2, 8 a mount), count, unit price, time limit, times. */
    static final class Listing {
        int id;
        String seller;
        Records.Body item;
        int type;
        int count;
        int price;
        int limit;
        long start = System.currentTimeMillis();
        long end = start + 3L * 24 * 3600 * 1000;
    }

    /** The consignment market: 路人甲's helmet and mount, then what players put up. */
    private final List<Listing> market = new ArrayList<>();
    private int nextListing = 1;

    {
        listing(MapService.BOT_NAME, IRON_HELM, 0, 1, BOT_HELM_PRICE, 0);
        listing(MapService.BOT_NAME, out -> MapService.horse(out, BOT_HORSE, BOT_HORSE_NAME), 8, 1, BOT_HORSE_PRICE, 0);
    }

    /** The id of the next upgraded piece. */
    private int nextPieceId = 2301;
    private final Map<String, List<String[]>> purchases = new LinkedHashMap<>();
    /** The skill master's books: one for each job (TradeScreen.classNames), its 8/2 list "技能师" + job. */
    public static final String[] JOBS = {"狂战士", "武士", "神射手", "道士"};
    public static final Items.Skill[] BOOKS = {
        new Items.Skill(3101, "破甲斩", "狂战士的重击", 1, 1, 8), new Items.Skill(3102, "连环刺", "武士的快攻", 1, 1, 8),
        new Items.Skill(3103, "穿云箭", "神射手的远射", 1, 1, 8), new Items.Skill(3104, "五雷咒", "道士的法术", 1, 1, 12),
    };
    /** A skill's next level costs this much money for each level it has; level 5 is the highest. */
    public static final int UPGRADE_COST = 20, MAX_LEVEL = 5;
    /** The HP and MP points the inn restores for each piece of money. */
    public static final int RESTORE_POINTS = 2;
    /** The goods of each shop NPC, as its 8/2 list; the list's limit id is the keeper's id. */
    static final Map<String, Records.Bag> GOODS = new LinkedHashMap<>();
    private static final Map<String, Integer> KEEPERS = new LinkedHashMap<>();

    static {
        MapService.GameMap map = MapService.MAPS.get(MAP);
        map.npcs.add(npc(MERCHANT, 6, 6, SHOP));
        map.npcs.add(npc(MASTER, 9, 8, SKILLS));
        map.npcs.add(npc(INNKEEPER, 12, 8, INN));
        map.npcs.add(npc(SOUL_KEEPER, 9, 4, SOULS));
        map.npcs.add(npc(SMITH_NAME, 3, 8, SMITH));
        map.npcs.add(npc(BROKER, 3, 12, MARKET));
        MapService.MAPS.get(MapService.START_MAP).npcs.add(npc(MATCHMAKER, 13, 7, MARRIAGE));
        // A guild NPC's menu is picked by bits 2-3 of its packed step nibble (TradeScreen.initUpgradeMenu): 4 create, 5 info.
        map.npcs.add(guildNpc(GUILD_MASTER, 6, 12, 4));
        map.npcs.add(guildNpc(GUILD_STEWARD, 8, 12, 5));
        map.npcs.add(new MapService.Npc(ELDER, 12, 4, -1, -1, 3, 0, "func onTalk()\nendfunc", "初入江湖"));
        Records.Bag goods = new Records.Bag();
        goods.props.add(new Items.Entry(PlayerService.RED_POTION, 99, false, 0));
        goods.props.add(new Items.Entry(PlayerService.BLUE_POTION, 99, false, 0));
        goods.props.add(new Items.Entry(RING, 99, false, 0));
        goods.props.add(new Items.Entry(TOKEN, 99, false, 0));
        goods.equipment.add(new Items.Entry(PlayerService.SWORD, 1, false, 0));
        GOODS.put(MERCHANT, goods);
        KEEPERS.put(MERCHANT, 1);
        Records.Bag soulGoods = new Records.Bag();
        soulGoods.equipment.add(new Items.Entry(SOUL_ARMOUR, 1, false, 0));
        GOODS.put(SOUL_KEEPER, soulGoods);
        KEEPERS.put(SOUL_KEEPER, 6);
        for (int i = 0; i < JOBS.length; i++) {
            BOOKS[i].price = 40;
            Records.Bag books = new Records.Bag();
            books.skills.add(new Items.Entry(BOOKS[i], 1, false, 0));
            GOODS.put(MASTER + JOBS[i], books);
            KEEPERS.put(MASTER + JOBS[i], 2 + i);
        }
    }

    /** A service NPC standing on (x, y) with no talk cell and no script of its own. */
    private static MapService.Npc npc(String name, int x, int y, int kind) {
        MapService.Npc npc = new MapService.Npc(name, x, y, -1, -1, 2, 0, "func onTalk()\nendfunc", null);
        npc.kind = kind;
        return npc;
    }

    private static MapService.Npc guildNpc(String name, int x, int y, int menu) {
        MapService.Npc npc = new MapService.Npc(name, x, y, -1, -1, 3, menu, "func onTalk()\nendfunc", null);
        npc.kind = GUILD;
        return npc;
    }

    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on(8, 2, this::goods);
        server.on(10, 1, this::buy);
        server.on(10, 2, this::sell);
        server.on(6, 3, this::learn);
        server.on(8, 3, this::upgrades);
        server.on(8, 4, this::upgrade);
        server.on(15, 3, this::swapSouls);
        server.on(17, 11, this::upgradeElement);
        server.on(17, 21, this::decompose);
        server.on(17, 25, this::refine);
        server.on(17, 26, this::upgradePreview);
        server.on(17, 27, this::upgradePiece);
        server.on(17, 22, this::recipes);
        server.on(17, 23, this::forge);
        server.on(8, 5, this::restore);
        server.on(8, 6, this::returnPoint);
        server.on(16, 1, this::consign);
        server.on(16, 2, this::search);
        server.on(16, 3, this::buyListing);
        server.on(16, 4, this::ownListings);
        server.on(16, 5, this::cancelListing);
        server.on(16, 6, this::listingDetail);
        server.on(4, 5, this::listedItem);
        server.on(5, 4, this::listedItem);
        server.on(6, 5, this::listedItem);
        server.on(28, 9, this::listedItem);
        server.on(23, 1, this::marry);
        server.on(23, 4, this::divorce);
        server.on(21, 1, this::createGuild);
        server.on(21, 15, this::guildPurchases);
        server.on(21, 16, this::guildInfo);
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
     * i32 currency (0 money), i32 unit price, i32 time limit (a skill book: empty). The price (Sprite.price) times the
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
            refuse(session, reply, "没有这件商品");
            return;
        }
        int price = price(entry.item);
        if (role.bag.money < price * count) {
            refuse(session, reply, "金钱不足");
            return;
        }
        role.bag.money -= price * count;
        if (keeper == -1) {
            put(from, entry.item, -count, bound, limit);
        }
        put(role.bag, entry.item, count, bound, limit);
        if (!role.guild.isEmpty() && keeper != -1) {
            purchases.computeIfAbsent(role.guild, g -> new ArrayList<>()).add(new String[] {role.name,
                new SimpleDateFormat("yyyyMMdd").format(new Date()), name(entry.item), String.valueOf(count)});
        }
        if (kind != 2) {
            reply.writeInt(0);
            reply.writeInt(price);
            reply.writeInt(limit);
        }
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
            refuse(session, reply, "您没有这么多物品");
            return;
        }
        if (price(entry.item) == 0 || limit > 0) {
            refuse(session, reply, "此物品无法卖出");
            return;
        }
        int unit = price(entry.item) / 4;
        put(role.bag, entry.item, -count, bound, limit);
        put(buyBack(session), entry.item, count, bound, limit);
        role.bag.money += unit * count;
        reply.writeInt(unit);
    }

    // ---- the skill master ----

    /**
     * 6/3: i32 skill id → the learned skill (Skill, id first), the used book as an ItemBag stream:
     * the book leaves the bag and the skill is learned. No such book, or learned: refused.
     */
    private void learn(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        Items.Entry book = PlayerService.find(role, 2, request.readInt());
        if (book == null || learned(role, ((Items.Skill) book.item).id) != null) {
            refuse(reply, book == null ? "没有这本技能书" : "已经学会这个技能了");
            return;
        }
        put(role.bag, book.item, -1, false, book.limit);
        role.skills.add(book.item);
        book.item.write(reply);
        Records.Bag used = new Records.Bag();
        used.skills.add(new Items.Entry(book.item, 1, false, book.limit));
        Records.bag(reply, used);
    }

    /** 8/3: utf NPC → i32 n, n× the learned skills below MAX_LEVEL as they are one level up (Skill, id first). */
    private void upgrades(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        List<Items.Skill> next = new ArrayList<>();
        for (Records.Body body : role.skills) {
            Items.Skill skill = (Items.Skill) body;
            if (skill.stats[0] < MAX_LEVEL) {
                next.add(nextLevel(skill));
            }
        }
        reply.writeInt(next.size());
        for (Items.Skill skill : next) {
            skill.write(reply);
        }
    }

    /** 8/4: utf NPC, i32 skill id, i32 effect type → i32 cost (UPGRADE_COST × its level): the skill is a level up. */
    private void upgrade(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readUTF();
        Items.Skill skill = learned(role, request.readInt());
        int cost = skill == null ? 0 : UPGRADE_COST * skill.stats[0];
        if (skill == null || skill.stats[0] >= MAX_LEVEL || role.bag.money < cost) {
            refuse(session, reply, skill == null ? "没有学会这个技能" : role.bag.money < cost ? "金钱不足" : "技能已经是最高级");
            return;
        }
        role.bag.money -= cost;
        role.skills.set(role.skills.indexOf(skill), nextLevel(skill));
        reply.writeInt(cost);
    }

    private static Items.Skill learned(Role role, int id) {
        for (Records.Body body : role.skills) {
            if (((Items.Skill) body).id == id) {
                return (Items.Skill) body;
            }
        }
        return null;
    }

    /** The skill one level up: its MP cost rises by a fifth. */
    private static Items.Skill nextLevel(Items.Skill skill) {
        Items.Skill next = new Items.Skill(skill.id, skill.name, skill.desc, skill.type, skill.stats[0] + 1,
                skill.stats[3] + skill.stats[3] / 5);
        next.effect = skill.effect;
        next.price = skill.price;
        return next;
    }

    // ---- soul swap ----

    /**
     * 15/3: utf NPC, i32 equipment id, i32 swap index → the piece (Equipment, id first), i32 bound (0):
     * its price in souls leaves Role.money. Not on the NPC's list, or too few souls: refused.
     */
    private void swapSouls(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        Records.Bag goods = GOODS.get(request.readUTF());
        Items.Entry entry = goods == null ? null : find(goods, 0, request.readInt(), false, 0);
        if (entry == null || role.money < price(entry.item)) {
            refuse(session, reply, entry == null ? "没有这件装备" : "魂魄不足");
            return;
        }
        role.money -= price(entry.item);
        put(role.bag, entry.item, 1, false, 0);
        entry.item.write(reply);
        reply.writeInt(0);
    }

    // ---- the smith ----

    /**
     * 17/11: utf NPC, i32 1, i32 element id, i32 count, i32 bound, i32 n, n× (i32 prop id, i32 count: a
     * 保护石, a 元素升级石) → the element of the next level (Equipment, a new id), i32 bound, i32 cost
     * (ELEMENT_COST × its level): two elements, or one and a 元素升级石, are used up. Else: a failed
     * forge (cmd 1, i32 0), its reason a [系统] line.
     */
    private void upgradeElement(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readUTF();
        request.readInt();
        int id = request.readInt();
        int count = request.readInt();
        boolean bound = request.readInt() == 1;
        Items.Entry stone = null;
        Items.Entry protector = null;
        for (int n = request.readInt(); n > 0; n--) {
            Items.Entry extra = PlayerService.find(role, 1, request.readInt());
            request.readInt();
            stone = extra != null && name(extra.item).equals("元素升级石") ? extra : stone;
            protector = extra != null && name(extra.item).equals("保护石") ? extra : protector;
        }
        Items.Entry element = find(role.bag, 0, id, bound, 0);
        Items.Equip old = element == null ? null : (Items.Equip) element.item;
        int cost = old == null ? 0 : ELEMENT_COST * (old.stats[1] + 1);
        if (old == null || old.stats[2] != -2 || element.count < count || count == 1 && stone == null
                || count != 1 && count != 2 || role.bag.money < cost) {
            // The smith reads a refusal as a failed forge (i32 the money taken: none) and takes off its
            // bag what one uses up: the 保护石 alone, else the elements and the 元素升级石. So does this bag.
            systemLine(session, old != null && role.bag.money < cost ? "金钱不足" : "不符合锻造规则");
            reply.cmd = 1;
            reply.writeInt(0);
            if (protector != null) {
                put(role.bag, protector.item, -1, false, protector.limit);
            } else if (old != null) {
                put(role.bag, old, -Math.min(count, element.count), bound, 0);
                if (stone != null) {
                    put(role.bag, stone.item, -1, false, stone.limit);
                }
            }
            return;
        }
        Items.Equip next = old.copy(nextPieceId++);
        next.stats[1]++;
        next.stats[6] += 5;
        put(role.bag, old, -count, bound, 0);
        if (count == 1) {
            put(role.bag, stone.item, -1, false, stone.limit);
        }
        put(role.bag, next, 1, bound, 0);
        role.bag.money -= cost;
        next.write(reply);
        reply.writeInt(bound ? 1 : 0);
        reply.writeInt(cost);
    }

    /**
     * 17/21: i32 id, i32 bound, i32 time limit → i32 cost (DECOMPOSE_COST × level), the material
     * (Equipment 玄铁): the piece (orange or purple, level 15 or more) is gone. Else: refused.
     */
    private void decompose(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        Items.Entry piece = find(role.bag, 0, request.readInt(), request.readInt() == 1, request.readInt());
        Items.Equip equip = piece == null ? null : (Items.Equip) piece.item;
        int cost = equip == null ? 0 : DECOMPOSE_COST * equip.stats[1];
        if (equip == null || equip.stats[3] < 3 || equip.stats[1] < 15 || role.bag.money < cost) {
            refuse(session, reply, equip != null && role.bag.money < cost ? "金钱不足" : "该装备不能分解");
            return;
        }
        role.bag.money -= cost;
        put(role.bag, equip, -1, piece.bound, piece.limit);
        put(role.bag, IRON, 1, piece.bound, 0);
        reply.writeInt(cost);
        IRON.write(reply);
    }

    /**
     * 17/25: i32 id, i32 bound, i32 time limit → i32 cost (REFINE_COST × colour), the prop 精华, i32
     * count (the colour grade): the piece (not white) is gone. Else: refused.
     */
    private void refine(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        Items.Entry piece = find(role.bag, 0, request.readInt(), request.readInt() == 1, request.readInt());
        Items.Equip equip = piece == null ? null : (Items.Equip) piece.item;
        int grade = equip == null ? 0 : equip.stats[3];
        if (equip == null || grade <= 0 || piece.limit > 0 || role.bag.money < REFINE_COST * grade) {
            refuse(session, reply, equip != null && grade > 0 && piece.limit == 0 ? "金钱不足" : "该装备不能精炼");
            return;
        }
        role.bag.money -= REFINE_COST * grade;
        put(role.bag, equip, -1, piece.bound, piece.limit);
        put(role.bag, ESSENCE, grade, false, 0);
        reply.writeInt(REFINE_COST * grade);
        ESSENCE.write(reply);
        reply.writeInt(grade);
    }

    /** 17/26: i32 id → the piece one level up (Equipment), utf what the upgrade takes (a 红宝石). Not in the bag: refused. */
    private void upgradePreview(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        Items.Entry piece = PlayerService.find(role, 0, request.readInt());
        if (piece == null) {
            refuse(session, reply, "没有这件装备");
            return;
        }
        upgraded((Items.Equip) piece.item).write(reply);
        reply.writeUTF("升级需要" + PlayerService.RUBY.name + "1个");
    }

    /**
     * 17/27: i32 id, i32 bound, i32 time limit → the new piece (Equipment, a new id), i32 bound, i32 n,
     * n× (i32 prop id, i32 count used): the old piece and one 红宝石 are gone. Without one: refused.
     */
    private void upgradePiece(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        Items.Entry piece = find(role.bag, 0, request.readInt(), request.readInt() == 1, request.readInt());
        Items.Entry ruby = PlayerService.find(role, 1, PlayerService.RUBY.id);
        if (piece == null || ruby == null) {
            refuse(session, reply, piece == null ? "没有这件装备" : "缺少" + PlayerService.RUBY.name);
            return;
        }
        Items.Equip next = upgraded((Items.Equip) piece.item);
        next.id = nextPieceId++;
        put(role.bag, piece.item, -1, piece.bound, piece.limit);
        put(role.bag, ruby.item, -1, false, ruby.limit);
        put(role.bag, next, 1, piece.bound, 0);
        next.write(reply);
        reply.writeInt(piece.bound ? 1 : 0);
        reply.writeInt(1);
        reply.writeInt(PlayerService.RUBY.id);
        reply.writeInt(1);
    }

    /** A piece one level up: its level and its damage or defence raised. */
    private static Items.Equip upgraded(Items.Equip piece) {
        Items.Equip next = piece.copy(piece.id);
        next.stats[1]++;
        next.stats[6] += 5;
        next.stats[9] += 2;
        return next;
    }

    /**
     * 17/22: i32 job, i32 level, i32 body slot step → i32 n, n× (the piece (Equipment), i32 m, m×
     * (utf material, i32 count)): the recipes for them (铁盔 for 狂战士's helmets of level 15).
     */
    private void recipes(Session session, Request request, Reply reply) throws IOException {
        int job = request.readInt();
        int level = request.readInt();
        int step = request.readInt();
        boolean helm = job == IRON_HELM_RECIPE[0] && step == IRON_HELM_RECIPE[1] && level == IRON_HELM_RECIPE[2];
        reply.writeInt(helm ? 1 : 0);
        if (helm) {
            IRON_HELM.write(reply);
            reply.writeInt(1);
            reply.writeUTF(PlayerService.HERB.name);
            reply.writeInt(HELM_HERBS);
        }
    }

    /** 17/23: i32 piece id → the piece (Equipment): its materials leave the bag. Too few: refused. */
    private void forge(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        Items.Entry herbs = PlayerService.find(role, 1, PlayerService.HERB.id);
        if (request.readInt() != IRON_HELM.id || herbs == null || herbs.count < HELM_HERBS) {
            refuse(session, reply, "材料不足");
            return;
        }
        put(role.bag, herbs.item, -HELM_HERBS, false, herbs.limit);
        put(role.bag, IRON_HELM, 1, false, 0);
        IRON_HELM.write(reply);
    }

    // ---- the inn ----

    /** 8/5: utf NPC → i32 cost: HP and MP are full again, one piece of money for each RESTORE_POINTS points restored. */
    private void restore(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int cost = (role.stats[Role.MAX_HP] - role.stats[Role.HP] + role.stats[Role.MAX_MP] - role.stats[Role.MP]) / RESTORE_POINTS;
        if (role.bag.money < cost) {
            refuse(session, reply, "金钱不足");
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
            refuse(session, reply, "无法在此设置回城点");
            return;
        }
        role.returnMap = map;
        role.returnX = request.readInt();
        role.returnY = request.readInt();
    }

    // ---- the consignment market ----

    private Listing listing(String seller, Records.Body item, int type, int count, int price, int limit) {
        Listing listing = new Listing();
        listing.id = nextListing++;
        listing.seller = seller;
        listing.item = item;
        listing.type = type;
        listing.count = count;
        listing.price = price;
        listing.limit = limit;
        market.add(listing);
        return listing;
    }

    private Listing listing(int id) {
        for (Listing listing : market) {
            if (listing.id == id) {
                return listing;
            }
        }
        return null;
    }

    /**
     * 16/1: utf NPC, i32 n, n× (i32 item id, i32 kind (8 a mount), i32 count, i32 unit price, i32 time
     * limit) → i32 fee (FEE_RATE: a tenth of the value, at least 1): the items and the mount leave the
     * role and are listed. What it lacks, a price of 0 or too little money for the fee: refused.
     */
    private synchronized void consign(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readUTF();
        List<int[]> wanted = new ArrayList<>();
        int value = 0;
        for (int n = request.readInt(); n > 0; n--) {
            int[] entry = {request.readInt(), request.readInt(), request.readInt(), request.readInt(), request.readInt()};
            wanted.add(entry);
            value += entry[2] * entry[3];
        }
        int fee = Math.max(1, value / FEE_RATE);
        for (int[] entry : wanted) {
            Items.Entry held = entry[1] == 8 ? null : find(role.bag, entry[1], entry[0], false, entry[4]);
            boolean has = entry[1] == 8 ? horse(role, entry[0]) >= 0 : held != null && held.count >= entry[2];
            if (!has || entry[3] <= 0 || role.bag.money < fee) {
                refuse(session, reply, !has ? "您没有这么多物品" : entry[3] <= 0 ? "寄售物品的单价不能为0!" : "金钱不足");
                return;
            }
        }
        for (int[] entry : wanted) {
            if (entry[1] == 8) {
                Records.Body horse = role.horses.get(horse(role, entry[0]));
                role.horses.set(horse(role, entry[0]), null);
                listing(role.name, horse, 8, 1, entry[3], 0);
            } else {
                Items.Entry held = find(role.bag, entry[1], entry[0], false, entry[4]);
                put(role.bag, held.item, -entry[2], false, entry[4]);
                listing(role.name, held.item, entry[1], entry[2], entry[3], entry[4]);
            }
        }
        role.bag.money -= fee;
        reply.writeInt(fee);
    }

    /**
     * 16/2: utf NPC, i32 category (an equipment slot; -1 props, -2 skill books, -4 mounts), i32 lowest
     * level, i32 highest (-1: any), i32 colour (-1: any), utf name keyword → the listings that match
     * (rows as 16/4 writes them).
     */
    private synchronized void search(Session session, Request request, Reply reply) throws IOException {
        request.readUTF();
        int category = request.readInt();
        int low = request.readInt();
        int high = request.readInt();
        int colour = request.readInt();
        String keyword = request.readUTF();
        List<Listing> found = new ArrayList<>();
        for (Listing listing : market) {
            int level = listing.item instanceof Items.Equip ? ((Items.Equip) listing.item).stats[1]
                    : listing.item instanceof Items.Prop ? ((Items.Prop) listing.item).level : 0;
            boolean kind = category == -4 ? listing.type == 8 : category == -1 ? listing.type == 1
                    : category == -2 ? listing.type == 2 : listing.type == 0 && ((Items.Equip) listing.item).stats[5] == category;
            boolean levels = (low < 0 || level >= low) && (high < 0 || level <= high);
            boolean grade = colour < 0 || listing.type == 0 && ((Items.Equip) listing.item).stats[3] == colour;
            if (kind && levels && grade && listingName(listing).contains(keyword)) {
                found.add(listing);
            }
        }
        rows(reply, found);
    }

    /** 16/4 → the player's own listings: i32 n, n× (i32 id, i32 type, i32 item id, utf name, type 8: i32 0, i32 price; else i32 count, i32 price). */
    private synchronized void ownListings(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        List<Listing> own = new ArrayList<>();
        for (Listing listing : market) {
            if (listing.seller.equals(role.name)) {
                own.add(listing);
            }
        }
        rows(reply, own);
    }

    private static void rows(Reply reply, List<Listing> listings) throws IOException {
        reply.writeInt(listings.size());
        for (Listing listing : listings) {
            reply.writeInt(listing.id);
            reply.writeInt(listing.type);
            reply.writeInt(listingItemId(listing));
            reply.writeUTF(listingName(listing));
            reply.writeInt(listing.type == 8 ? 0 : listing.count);
            reply.writeInt(listing.price);
        }
    }

    /**
     * 16/3: utf NPC, i32 listing, i32 count → the item's record (a mount's: Horse): it is the role's,
     * for count × the unit price; the seller, if a player of the stand-in, gets the money. Too much
     * asked, too little money: refused.
     */
    private synchronized void buyListing(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readUTF();
        Listing listing = listing(request.readInt());
        int count = request.readInt();
        if (listing == null || count <= 0 || count > listing.count || role.bag.money < listing.price * count
                || listing.type == 8 && !role.horses.contains(null)) {
            refuse(session, reply, listing == null || count > listing.count ? "该物品已经售出" : "金钱不足");
            return;
        }
        role.bag.money -= listing.price * count;
        Role seller = named(listing.seller);
        if (seller != null) {
            seller.bag.money += listing.price * count;
        }
        takeListing(role, listing, count);
        listing.item.write(reply);
    }

    /** 16/5: utf NPC, i32 listing → the item's record: the player's own listing is back in the bag (or stable). */
    private synchronized void cancelListing(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readUTF();
        Listing listing = listing(request.readInt());
        if (listing == null || !listing.seller.equals(role.name)) {
            refuse(session, reply, "没有这件寄售物品");
            return;
        }
        takeListing(role, listing, listing.count);
        listing.item.write(reply);
    }

    private void takeListing(Role role, Listing listing, int count) {
        if (listing.type == 8) {
            role.horses.set(role.horses.indexOf(null), listing.item);
        } else {
            put(role.bag, listing.item, count, false, listing.limit);
        }
        listing.count -= count;
        if (listing.count <= 0) {
            market.remove(listing);
        }
    }

    /** 16/6: utf NPC, i32 listing → utf name, i32 unit price, i32 count, i64 start, i64 end (ms), utf seller. */
    private synchronized void listingDetail(Session session, Request request, Reply reply) throws IOException {
        request.readUTF();
        Listing listing = listing(request.readInt());
        if (listing == null) {
            refuse(session, reply, "该物品已经售出");
            return;
        }
        reply.writeUTF(listingName(listing));
        reply.writeInt(listing.price);
        reply.writeInt(listing.count);
        reply.writeLong(listing.start);
        reply.writeLong(listing.end);
        reply.writeUTF(listing.seller);
    }

    /**
     * 4/5, 5/4, 6/5: i32 item id, i32 time limit → a listed equipment piece, prop or skill's record, i32
     * time limit (a skill: none); 28/9: i32 horse id → a listed mount's record. Not listed: refused.
     */
    private synchronized void listedItem(Session session, Request request, Reply reply) throws IOException {
        int id = request.readInt();
        int type = request.group == 4 ? 0 : request.group == 5 ? 1 : request.group == 6 ? 2 : 8;
        for (Listing listing : market) {
            if (listing.type == type && listingItemId(listing) == id) {
                listing.item.write(reply);
                if (type < 2) {
                    reply.writeInt(listing.limit);
                }
                return;
            }
        }
        refuse(session, reply, "没有这件物品");
    }

    private static int listingItemId(Listing listing) throws IOException {
        return listing.type == 8 ? MapService.horseId(listing.item) : id(listing.item);
    }

    private static String listingName(Listing listing) throws IOException {
        if (listing.type != 8) {
            return name(listing.item);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        listing.item.write(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        in.readInt();
        return in.readUTF();
    }

    /** The index of the role's horse with that id, or -1. */
    static int horse(Role role, int id) throws IOException {
        for (int i = 0; i < role.horses.size(); i++) {
            if (role.horses.get(i) != null && MapService.horseId(role.horses.get(i)) == id) {
                return i;
            }
        }
        return -1;
    }

    // ---- marriage ----

    /**
     * 23/1: utf ring (a prop of the bag), utf "捧花", utf flowers → empty: the player, leading a party of
     * two with a partner of the other sex, is married to the partner (both titles name the other); the
     * ring and FLOWER_PRICE × flowers money are gone. Else: refused.
     */
    private void marry(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        String ring = request.readUTF();
        request.readUTF();
        int flowers = Integer.parseInt(request.readUTF());
        List<Role> party = MapService.partyOf(server, role);
        Items.Entry held = null;
        for (Records.Body body : role.bag.props) {
            held = name(((Items.Entry) body).item).equals(ring) ? (Items.Entry) body : held;
        }
        if (party.size() != 2 || party.get(0) != role || party.get(1).gender == role.gender || held == null
                || role.bag.money < flowers * FLOWER_PRICE || !role.title.isEmpty()) {
            refuse(session, reply, party.size() != 2 || party.get(0) != role ? "您的队伍里没有您的另一半"
                    : held == null ? "没有" + ring : role.bag.money < flowers * FLOWER_PRICE ? "金钱不足" : "无法结婚");
            return;
        }
        Role partner = party.get(1);
        put(role.bag, held.item, -1, false, held.limit);
        role.bag.money -= flowers * FLOWER_PRICE;
        role.title = partner.name + "的夫君";
        partner.title = role.name + "的娘子";
    }

    /** 23/4 → empty: the player and the partner named in its title are married no more. Not married: refused. */
    private void divorce(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        if (!role.title.endsWith("的夫君") && !role.title.endsWith("的娘子")) {
            refuse(reply, "您还没有结婚");
            return;
        }
        Role partner = named(role.title.substring(0, role.title.length() - 3));
        role.title = "";
        if (partner != null) {
            partner.title = "";
        }
    }

    /** The role of that name in the game on the stand-in (路人甲 too), or null. */
    private Role named(String name) {
        if (name.equals(MapService.BOT_NAME)) {
            return MapService.player(server, MapService.BOT_ID);
        }
        synchronized (server) {
            for (Session other : server.sessions()) {
                Role role = RoleService.current(other);
                if (role != null && role.name.equals(name)) {
                    return role;
                }
            }
        }
        return null;
    }

    // ---- guilds ----

    /**
     * 21/1: utf name → i32 cost (GUILD_COST): the player leads the new guild; a TOKEN leaves the bag
     * (5/2 push). In a guild, a taken or empty name, no TOKEN, too little money: refused.
     */
    private void createGuild(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        String name = request.readUTF().trim();
        Items.Entry token = PlayerService.find(role, 1, TOKEN.id);
        if (!role.guild.isEmpty() || name.isEmpty() || guilds.containsKey(name) || token == null
                || role.bag.money < GUILD_COST) {
            refuse(session, reply, !role.guild.isEmpty() ? "您已经有帮派了" : token == null ? "没有" + TOKEN.name
                    : role.bag.money < GUILD_COST ? "金钱不足" : "帮派名称不可用");
            return;
        }
        guilds.put(name, role.name);
        role.guild = name;
        role.bag.money -= GUILD_COST;
        PlayerService.take(session, role, TOKEN, 1);
        reply.writeInt(GUILD_COST);
    }

    /**
     * 21/16 → i32 level, i32 contribution, utf leader, i32 n (the props the next level asks), i32 money,
     * i32 contribution it asks, n× (utf prop, i32 count). Not in a guild: refused.
     */
    private void guildInfo(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        if (!guilds.containsKey(role.guild)) {
            refuse(session, reply, "您还没有帮派");
            return;
        }
        reply.writeInt(GUILD_LEVEL);
        reply.writeInt(GUILD_CONTRIBUTION);
        reply.writeUTF(guilds.get(role.guild));
        reply.writeInt(1);
        reply.writeInt(GUILD_NEXT_MONEY);
        reply.writeInt(GUILD_NEXT_CONTRIBUTION);
        reply.writeUTF("将军令");
        reply.writeInt(1);
    }

    /**
     * 21/15: i32 option (0 today, 1 the last ten days, 2 the month given), utf yyyyMM → i32 n, n× (utf
     * buyer, utf day, utf item, i32 count): the guild's purchases then. Not in a guild: refused.
     */
    private void guildPurchases(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int option = request.readInt();
        String month = request.readUTF();
        if (!guilds.containsKey(role.guild)) {
            refuse(session, reply, "您还没有帮派");
            return;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        String today = day.format(new Date());
        String tenDaysAgo = day.format(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        List<String[]> found = new ArrayList<>();
        for (String[] purchase : purchases.getOrDefault(role.guild, List.of())) {
            if (option == 0 ? purchase[1].equals(today) : option == 1 ? purchase[1].compareTo(tenDaysAgo) > 0
                    : purchase[1].startsWith(month)) {
                found.add(purchase);
            }
        }
        reply.writeInt(found.size());
        for (String[] purchase : found) {
            reply.writeUTF(purchase[0]);
            reply.writeUTF(purchase[1]);
            reply.writeUTF(purchase[2]);
            reply.writeInt(Integer.parseInt(purchase[3]));
        }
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

    /** The price of an item (what the client charges: Sprite.price; a skill book's Sprite.rarity). */
    static int price(Records.Body item) {
        return item instanceof Items.Equip ? ((Items.Equip) item).price
                : item instanceof Items.Prop ? ((Items.Prop) item).price : ((Items.Skill) item).price;
    }

    static int id(Records.Body item) {
        return item instanceof Items.Equip ? ((Items.Equip) item).id
                : item instanceof Items.Prop ? ((Items.Prop) item).id : ((Items.Skill) item).id;
    }

    static String name(Records.Body item) {
        return item instanceof Items.Equip ? ((Items.Equip) item).name
                : item instanceof Items.Prop ? ((Items.Prop) item).name : ((Items.Skill) item).name;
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

    /**
     * A refusal whose reason the service screen does not read (TradeScreen's failure handler shows
     * nothing): the reason also comes as the server's system message, a [系统] line of the chat
     * line (12/-2: i32 0, utf text, i32 0), with the client's next poll.
     */
    static void refuse(Session session, Reply reply, String reason) throws IOException {
        refuse(reply, reason);
        systemLine(session, reason);
    }

    static void systemLine(Session session, String reason) throws IOException {
        Reply line = session.push(12, -2);
        line.writeInt(0);
        line.writeUTF(reason);
        line.writeInt(0);
    }
}
