package stubserver;

import java.io.IOException;
import java.util.List;

/**
 * The player's things on the stand-in server: the role's bag, worn equipment, skills and tasks
 * (kept in its Role as the Items records) and the requests of the player's menus, each answered
 * from that state: 2/6 spend attribute points, 4/2, 5/2, 6/2 drop, 4/3 equip, 4/4 take off, 4/11
 * set a gem, 4/12 open a container, 5/3 use a prop, 5/13 take off a worn prop, 5/14 wear a timed
 * prop, 6/4 use a skill outside battle, 9/1 accept a task, 9/2 complete (3) or abandon (0) one,
 * 9/4 a task's rewards. A refused request: cmd 1, utf reason. What the server gives on its own (task rewards, items, money, experience) reaches the
 * client as pushes (give, addMoney, addExp), with its next poll.
 */
public final class PlayerService implements Service {
    /** Attribute points a new role has to spend, and the points each level brings. */
    public static final int START_POINTS = 5;
    /** Equipment.gemAttrSlots → Equipment.gemAttrIds: which role stat each equipment stat raises. */
    private static final int[] EQUIP_STATS = {6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private static final int[] ROLE_STATS = {2, 3, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    /** The game's items. */
    public static final Items.Prop RED_POTION = new Items.Prop(1001, Items.Prop.PLAIN, "红药", "恢复30点生命", 10);
    public static final Items.Prop BLUE_POTION = new Items.Prop(1002, Items.Prop.PLAIN, "蓝药", "恢复20点内力", 10);
    public static final Items.Prop GIFT = new Items.Prop(1003, Items.Prop.CONTAINER, "新手礼包", "打开可得金钱和红药", 0);
    public static final Items.Prop RUBY = new Items.Prop(1004, Items.Prop.PLAIN, "红宝石", "镶嵌后防御力+5", 50);
    public static final Items.Prop HERB = new Items.Prop(1005, Items.Prop.PLAIN, "草药", "村长要的草药", 1);
    public static final Items.Equip CLOTH = new Items.Equip(2001, "布衣", "粗布缝制的衣服", 1, -1, 2, 30);
    public static final Items.Equip SWORD = new Items.Equip(2002, "木剑", "练习用的木剑", 1, 4, 7, 30);
    public static final Items.Skill HEAL = new Items.Skill(3001, "回春术", "消耗10点内力恢复40点生命", 1, 1, 10);
    /** Tasks: the role starts with the first; NPCs offer the others (offerTask). */
    public static final Items.Quest HERBS = new Items.Quest(501, "收集草药", 1, "给村长带3株草药。", 30);
    public static final Items.Quest FIRST_STEPS = new Items.Quest(502, "初入江湖", 1, "去草原看看。", 20);
    public static final List<Items.Quest> TASKS = List.of(HERBS, FIRST_STEPS);

    static {
        RED_POTION.effect = new int[][] {{Role.HP, 30}};
        BLUE_POTION.effect = new int[][] {{Role.MP, 20}};
        RUBY.gem = new int[] {10, 5};
        GIFT.contents = new Records.Bag();
        GIFT.contents.money = 10000;
        GIFT.contents.props.add(new Items.Entry(RED_POTION, 2, false, 0));
        CLOTH.stats[6] = 20;
        CLOTH.stats[10] = 4;
        CLOTH.gems = new int[] {-1};
        SWORD.stats[8] = 3;
        SWORD.stats[9] = 6;
        HEAL.effect = new int[][] {{Role.HP, 40}};
        HERBS.conditions.add(new Items.Condition(1, HERB.id, HERB.name, 3));
        HERBS.rewards.add(new Items.Reward(4, null, "金钱", 50));
        HERBS.rewards.add(new Items.Reward(1, RED_POTION, RED_POTION.name, 2));
        FIRST_STEPS.rewards.add(new Items.Reward(4, null, "金钱", 20));
        HERBS.npc = "村长";
        FIRST_STEPS.npc = ShopService.ELDER;
    }

    private static int nextItemId = 5001;

    @Override
    public void register(StubServer server) {
        server.on(2, 6, this::spendPoints);
        server.on(4, 2, this::drop);
        server.on(5, 2, this::drop);
        server.on(6, 2, this::drop);
        server.on(4, 3, this::equip);
        server.on(4, 4, this::unequip);
        server.on(4, 11, this::inlay);
        server.on(4, 12, this::open);
        server.on(5, 3, this::use);
        server.on(5, 13, this::takeOffProp);
        server.on(5, 14, this::wearProp);
        server.on(6, 4, this::useSkill);
        server.on(9, 1, this::accept);
        server.on(9, 2, this::finish);
        server.on(9, 4, this::taskDetail);
    }

    /**
     * Gives a new role its start: 100 money, 5 红药, 3 蓝药, a 新手礼包, a 红宝石, 3 草药, 布衣 in the
     * bag, 木剑 worn, the skill 回春术, the task 收集草药, the horse 小白马 and START_POINTS attribute
     * points.
     */
    public static void outfit(Role role) {
        role.bag.money = 100;
        add(role, RED_POTION, 5, false, 0);
        add(role, BLUE_POTION, 3, false, 0);
        add(role, GIFT, 1, false, 0);
        add(role, RUBY, 1, false, 0);
        add(role, HERB, 3, false, 0);
        add(role, CLOTH, 1, false, 0);
        role.equipment[index(SWORD.stats[5])] = new Items.Worn(SWORD, 0);
        role.skills.add(HEAL);
        role.tasks.add(HERBS.copyFor(role));
        role.horses.add(0, out -> MapService.horse(out, 1, "小白马"));
        role.horseSlots = Math.max(role.horseSlots, role.horses.size());
        role.stats[Role.POINTS] = START_POINTS;
        recompute(role);
        role.stats[Role.HP] = role.stats[Role.MAX_HP];
        role.stats[Role.MP] = role.stats[Role.MAX_MP];
    }

    // ==== what other services call ====

    /** The bag entry of an item: kind 0 equipment, 1 prop, 2 skill book; null if the role has none. */
    public static Items.Entry find(Role role, int kind, int itemId) {
        for (Records.Body body : list(role.bag, kind)) {
            Items.Entry entry = (Items.Entry) body;
            if (id(entry.item) == itemId) {
                return entry;
            }
        }
        return null;
    }

    /** Puts count of an item into the role's bag and tells the client (4/1, 5/1 or 6/1 push). */
    public static void give(Session session, Role role, Records.Body item, int count) throws IOException {
        add(role, item, count, false, 0);
        if (item instanceof Items.Equip) {
            Reply push = session.push(4, 1);
            push.writeInt(0);
            item.write(push);
            push.writeInt(count);
            push.writeInt(0);
        } else if (item instanceof Items.Prop) {
            Reply push = session.push(5, 1);
            item.write(push);
            push.writeInt(count);
            push.writeInt(0);
        } else {
            Reply push = session.push(6, 1);
            item.write(push);
            push.writeInt(count);
        }
    }

    /** Takes count of a prop out of the role's bag and tells the client (5/2 push). */
    public static void take(Session session, Role role, Items.Prop prop, int count) throws IOException {
        add(role, prop, -count, false, 0);
        Reply push = session.push(5, 2);
        push.writeUTF(prop.name);
        push.writeInt(count);
        push.writeInt(0);
    }

    /** Changes the role's money and tells the client (2/7 push). */
    public static void addMoney(Session session, Role role, int amount) {
        role.bag.money += amount;
        try {
            session.push(2, 7).writeInt(amount);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds experience (gainExp) and tells the client (2/8 push: the level-up stream). */
    public static void addExp(Session session, Role role, int exp) throws IOException {
        gainExp(role, exp);
        levelStream(session.push(2, 8), role);
    }

    /**
     * Adds experience without telling the client (a battle result carries it): each time it
     * reaches the next level's, the role goes up a level (full HP and MP, START_POINTS more
     * points, the next level needs 100 more).
     */
    public static void gainExp(Role role, int exp) {
        role.stats[Role.EXP] += exp;
        while (role.stats[Role.EXP] >= role.nextExp) {
            role.stats[Role.EXP] -= role.nextExp;
            role.stats[Role.LEVEL]++;
            role.nextExp = role.stats[Role.LEVEL] * 100;
            role.stats[Role.POINTS] += START_POINTS;
            recompute(role);
            role.stats[Role.HP] = role.stats[Role.MAX_HP];
            role.stats[Role.MP] = role.stats[Role.MAX_MP];
        }
    }

    /**
     * An NPC offers a task: a 27/1 push runs the script setTask(title,1) for the NPC, and the
     * client shows its accept menu (领取任务 sends 9/1). With action 3 the same push completes the
     * task (9/2), with 0 it abandons it.
     */
    public static void offerTask(Session session, String npc, String title, int action) throws IOException {
        Reply push = session.push(27, 1);
        push.writeUTF(npc);
        push.writeUTF("setTask(\"" + title + "\"," + action + ")");
    }

    /**
     * The stats that follow from the role's attributes (14-17) and what it wears: max HP and MP,
     * attack, defence and the rates; HP and MP stay within their maximum. Equipment raises the
     * role stats of Equipment.gemAttrIds (2 and 3 raise the maxima) and the attack by its damage.
     */
    public static void recompute(Role role) {
        int[] bonus = new int[19];
        for (Records.Body body : role.equipment) {
            if (body != null) {
                Items.Equip equip = (Items.Equip) ((Items.Worn) body).item;
                for (int i = 0; i < EQUIP_STATS.length; i++) {
                    bonus[ROLE_STATS[i]] += equip.stats[EQUIP_STATS[i]];
                }
                bonus[Role.MIN_ATTACK] += equip.stats[8];
                bonus[Role.MAX_ATTACK] += equip.stats[9];
            }
        }
        int[] s = role.stats;
        int strength = s[Role.STRENGTH] + bonus[Role.STRENGTH];
        int agility = s[Role.AGILITY] + bonus[Role.AGILITY];
        int body = s[Role.BODY] + bonus[Role.BODY];
        int inner = s[Role.INNER] + bonus[Role.INNER];
        s[Role.MAX_HP] = 60 + body * 8 + bonus[Role.HP];
        s[Role.MAX_MP] = 20 + inner * 6 + bonus[Role.MP];
        s[Role.MIN_ATTACK] = strength + agility / 2 + bonus[Role.MIN_ATTACK];
        s[Role.MAX_ATTACK] = strength * 2 + agility / 2 + bonus[Role.MAX_ATTACK];
        s[Role.DEFENCE] = body + bonus[Role.DEFENCE];
        s[9] = bonus[9];
        s[10] = bonus[10];
        s[11] = 5 + bonus[11];
        s[12] = agility + bonus[12];
        s[13] = 80 + agility + bonus[13];
        s[Role.HP] = Math.min(s[Role.HP], s[Role.MAX_HP]);
        s[Role.MP] = Math.min(s[Role.MP], s[Role.MAX_MP]);
    }

    // ==== requests ====

    /** i32 strength, agility, body, inner (each with the points put into it) → sections 1 and 2. */
    private void spendPoints(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int[] wanted = {request.readInt(), request.readInt(), request.readInt(), request.readInt()};
        int spent = 0;
        for (int i = 0; i < 4; i++) {
            int added = wanted[i] - role.stats[Role.STRENGTH + i];
            if (added < 0) {
                refuse(reply, "属性点不能减少");
                return;
            }
            spent += added;
        }
        if (spent > role.stats[Role.POINTS]) {
            refuse(reply, "属性点不足");
            return;
        }
        System.arraycopy(wanted, 0, role.stats, Role.STRENGTH, 4);
        role.stats[Role.POINTS] -= spent;
        recompute(role);
        Records.section1(reply, role);
        Records.section2(reply, role);
    }

    /**
     * 4/2 i32 bound, utf name, i32 -count, i32 time limit; 5/2 utf name, i32 -count, i32 time
     * limit; 6/2 utf name, i32 -count → the same with the count dropped.
     */
    private void drop(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int kind = request.group == 4 ? 0 : request.group == 5 ? 1 : 2;
        boolean bound = kind == 0 && request.readInt() == 1;
        String name = request.readUTF();
        int count = -request.readInt();
        int limit = kind == 2 ? 0 : request.readInt();
        Items.Entry entry = findByName(role, kind, name, limit);
        if (entry == null || count <= 0 || count > entry.count) {
            refuse(reply, "没有这么多" + name);
            return;
        }
        add(role, entry.item, -count, entry.bound, limit);
        if (kind == 0) {
            reply.writeInt(bound ? 1 : 0);
        }
        reply.writeUTF(name);
        reply.writeInt(count);
        if (kind != 2) {
            reply.writeInt(limit);
        }
    }

    /** i32 bound, i32 item id, i32 body position, i32 time limit → sections 1 and 2. */
    private void equip(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        boolean bound = request.readInt() == 1;
        int id = request.readInt();
        int position = request.readInt();
        int limit = request.readInt();
        Items.Entry entry = find(role, 0, id);
        if (entry == null || position < 0 || position > 10) {
            refuse(reply, "没有这件装备");
            return;
        }
        Items.Equip equip = (Items.Equip) entry.item;
        if (equip.stats[1] > role.stats[Role.LEVEL] || (equip.jobs >> role.job & 1) == 0) {
            refuse(reply, "不能装备" + equip.name);
            return;
        }
        if (role.equipment[index(position)] != null) {
            refuse(reply, "请先卸下此部位的装备");
            return;
        }
        add(role, equip, -1, bound, limit);
        role.equipment[index(position)] = new Items.Worn(equip, limit);
        recompute(role);
        Records.section1(reply, role);
        Records.section2(reply, role);
    }

    /** i32 equipment id, i32 body position, i32 time limit → the same three, sections 1 and 2; the piece goes into the bag bound. */
    private void unequip(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int id = request.readInt();
        int position = request.readInt();
        request.readInt();
        Items.Worn worn = position < 0 || position > 10 ? null : (Items.Worn) role.equipment[index(position)];
        if (worn == null || id(worn.item) != id) {
            refuse(reply, "此部位没有装备");
            return;
        }
        role.equipment[index(position)] = null;
        add(role, worn.item, 1, true, worn.limit);
        recompute(role);
        reply.writeInt(id);
        reply.writeInt(position);
        reply.writeInt(worn.limit);
        Records.section1(reply, role);
        Records.section2(reply, role);
    }

    /**
     * i32 stone bound, i32 stone id, i32 equipment bound, i32 equipment id, i32 socket, i32 time
     * limit → the new piece (Equipment with a new id, the gem in the socket and its stat raised),
     * i32 bound, i32 time limit. One stone and the old piece leave the bag.
     */
    private void inlay(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readInt();
        Items.Entry stone = find(role, 1, request.readInt());
        boolean bound = request.readInt() == 1;
        Items.Entry piece = find(role, 0, request.readInt());
        int socket = request.readInt();
        int limit = request.readInt();
        Items.Prop gem = stone == null ? null : (Items.Prop) stone.item;
        Items.Equip old = piece == null ? null : (Items.Equip) piece.item;
        if (gem == null || gem.gem == null || old == null || socket < 0 || socket >= old.gems.length || old.gems[socket] != -1) {
            refuse(reply, "不能镶嵌");
            return;
        }
        Items.Equip set = old.copy(nextItemId++);
        set.gems[socket] = gem.id;
        set.stats[gem.gem[0]] += gem.gem[1];
        add(role, gem, -1, false, stone.limit);
        add(role, old, -1, piece.bound, piece.limit);
        add(role, set, 1, bound, limit);
        set.write(reply);
        reply.writeInt(bound ? 1 : 0);
        reply.writeInt(limit);
    }

    /** i32 bound, i32 container id, i32 count → an ItemBag of what they held, which goes into the bag. */
    private void open(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        request.readInt();
        Items.Entry entry = find(role, 1, request.readInt());
        int count = request.readInt();
        Items.Prop box = entry == null ? null : (Items.Prop) entry.item;
        if (box == null || box.contents == null || count <= 0 || count > entry.count) {
            refuse(reply, "不能打开");
            return;
        }
        add(role, box, -count, false, entry.limit);
        Records.Bag got = new Records.Bag();
        got.money = box.contents.money * count;
        role.bag.money += got.money;
        for (int kind = 0; kind < 3; kind++) {
            for (Records.Body body : list(box.contents, kind)) {
                Items.Entry inside = (Items.Entry) body;
                add(role, inside.item, inside.count * count, inside.bound, inside.limit);
                list(got, kind).add(new Items.Entry(inside.item, inside.count * count, inside.bound, inside.limit));
            }
        }
        Records.bag(reply, got);
    }

    /**
     * utf prop name, i32 count, i32 time limit → the prop, i32 count used, i32 time limit, then
     * the level-up stream (i32 next level's exp, 19 stats, i32 experience) after its effect.
     */
    private void use(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        String name = request.readUTF();
        int count = request.readInt();
        int limit = request.readInt();
        Items.Entry entry = findByName(role, 1, name, limit);
        if (entry == null || count <= 0 || count > entry.count || ((Items.Prop) entry.item).effect.length == 0) {
            refuse(reply, name + "不能使用");
            return;
        }
        Items.Prop prop = (Items.Prop) entry.item;
        add(role, prop, -count, false, limit);
        for (int i = 0; i < count; i++) {
            apply(role, prop.effect);
        }
        prop.write(reply);
        reply.writeInt(count);
        reply.writeInt(limit);
        levelStream(reply, role);
    }

    /** i32 id, i32 time limit of a timed prop (type 1 or 2) → i32 the card position it is worn at (14 or 15). */
    private void wearProp(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        Items.Entry entry = find(role, 1, request.readInt());
        int limit = request.readInt();
        Items.Prop prop = entry == null ? null : (Items.Prop) entry.item;
        if (prop == null || limit <= 0 || (prop.type != 1 && prop.type != 2)) {
            refuse(reply, "不能使用");
            return;
        }
        add(role, prop, -1, false, limit);
        Items.Worn old = (Items.Worn) role.cards[prop.type - 1];
        if (old != null) {
            add(role, old.item, 1, false, old.limit);
        }
        role.cards[prop.type - 1] = new Items.Worn(prop, limit);
        reply.writeInt(13 + prop.type);
    }

    /** i32 card position (14 or 15) → empty; the worn prop goes back into the bag. */
    private void takeOffProp(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int position = request.readInt();
        Items.Worn worn = position == 14 || position == 15 ? (Items.Worn) role.cards[position - 14] : null;
        if (worn == null) {
            refuse(reply, "没有可卸下的道具");
            return;
        }
        role.cards[position - 14] = null;
        add(role, worn.item, 1, false, worn.limit);
    }

    /** i32 skill id, i32 the player's id → sections 1 and 2 after its cost and effect. */
    private void useSkill(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int id = request.readInt();
        Items.Skill skill = null;
        for (Records.Body body : role.skills) {
            skill = id(body) == id ? (Items.Skill) body : skill;
        }
        if (skill == null || skill.effect.length == 0) {
            refuse(reply, "此技能不能在战斗外使用");
            return;
        }
        if (role.stats[Role.MP] < skill.stats[3]) {
            refuse(reply, "内力不足");
            return;
        }
        role.stats[Role.MP] -= skill.stats[3];
        apply(role, skill.effect);
        Records.section1(reply, role);
        Records.section2(reply, role);
    }

    /** utf title → the task (summary form), now the role's. Refused: not offered, taken, or the list is full. */
    private void accept(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        String title = request.readUTF();
        Items.Quest template = template(title);
        if (template == null || quest(role, title) != null || role.tasks.size() >= 8
                || template.level > role.stats[Role.LEVEL]) {
            refuse(reply, "不能接受任务" + title);
            return;
        }
        Items.Quest quest = template.copyFor(role);
        role.tasks.add(quest);
        quest.write(reply);
    }

    /**
     * i32 task id, i32 action (3 complete, 0 abandon) → i32 task id, i32 status (3 done, 0
     * dropped). Completing needs the conditions met: the condition props leave the bag (5/2), the
     * rewards come as pushes (2/7 money, 4/1, 5/1, 6/1 items, 2/8 experience).
     */
    private void finish(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        int id = request.readInt();
        int action = request.readInt();
        Items.Quest quest = null;
        for (Records.Body body : role.tasks) {
            quest = ((Items.Quest) body).id == id ? (Items.Quest) body : quest;
        }
        if (quest == null || (action != 3 && action != 0)) {
            refuse(reply, "没有这个任务");
            return;
        }
        if (action == 3 && !quest.done()) {
            refuse(reply, "任务尚未完成");
            return;
        }
        role.tasks.remove(quest);
        if (action == 3) {
            for (Items.Condition condition : quest.conditions) {
                if (condition.kind == 4) {
                    addMoney(session, role, -condition.need);
                } else if (condition.kind == 1) {
                    take(session, role, (Items.Prop) find(role, 1, condition.itemId).item, condition.need);
                }
            }
            for (Items.Reward reward : quest.rewards) {
                if (reward.kind == 4) {
                    addMoney(session, role, reward.amount);
                } else if (reward.item != null) {
                    give(session, role, reward.item, reward.amount);
                }
            }
            addExp(session, role, quest.exp);
        }
        reply.writeInt(id);
        reply.writeInt(action);
    }

    /** utf title → the task in the detailed form (its reward items' records), the role's own or one on offer. */
    private void taskDetail(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session);
        String title = request.readUTF();
        Items.Quest quest = quest(role, title);
        if (quest == null && template(title) != null) {
            quest = template(title).copyFor(role);
        }
        if (quest == null) {
            refuse(reply, "没有这个任务");
            return;
        }
        quest.write(reply, true);
    }

    // ==== state ====

    private static Role role(Session session) {
        Role role = RoleService.current(session);
        if (role == null) {
            throw new IllegalStateException("no role in the game on session " + session.id);
        }
        return role;
    }

    private static void refuse(Reply reply, String reason) throws IOException {
        reply.cmd = 1;
        reply.writeUTF(reason);
    }

    /** Index into Role.equipment of a body position (the client keeps positions 9 and 10 one lower). */
    private static int index(int position) {
        return position >= 9 ? position - 1 : position;
    }

    private static List<Records.Body> list(Records.Bag bag, int kind) {
        return kind == 0 ? bag.equipment : kind == 1 ? bag.props : bag.skills;
    }

    private static int kind(Records.Body item) {
        return item instanceof Items.Equip ? 0 : item instanceof Items.Prop ? 1 : 2;
    }

    private static int id(Records.Body item) {
        return item instanceof Items.Equip ? ((Items.Equip) item).id
                : item instanceof Items.Prop ? ((Items.Prop) item).id : ((Items.Skill) item).id;
    }

    private static String name(Records.Body item) {
        return item instanceof Items.Equip ? ((Items.Equip) item).name
                : item instanceof Items.Prop ? ((Items.Prop) item).name : ((Items.Skill) item).name;
    }

    /**
     * Adds (or with a negative count takes) items to the bag entry of the same item, bound flag and
     * time limit, as the client's ItemBag.addItem does; the client is not told (give and take tell it).
     */
    public static void add(Role role, Records.Body item, int count, boolean bound, int limit) {
        List<Records.Body> list = list(role.bag, kind(item));
        for (Records.Body body : list) {
            Items.Entry entry = (Items.Entry) body;
            if (id(entry.item) == id(item) && entry.bound == bound && entry.limit == limit) {
                entry.count += count;
                if (entry.count <= 0) {
                    list.remove(entry);
                }
                return;
            }
        }
        if (count > 0) {
            list.add(new Items.Entry(item, count, bound, limit));
        }
    }

    private static Items.Entry findByName(Role role, int kind, String name, int limit) {
        for (Records.Body body : list(role.bag, kind)) {
            Items.Entry entry = (Items.Entry) body;
            if (name(entry.item).equals(name) && entry.limit == limit) {
                return entry;
            }
        }
        return null;
    }

    private static Items.Quest quest(Role role, String title) {
        for (Records.Body body : role.tasks) {
            if (((Items.Quest) body).title.equals(title)) {
                return (Items.Quest) body;
            }
        }
        return null;
    }

    private static Items.Quest template(String title) {
        for (Items.Quest quest : TASKS) {
            if (quest.title.equals(title)) {
                return quest;
            }
        }
        return null;
    }

    /** An effect's {stat, amount} changes; HP and MP stay within their maximum. */
    private static void apply(Role role, int[][] effect) {
        for (int[] change : effect) {
            role.stats[change[0]] += change[1];
        }
        role.stats[Role.HP] = Math.max(0, Math.min(role.stats[Role.HP], role.stats[Role.MAX_HP]));
        role.stats[Role.MP] = Math.max(0, Math.min(role.stats[Role.MP], role.stats[Role.MAX_MP]));
    }

    /** EquipScreen.parseLevelUp: i32 next level's experience, the 19 stats, i32 experience. */
    private static void levelStream(Reply out, Role role) throws IOException {
        out.writeInt(role.nextExp);
        for (int stat : role.stats) {
            out.writeInt(stat);
        }
        out.writeInt(role.experience);
    }
}
