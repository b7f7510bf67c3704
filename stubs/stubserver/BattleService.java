package stubserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Battles of the stand-in server: the monsters of the maps (3/5 templates, 7/1 a template the
 * client lacks), the battle starts (26/1 a party meets monsters while walking, 26/2 a PK
 * challenge, 26/3 a script battle or a forced encounter; 26/23 the client reports the battle it
 * plays itself), the rounds of the commands 26/6 attack, 26/7 skill, 26/8 item and 26/9 escape
 * (pushed as 26/10 attack records and 26/11 round state), the result (26/12 push, or the 26/24
 * answer to a battle the client played), with the rewards put into the role's state.
 *
 * The rounds follow the plain rules the client's fast battle (unnamed.BattleData) uses: the player
 * who sent the command acts first, then every living unit no player commands (the monsters,
 * 路人甲), in member order, attacks the first living unit of the other side.
 * Attack: damage = max(1, (stat 6 + stat 7) / 2 of the attacker - stat 8 of the target). Skill:
 * costs stat 3 (its MP cost); type 0 damage = max(1, attack * bonus / 100 - stat 8), type 2
 * max(1, base + stat 9 - the target's stat 10) (the stand-in's skills carry bonus and base 0),
 * other types put their {stat, amount} effect on the target. Item: the prop's effect on the
 * target, one of it leaves the bag. Escape succeeds when the player's stat 15 is at least that of
 * every living enemy, and ends the battle for both sides. The battle is won when every enemy has HP 0
 * (the experience, money, 魂魄 and drops of the dead monsters go to the winners), lost when side 0
 * has; a lost battle leaves the role with no HP. Players are units with their role's own stats,
 * so HP and MP stay changed after the battle.
 *
 * The server starts encounters with its pushes: {@link #encounterRate} (2/12 code 100, the
 * client's chance of a random encounter in each frame it walks on a map with monsters) and
 * {@link #forcedEncounter} (26/31: a per-mille chance of meeting the named monsters, 26/3).
 */
public final class BattleService implements Service {
    /** Stat indexes of a monster's 18 stats (the role's 0-17): level, experience it gives, agility. */
    static final int LEVEL = 0, EXP = 1, AGILITY = 15;

    /** A monster type: its 18 stats and what killing one gives. */
    public static final class Monster {
        public final int id;
        public final String name;
        public final int[] stats = new int[18];
        public final int money;
        public final int souls;
        /** A prop one of them drops, or null. */
        public final Items.Prop drop;

        public Monster(int id, String name, int level, int hp, int minAttack, int maxAttack, int defence, int agility,
                int exp, int money, int souls, Items.Prop drop) {
            this.id = id;
            this.name = name;
            stats[LEVEL] = level;
            stats[EXP] = exp;
            stats[Role.HP] = stats[Role.MAX_HP] = hp;
            stats[Role.MIN_ATTACK] = minAttack;
            stats[Role.MAX_ATTACK] = maxAttack;
            stats[Role.DEFENCE] = defence;
            stats[AGILITY] = agility;
            this.money = money;
            this.souls = souls;
            this.drop = drop;
        }

        /** i32 id, utf name, the 18 stats: Config2(actor, in) of 3/5 and the 26/3 start. */
        void write(DataOutputStream out) throws IOException {
            out.writeInt(id);
            out.writeUTF(name);
            for (int stat : stats) {
                out.writeInt(stat);
            }
        }
    }

    public static final Monster HARE = new Monster(101, "野兔", 1, 12, 2, 4, 1, 3, 10, 5, 1, null);
    public static final Monster WOLF =
            new Monster(102, "野狼", 2, 30, 6, 10, 3, 8, 20, 10, 2, PlayerService.RED_POTION);
    /** What 狼王 drops. */
    public static final Items.Prop WOLF_FANG =
            new Items.Prop(1101, Items.Prop.PLAIN, "狼牙", "狼王的牙，可以卖给商人", 20);
    /** Leads the packs a party meets; a player alone never meets it, so 3/5 does not list it (the client asks 7/1). */
    public static final Monster WOLF_KING = new Monster(103, "狼王", 3, 40, 16, 24, 4, 12, 50, 30, 5, WOLF_FANG);
    /** The monsters roaming each map (3/5; none: no random encounters there) and the leader of its packs. */
    public static final Map<String, List<Monster>> ROAMING = new LinkedHashMap<>();
    public static final Map<String, Monster> LEADERS = new LinkedHashMap<>();

    static {
        ROAMING.put("1_101", List.of(HARE, WOLF));
        LEADERS.put("1_101", WOLF_KING);
    }

    /** A fighter: its side's id (0 the monsters, else the side's leading role), its unit id and stats. */
    static final class Unit {
        final int side;
        final int id;
        final String name;
        /** A role's own stats (so the changes stay) or a copy of the monster's. */
        final int[] stats;
        final Role role;
        final Monster monster;

        Unit(int side, int id, Role role, Monster monster) {
            this.side = side;
            this.id = id;
            this.role = role;
            this.monster = monster;
            this.name = role != null ? role.name : monster.name;
            this.stats = role != null ? role.stats : monster.stats.clone();
        }

        boolean alive() {
            return stats[Role.HP] > 0;
        }
    }

    /** A battle: side 0 the players who started it, side 1 the monsters or the challenged party. */
    static final class Battle {
        final List<Unit> own = new ArrayList<>();
        final List<Unit> enemies = new ArrayList<>();
        final int ownId;
        final int enemyId;

        Battle(int ownId, int enemyId) {
            this.ownId = ownId;
            this.enemyId = enemyId;
        }
    }

    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on(7, 1, this::unitData);
        server.on(26, 1, this::partyEncounter);
        server.on(26, 2, this::challenge);
        server.on(26, 3, this::scriptBattle);
        server.on(26, 6, this::command);
        server.on(26, 7, this::command);
        server.on(26, 8, this::command);
        server.on(26, 9, this::command);
        server.on(26, 23, this::fastStart);
        server.on(26, 24, this::fastResult);
    }

    // ---- the monsters of the maps ----

    /** Whether the map has monsters (its random battles flag). */
    public static boolean hasMonsters(String mapId) {
        return ROAMING.containsKey(mapId);
    }

    /**
     * The 3/5 body: i32 n looks, each i32 0 images (the client's placeholder look), i32 1 and the
     * monster (i32 id, utf name, 18 stats).
     */
    public static void templates(DataOutputStream out, String mapId) throws IOException {
        List<Monster> monsters = ROAMING.getOrDefault(mapId, List.of());
        out.writeInt(monsters.size());
        for (Monster monster : monsters) {
            out.writeInt(0);
            out.writeInt(1);
            monster.write(out);
        }
    }

    static Monster monster(int id) {
        for (Monster monster : monsters()) {
            if (monster.id == id) {
                return monster;
            }
        }
        return null;
    }

    private static List<Monster> monsters() {
        List<Monster> all = new ArrayList<>();
        for (List<Monster> monsters : ROAMING.values()) {
            all.addAll(monsters);
        }
        all.addAll(LEADERS.values());
        return all;
    }

    /**
     * 7/1: i32 n, n× i32 template id (every monster of the battle) → i32 m, m× (i32 id, i32 0
     * images, utf name, 18 stats): a record for each id the client lacks, one that the 3/5 of the
     * player's map did not give (Loader reads a record only for a monster it made without data).
     */
    private void unitData(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        List<Monster> known = ROAMING.getOrDefault(role.map, List.of());
        List<Monster> lacking = new ArrayList<>();
        for (int n = request.readInt(); n > 0; n--) {
            Monster monster = monster(request.readInt());
            if (monster != null && !known.contains(monster)) {
                lacking.add(monster);
            }
        }
        reply.writeInt(lacking.size());
        for (Monster monster : lacking) {
            reply.writeInt(monster.id);
            reply.writeInt(0);
            reply.writeUTF(monster.name);
            for (int stat : monster.stats) {
                reply.writeInt(stat);
            }
        }
    }

    // ---- what the server starts ----

    /**
     * Sets the client's chance (percent) of a random encounter in each frame it walks on a map
     * with monsters (2/12 code 100).
     */
    public static void encounterRate(Session session, int percent) throws IOException {
        Reply push = session.push(2, 12);
        push.writeInt(0);
        push.writeInt(0);
        push.writeInt(100);
        push.writeUTF(String.valueOf(percent / 2));
    }

    /**
     * A forced encounter (26/31: i32 per-mille chance in each frame the player walks, i32 n, n× utf monster name):
     * the client then asks for a battle with those monsters (26/3). perMille -1 ends it.
     */
    public static void forcedEncounter(Session session, int perMille, String... names) throws IOException {
        Reply push = session.push(26, 31);
        push.writeInt(perMille);
        push.writeInt(names.length);
        for (String name : names) {
            push.writeUTF(name);
        }
    }

    // ---- battle starts ----

    /**
     * 26/1: i32 uid, the party's leader walking on a map with monsters → empty; every player of
     * the party gets the start (26/-1): the map's leader monster and one of each roaming monster,
     * named by template id (the unit ids are the template ids).
     */
    private void partyEncounter(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        if (!hasMonsters(role.map)) {
            refuse(reply, "这里没有怪物");
            return;
        }
        if (inBattle(session, reply)) {
            return;
        }
        Battle battle = players(role, 0);
        List<Monster> pack = new ArrayList<>(List.of(LEADERS.get(role.map)));
        pack.addAll(ROAMING.get(role.map));
        for (Monster monster : pack) {
            battle.enemies.add(new Unit(0, monster.id, null, monster));
        }
        for (Session member : sessions(battle)) {
            member.data.put("battle", battle);
            start(member.push(26, -1), battle, -1);
        }
    }

    /**
     * 26/2: i32 uid, i32 the challenged player's id → the start of a PK battle (the challenger's
     * party against the other's); a challenged player with a session gets it too (26/-2).
     */
    private void challenge(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        request.readInt();
        Role other = MapService.player(server, request.readInt());
        if (inBattle(session, reply)) {
            return;
        }
        if (other == null || other == role || !other.map.equals(role.map)) {
            refuse(reply, "对方不在附近");
            return;
        }
        Battle battle = players(role, MapService.partyOf(server, other).get(0).id);
        for (Role member : MapService.partyOf(server, other)) {
            battle.enemies.add(new Unit(battle.enemyId, member.id, member, null));
        }
        List<Session> challenged = sessions(battle);
        for (Session member : challenged) {
            member.data.put("battle", battle);
        }
        start(reply, battle, 2);
        challenged.remove(session);
        for (Session member : challenged) {
            start(member.push(26, -2), battle, 2);
        }
    }

    /**
     * 26/3: i32 uid, i32 n, n× utf monster name (a script's battle or a forced encounter) → the
     * start with those monsters (their looks and stats; unit ids 1..n). An unknown name: cmd 1.
     */
    private void scriptBattle(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        request.readInt();
        if (inBattle(session, reply)) {
            return;
        }
        Battle battle = players(role, 0);
        for (int i = 1, n = request.readInt(); i <= n; i++) {
            String name = request.readUTF();
            Monster found = null;
            for (Monster monster : monsters()) {
                found = monster.name.equals(name) ? monster : found;
            }
            if (found == null) {
                refuse(reply, "没有" + name + "这种怪物");
                return;
            }
            battle.enemies.add(new Unit(0, i, null, found));
        }
        for (Session member : sessions(battle)) {
            member.data.put("battle", battle);
            if (member != session) {
                start(member.push(26, -3), battle, 3);
            }
        }
        start(reply, battle, 3);
    }

    /** A player already in a battle gets no other (cmd 1): walking asks again at every step until the start comes. */
    private static boolean inBattle(Session session, Reply reply) throws IOException {
        if (session.data.containsKey("battle")) {
            refuse(reply, "您正在战斗中");
            return true;
        }
        return false;
    }

    /** A battle whose side 0 is the role's party (its leader's id), against the side enemyId. */
    private Battle players(Role role, int enemyId) {
        List<Role> party = MapService.partyOf(server, role);
        Battle battle = new Battle(party.get(0).id, enemyId);
        for (Role member : party) {
            battle.own.add(new Unit(battle.ownId, member.id, member, null));
        }
        return battle;
    }

    /**
     * The start (Loader.loadGroups): i32 2 sides, each i32 side id, i32 n, the units, i32 -1 (no
     * formation). Players: sections 0, 1, 2 and 8 (no sprite of their own). Monsters of 26/-1:
     * i32 template id, i32 slot; of 26/3: i32 1 look, i32 0 images (the placeholder), i32 n, n×
     * (the template record with the unit's id, i32 slot).
     */
    private static void start(DataOutputStream out, Battle battle, int kind) throws IOException {
        out.writeInt(2);
        for (List<Unit> side : List.of(battle.own, battle.enemies)) {
            int id = side == battle.own ? battle.ownId : battle.enemyId;
            out.writeInt(id);
            if (id == 0 && kind == 3) {
                out.writeInt(1);
                out.writeInt(0);
            }
            out.writeInt(side.size());
            for (int slot = 0; slot < side.size(); slot++) {
                Unit unit = side.get(slot);
                if (unit.role != null) {
                    Records.section0(out, unit.role);
                    Records.section1(out, unit.role);
                    Records.section2(out, unit.role);
                    Records.section8(out, unit.role);
                    continue;
                }
                if (kind == 3) {
                    out.writeInt(unit.id);
                    out.writeUTF(unit.name);
                    for (int stat : unit.stats) {
                        out.writeInt(stat);
                    }
                } else {
                    out.writeInt(unit.id);
                }
                out.writeInt(slot);
            }
            out.writeInt(-1);
        }
    }

    // ---- rounds ----

    /**
     * 26/6 i32 target; 26/7 i32 side, i32 target, i32 skill id; 26/8 i32 side, i32 target, i32
     * prop id; 26/9 escape → empty. The round follows as pushes: 26/10 (i32 n records), then 26/11
     * (the round state) or, when the battle is over, 26/12 (the result).
     */
    private void command(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        Battle battle = role == null ? null : (Battle) session.data.get("battle");
        Unit player = battle == null ? null : find(all(battle), role.id);
        if (player == null) {
            refuse(reply, "您不在战斗中");
            return;
        }
        Round round = new Round(battle);
        boolean escaped = player.alive() && round.act(player, request);
        for (Unit unit : all(battle)) {
            Unit target = firstAlive(other(battle, unit));
            if (!escaped && unit.alive() && target != null && session(unit) == null) {
                round.hit(unit, 6, null, target, damage(unit, target, 100), null);
            }
        }
        int winner = escaped ? other(battle, player) == battle.own ? battle.ownId : battle.enemyId
                : firstAlive(battle.enemies) == null ? battle.ownId
                : firstAlive(battle.own) == null ? battle.enemyId : -1;
        for (Session member : sessions(battle)) {
            if (round.count > 0) {
                Reply attacks = member.push(26, 10);
                attacks.writeInt(round.count);
                attacks.write(round.records.payload());
            }
            if (winner != -1) {
                member.data.remove("battle");
                result(member.push(26, 12), battle, RoleService.current(member), winner);
            } else {
                roundState(member.push(26, 11), battle);
            }
        }
    }

    /** One round's 26/10 records. */
    private final class Round {
        final Battle battle;
        final Reply records = new Reply(26, 10, 0, -1);
        int count;

        Round(Battle battle) {
            this.battle = battle;
        }

        /** The player's command; true when it is a successful escape. */
        boolean act(Unit player, Request request) throws IOException {
            List<Unit> theirs = other(battle, player);
            if (request.subtype == 6) {
                Unit target = aliveOr(find(theirs, request.readInt()), theirs);
                if (target != null) {
                    hit(player, 6, null, target, damage(player, target, 100), null);
                }
            } else if (request.subtype == 9) {
                boolean escaped = true;
                for (Unit enemy : theirs) {
                    escaped &= !enemy.alive() || enemy.stats[AGILITY] <= player.stats[AGILITY];
                }
                unit(player);
                records.writeInt(escaped ? 9 : -9);
                count++;
                return escaped;
            } else {
                List<Unit> side = request.readInt() == 1 ? theirs : other(battle, theirs.get(0));
                Unit target = find(side, request.readInt());
                int id = request.readInt();
                if (target != null && request.subtype == 7) {
                    Items.Skill skill = skill(player.role, id);
                    if (skill != null && player.stats[Role.MP] >= skill.stats[3]) {
                        change(player, Role.MP, -skill.stats[3]);
                        int damage = skill.type == 0 ? damage(player, target, 0)
                                : skill.type == 2 ? Math.max(1, player.stats[9] - target.stats[10]) : 0;
                        hit(player, 7, skill.name, target, damage, skill.type == 1 ? skill.effect : null);
                    }
                } else if (target != null) {
                    Items.Entry entry = PlayerService.find(player.role, 1, id);
                    if (entry != null) {
                        Items.Prop prop = (Items.Prop) entry.item;
                        PlayerService.add(player.role, prop, -1, entry.bound, entry.limit);
                        hit(player, 8, prop.name, target, 0, prop.effect);
                    }
                }
            }
            return false;
        }

        /**
         * A record: the actor, i32 type (6 attack, 7 skill: utf name, utf animation; 8 item: utf
         * name), i32 1 target: i32 side, i32 unit, (not 8) i32 0, the target after the damage and
         * the effect.
         */
        void hit(Unit actor, int type, String used, Unit target, int damage, int[][] effect) throws IOException {
            change(target, Role.HP, -damage);
            for (int i = 0; effect != null && i < effect.length; i++) {
                change(target, effect[i][0], effect[i][1]);
            }
            unit(actor);
            records.writeInt(type);
            if (used != null) {
                records.writeUTF(used);
            }
            if (type == 7) {
                records.writeUTF("putong");
            }
            records.writeInt(1);
            records.writeInt(target.side);
            records.writeInt(target.id);
            if (type != 8) {
                records.writeInt(0);
            }
            stats(records, target);
            count++;
        }

        /** The acting unit: i32 side, i32 unit, then its stats. */
        void unit(Unit actor) throws IOException {
            records.writeInt(actor.side);
            records.writeInt(actor.id);
            stats(records, actor);
        }
    }

    /**
     * A unit's state: i32 0 effects, then the stats: a monster (side 0) its 18; a player i32 0,
     * the 19 stats, i32 0.
     */
    private static void stats(DataOutputStream out, Unit unit) throws IOException {
        out.writeInt(0);
        if (unit.side != 0) {
            out.writeInt(0);
        }
        for (int stat : unit.stats) {
            out.writeInt(stat);
        }
        if (unit.side != 0) {
            out.writeInt(0);
        }
    }

    /** 26/11: i32 2 sides, each i32 side id, i32 n, n× (i32 unit, its state). */
    private static void roundState(DataOutputStream out, Battle battle) throws IOException {
        out.writeInt(2);
        for (List<Unit> side : List.of(battle.own, battle.enemies)) {
            out.writeInt(side == battle.own ? battle.ownId : battle.enemyId);
            out.writeInt(side.size());
            for (Unit unit : side) {
                out.writeInt(unit.id);
                stats(out, unit);
            }
        }
    }

    /**
     * 26/12: i32 the winning side's id (the other side's when a side escaped), the level block
     * (sections 1 and 2), the ItemBag of the rewards, i32 the role's 魂魄 total, i32 0 task
     * changes. Winners get the experience, money, 魂魄 and drops of the monsters they killed.
     */
    private static void result(DataOutputStream out, Battle battle, Role role, int winner) throws IOException {
        Records.Bag bag = new Records.Bag();
        List<Unit> mine = find(battle.own, role.id) != null ? battle.own : battle.enemies;
        if (winner == (mine == battle.own ? battle.ownId : battle.enemyId)) {
            List<Integer> types = new ArrayList<>();
            for (Unit enemy : mine == battle.own ? battle.enemies : battle.own) {
                if (enemy.monster != null && !enemy.alive()) {
                    types.add(enemy.monster.id);
                }
            }
            reward(role, types, bag);
        }
        out.writeInt(winner);
        Records.section1(out, role);
        Records.section2(out, role);
        Records.bag(out, bag);
        out.writeInt(role.money);
        out.writeInt(0);
    }

    /** Gives the role what the monsters of these types give, and lists the money and drops in bag. */
    private static void reward(Role role, List<Integer> types, Records.Bag bag) {
        int exp = 0;
        for (int type : types) {
            Monster monster = monster(type);
            if (monster == null) {
                continue;
            }
            exp += monster.stats[EXP];
            bag.money += monster.money;
            role.money += monster.souls;
            if (monster.drop != null) {
                PlayerService.add(role, monster.drop, 1, false, 0);
                bag.props.add(new Items.Entry(monster.drop, 1, false, 0));
            }
        }
        role.bag.money += bag.money;
        PlayerService.gainExp(role, exp);
    }

    // ---- the battle the client plays (fast mode) ----

    /** 26/23: i32 n, n× (i32 unit id, i32 template id) → empty; the server keeps the types for 26/24. */
    private void fastStart(Session session, Request request, Reply reply) throws IOException {
        List<Integer> types = new ArrayList<>();
        for (int n = request.readInt(); n > 0; n--) {
            request.readInt();
            types.add(request.readInt());
        }
        session.data.put("fastBattle", types);
    }

    /**
     * 26/24: i32 outcome (0 won, 1 lost, 2 escaped), i32 player id, i32 HP, i32 MP, i32 n, n× (i32
     * prop id, i32 count: -1 each use) → i32 outcome; won: the level block, the ItemBag of the
     * rewards, i32 魂魄 total, i32 0 task changes; lost: the level block; escaped: sections 1 and
     * 2. The role keeps the HP and MP and loses the props used. No battle reported: cmd 1.
     */
    @SuppressWarnings("unchecked")
    private void fastResult(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        List<Integer> types = role == null ? null : (List<Integer>) session.data.remove("fastBattle");
        if (types == null) {
            refuse(reply, "没有进行中的战斗");
            return;
        }
        int outcome = request.readInt();
        request.readInt();
        role.stats[Role.HP] = Math.max(0, Math.min(request.readInt(), role.stats[Role.MAX_HP]));
        role.stats[Role.MP] = Math.max(0, Math.min(request.readInt(), role.stats[Role.MAX_MP]));
        for (int n = request.readInt(); n > 0; n--) {
            Items.Entry entry = PlayerService.find(role, 1, request.readInt());
            int count = request.readInt();
            if (entry != null) {
                PlayerService.add(role, entry.item, count, entry.bound, entry.limit);
            }
        }
        Records.Bag bag = new Records.Bag();
        if (outcome == 0) {
            reward(role, types, bag);
        }
        reply.writeInt(outcome);
        Records.section1(reply, role);
        Records.section2(reply, role);
        if (outcome == 0) {
            Records.bag(reply, bag);
            reply.writeInt(role.money);
            reply.writeInt(0);
        }
    }

    // ---- helpers ----

    /** max(1, (stat 6 + stat 7) / 2 * percent / 100 of the attacker - stat 8 of the target). */
    private static int damage(Unit attacker, Unit target, int percent) {
        int attack = (attacker.stats[Role.MIN_ATTACK] + attacker.stats[Role.MAX_ATTACK]) / 2 * percent / 100;
        return Math.max(1, attack - target.stats[Role.DEFENCE]);
    }

    /** Changes a stat; HP and MP stay within 0 and their maximum. */
    private static void change(Unit unit, int stat, int amount) {
        unit.stats[stat] += amount;
        if (stat == Role.HP || stat == Role.MP) {
            unit.stats[stat] = Math.max(0, Math.min(unit.stats[stat], unit.stats[stat + 2]));
        }
    }

    private static Unit find(List<Unit> side, int id) {
        for (Unit unit : side) {
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    private static Unit aliveOr(Unit unit, List<Unit> side) {
        return unit != null && unit.alive() ? unit : firstAlive(side);
    }

    private static Unit firstAlive(List<Unit> side) {
        for (Unit unit : side) {
            if (unit.alive()) {
                return unit;
            }
        }
        return null;
    }

    private static Items.Skill skill(Role role, int id) {
        for (Records.Body body : role.skills) {
            if (body instanceof Items.Skill && ((Items.Skill) body).id == id) {
                return (Items.Skill) body;
            }
        }
        return null;
    }

    /** The sessions of the battle's players (路人甲 has none). */
    private List<Session> sessions(Battle battle) {
        List<Session> sessions = new ArrayList<>();
        for (Unit unit : all(battle)) {
            Session session = session(unit);
            if (session != null) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    /** The session of the player at the unit's controls, or null (a monster, 路人甲). */
    private Session session(Unit unit) {
        synchronized (server) {
            for (Session session : server.sessions()) {
                if (unit.role != null && RoleService.current(session) == unit.role) {
                    return session;
                }
            }
        }
        return null;
    }

    private static List<Unit> all(Battle battle) {
        List<Unit> all = new ArrayList<>(battle.own);
        all.addAll(battle.enemies);
        return all;
    }

    /** The side the unit fights against. */
    private static List<Unit> other(Battle battle, Unit unit) {
        return battle.own.contains(unit) ? battle.enemies : battle.own;
    }

    private static Role role(Session session, Reply reply) throws IOException {
        Role role = RoleService.current(session);
        if (role == null) {
            reply.cmd = 35;
            reply.writeUTF("请先进入游戏");
        }
        return role;
    }

    private static void refuse(Reply reply, String reason) throws IOException {
        reply.cmd = 1;
        reply.writeUTF(reason);
    }
}
