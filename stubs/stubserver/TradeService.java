package stubserver;

import java.io.IOException;

/**
 * The player trade of the stand-in server (the client's tPlayer screen), with 路人甲, the simulated
 * player of MapService: he asks to trade (MapService.botAsks 10/-5), the client accepts (10/6, which
 * MapService answers), or the player asks him (10/5) and he accepts at once (10/6 push). Then 10/8
 * puts the player's offer (money, items, a mount) and 路人甲 answers with his (10/-8 push: BOT_MONEY
 * money and BOT_POTIONS 蓝药); 10/11 takes the offer back; 10/9 confirms, and as 路人甲 has confirmed
 * too, the trade is done (10/10 push): the offers change hands in the role's state; 10/7 cancels.
 * Without an open trade: cmd 1, utf reason.
 */
public final class TradeService implements Service {
    /** What 路人甲 puts into the trade. */
    public static final int BOT_MONEY = 20, BOT_POTIONS = 2;
    private static final String TRADE = "trade", OFFER = "tradeOffer";

    /** The player's offer: money, the items (their bag entries' items, counts and time limits), the mount (-1 none). */
    static final class Offer {
        int money;
        final Records.Bag items = new Records.Bag();
        int mount = -1;
    }

    @Override
    public void register(StubServer server) {
        server.on(10, 8, this::offer);
        server.on(10, 9, this::confirm);
        server.on(10, 11, this::unlock);
        server.on(10, 7, this::cancel);
    }

    /** 路人甲 asks the session's player to trade (10/-5); the trade is open once the player accepts it. */
    public static void botAsks(Session session) throws IOException {
        MapService.botAsks(session, 10, -5);
        session.data.put(TRADE, MapService.BOT_ID);
    }

    /** 路人甲 accepts the player's request (10/5): the trade opens (10/6 push: i32 the requester, i32 路人甲). */
    public static void botAccepts(Session session, int requester) throws IOException {
        Reply push = session.push(10, 6);
        push.writeInt(requester);
        push.writeInt(MapService.BOT_ID);
        session.data.put(TRADE, MapService.BOT_ID);
    }

    /** Whether the session's player has a trade open (asked and not cancelled or done). */
    public static boolean trading(Session session) {
        return session.data.containsKey(TRADE);
    }

    /**
     * 10/8: i32 money, i32 n + n× (i32 id, i32 count, i32 time limit) for equipment, props and skills,
     * i32 mount id (-1) → empty. What the role lacks: refused. 路人甲 puts his offer (10/-8: ItemBag,
     * i32 mount -1).
     */
    private void offer(Session session, Request request, Reply reply) throws IOException {
        Role role = ShopService.role(session);
        if (!session.data.containsKey(TRADE)) {
            ShopService.refuse(reply, "对方已经离开");
            return;
        }
        Offer offer = new Offer();
        offer.money = request.readInt();
        boolean held = offer.money <= role.bag.money;
        for (int kind = 0; kind < 3; kind++) {
            for (int n = request.readInt(); n > 0; n--) {
                int id = request.readInt();
                int count = request.readInt();
                int limit = request.readInt();
                Items.Entry entry = ShopService.find(role.bag, kind, id, false, limit);
                held &= entry != null && entry.count >= count;
                if (entry != null) {
                    ShopService.put(offer.items, entry.item, count, false, limit);
                }
            }
        }
        offer.mount = request.readInt();
        held &= offer.mount == -1 || ShopService.horse(role, offer.mount) >= 0;
        if (!held) {
            ShopService.refuse(reply, "您没有这么多物品");
            return;
        }
        session.data.put(OFFER, offer);
        Reply push = session.push(10, -8);
        Records.bag(push, botOffer());
        push.writeInt(-1);
    }

    /** 10/9 → empty; 路人甲 has confirmed: the offers change hands and the trade is done (10/10 push). */
    private void confirm(Session session, Request request, Reply reply) throws IOException {
        Role role = ShopService.role(session);
        Offer offer = (Offer) session.data.get(OFFER);
        if (offer == null) {
            ShopService.refuse(reply, "请先选择交易物品");
            return;
        }
        role.bag.money += BOT_MONEY - offer.money;
        for (int kind = 0; kind < 3; kind++) {
            for (Records.Body body : ShopService.list(offer.items, kind)) {
                Items.Entry entry = (Items.Entry) body;
                ShopService.put(role.bag, entry.item, -entry.count, false, entry.limit);
            }
        }
        ShopService.put(role.bag, PlayerService.BLUE_POTION, BOT_POTIONS, false, 0);
        if (offer.mount != -1) {
            role.horses.remove(ShopService.horse(role, offer.mount));
        }
        session.data.remove(OFFER);
        session.data.remove(TRADE);
        session.push(10, 10);
    }

    /** 10/11 → empty: the player's offer is taken back (both sides choose again). */
    private void unlock(Session session, Request request, Reply reply) throws IOException {
        session.data.remove(OFFER);
    }

    /** 10/7 → empty: the trade is over, nothing changes hands. */
    private void cancel(Session session, Request request, Reply reply) throws IOException {
        session.data.remove(OFFER);
        session.data.remove(TRADE);
    }

    private static Records.Bag botOffer() {
        Records.Bag bag = new Records.Bag();
        bag.money = BOT_MONEY;
        bag.props.add(new Items.Entry(PlayerService.BLUE_POTION, BOT_POTIONS, false, 0));
        return bag;
    }
}
