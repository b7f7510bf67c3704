package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The world of the stand-in server: two small maps built from the data below (walls, a portal
 * each way, an NPC to talk to, a guard who walks around a wall), another player (路人甲, simulated
 * here) walking up and down by the start, parties, and the requests of the map page:
 * 3/1 and 3/4 enter a map, 3/5 monster templates, 3/9 map pictures (then a 3/7 push: the NPCs'
 * task markers), 3/0 and 3/2 position and the players around, 1/35 resource blocks, 2/5 view a
 * player, 2/47 fly to a world-map node, 20/1 world map, 20/3 a node's flight, 24/3 quiz answers,
 * 13/1, 13/3, 13/5, 13/9, 13/10 parties, 10/5, 10/6 trade requests, 21/5, 21/6 guild invitations.
 * Pushes that the server starts (the other player's prompts, fireworks, a quiz, a mount) are the
 * static methods at the end; each is queued with Session.push and reaches the client with its
 * next 0/0 or 12/0 poll.
 */
public final class MapService implements Service {
    /** The other player: a role of its own, walking its route on the start map. */
    public static final int BOT_ID = 90001;
    public static final String BOT_NAME = "路人甲";
    public static final String BOT_GUILD = "天域盟";
    public static final String START_MAP = "1_100";
    /** The cells that 路人甲 walks, one step on each poll of a player on its map. */
    public static final int[][] BOT_ROUTE = {{10, 7}, {10, 8}, {10, 9}, {10, 8}};
    /** Resource blocks of 1/35 (0 skills, 1 horses, 2 fireworks): their versions; the fireworks hold id 1. */
    public static final int[] BLOCK_VERSIONS = {0, 0, 1};
    public static final int FIREWORK_ID = 1;
    /** The quiz of 24/2: {question, answers...}; the first answer is the right one. */
    public static final String[][] QUIZ = {
        {"新手村的村长站在哪里？", "村口", "山顶", "河边"},
        {"飞往别的地图要用什么？", "飞翔之翼", "金条", "魂魄"},
    };

    /** Ground types of the map cells: 0 grass, 1 wall; bit 7 marks a cell nobody walks on. */
    static final int GRASS = 0, WALL = 0x81;
    /** Parts of the map picture: {image, x, y, w, h}. */
    static final short[][] PARTS = {{0, 0, 0, 32, 16}, {0, 32, 0, 32, 16}, {0, 64, 0, 16, 28}, {0, 80, 0, 16, 28}};
    /** Ground type → part. */
    static final short[] GROUND = {0, 1};

    public static final Map<String, GameMap> MAPS = new LinkedHashMap<>();

    static {
        GameMap village = map(1, START_MAP, "新手村", 16, 16, 0, 0);
        for (int x = 0; x < 16; x++) {
            village.walls[5][x] = true;
        }
        for (int y = 1; y <= 3; y++) {
            village.walls[y][4] = true;
        }
        village.portals.add(new Portal(10, 10, "1_101", 3, 3, "草原", "出村"));
        village.npcs.add(new Npc("村长", 6, 10, 7, 9, 2, 0,
                "func onTalk()\nsay(\"欢迎来到新手村！往东南走就是草原。\")\nendfunc", "初入江湖"));
        village.npcs.add(new Npc("巡逻兵", 2, 2, -1, -1, 3, 2,
                "func onTime()\nmove(6,2)\nwait(300)\nmove(2,2)\nwait(300)\nendfunc", null));
        GameMap grassland = map(2, "1_101", "草原", 16, 16, 40, 0);
        grassland.portals.add(new Portal(2, 2, START_MAP, 9, 9, "新手村", "回村"));
    }

    /** Each server's MapService, for the other services (player, partyOf). */
    private static final Map<StubServer, MapService> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private StubServer server;
    /** 路人甲: a woman (gender 1), so that a man leading a party with her may marry (月老, ShopService). */
    private final Role bot = new Role(BOT_ID, 0, 0, BOT_NAME, 1, 1, 1, 0, 0, 0);
    private int botStep;
    /** Parties: leader id → member ids, the leader first. A role in no entry is alone. */
    private final Map<Integer, List<Integer>> parties = new LinkedHashMap<>();

    /** A map: its world-map node (index, place, icon), size, walls, portals and NPCs. */
    public static final class GameMap {
        public final int index;
        public final String id;
        public final String name;
        public final int columns;
        public final int rows;
        /** The node on the world map (20/1): position, icon cell of /tubiao.png, colour tier. */
        public final int worldX;
        public final int worldY;
        /** walls[y][x]: nobody walks there. */
        public final boolean[][] walls;
        public final List<Portal> portals = new ArrayList<>();
        public final List<Npc> npcs = new ArrayList<>();

        GameMap(int index, String id, String name, int columns, int rows, int worldX, int worldY) {
            this.index = index;
            this.id = id;
            this.name = name;
            this.columns = columns;
            this.rows = rows;
            this.worldX = worldX;
            this.worldY = worldY;
            this.walls = new boolean[rows][columns];
        }

        /** The map's faction (its id's first digit): the zone type of the title bar and minimap. */
        public int faction() {
            return id.charAt(0) - '0';
        }
    }

    /** A portal cell: stepping on it takes the player to (targetX, targetY) of the target map. */
    public static final class Portal {
        public final int x;
        public final int y;
        public final String target;
        public final int targetX;
        public final int targetY;
        public final String title;
        public final String subtitle;

        public Portal(int x, int y, String target, int targetX, int targetY, String title, String subtitle) {
            this.x = x;
            this.y = y;
            this.target = target;
            this.targetX = targetX;
            this.targetY = targetY;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * An NPC: it stands on (x, y) and blocks it; stepping on its talk cell (-1: none) runs its
     * script's onTalk. Step: 0 stands, 1-3 walks 2, 4 or 8 pixels a frame (its script's move).
     * Part: 2 or 3 of PARTS. A task name gives it a task marker (3/7).
     */
    public static final class Npc {
        public final String name;
        public final int x;
        public final int y;
        public final int talkX;
        public final int talkY;
        public final int part;
        public final int step;
        public final String script;
        public final String task;
        /** The NPC's kind (packed bits 4-7): the screen bumping into it opens (TradeScreen); 1 a plain NPC. */
        public int kind = 1;

        public Npc(String name, int x, int y, int talkX, int talkY, int part, int step, String script, String task) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.talkX = talkX;
            this.talkY = talkY;
            this.part = part;
            this.step = step;
            this.script = script;
            this.task = task;
        }
    }

    private static GameMap map(int index, String id, String name, int columns, int rows, int worldX, int worldY) {
        GameMap map = new GameMap(index, id, name, columns, rows, worldX, worldY);
        MAPS.put(id, map);
        return map;
    }

    @Override
    public void register(StubServer server) {
        this.server = server;
        BY_SERVER.put(server, this);
        bot.map = START_MAP;
        bot.x = BOT_ROUTE[0][0];
        bot.y = BOT_ROUTE[0][1];
        bot.guild = BOT_GUILD;
        server.on(3, 1, this::enter);
        server.on(3, 4, this::enter);
        server.on(3, 5, this::templates);
        server.on(3, 9, this::pictures);
        server.on(3, 0, this::position);
        server.on(3, 2, this::position);
        server.on(1, 35, this::resources);
        server.on(2, 5, this::view);
        server.on(2, 47, this::fly);
        server.on(20, 1, this::worldMap);
        server.on(20, 3, this::node);
        server.on(24, 3, this::quizAnswers);
        server.on(13, 1, this::invite);
        server.on(13, 3, this::apply);
        server.on(13, 5, this::join);
        server.on(13, 9, this::disband);
        server.on(13, 10, this::leave);
        server.on(10, 5, this::tradeRequest);
        server.on(10, 6, this::tradeAccept);
        server.on(21, 5, this::guildInvite);
        server.on(21, 6, this::guildAccept);
    }

    // ---- entering a map ----

    /**
     * 3/1: utf map id, i32 x, i32 y (a leader); 3/4: utf map id (a party member, placed at the
     * leader) → the map: i32 node, utf id, utf name, i32 zone, i32 scene, i32 zone type, i32,
     * i32 items usable (1), i32 random battles (1 where BattleService has monsters), i32, i32,
     * the map block, i32 n, n× (utf owner, utf script). An unknown map: the start map.
     */
    private void enter(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        GameMap map = MAPS.getOrDefault(request.readUTF(), MAPS.get(START_MAP));
        int x = request.subtype == 1 ? request.readInt() : leader(role).x;
        int y = request.subtype == 1 ? request.readInt() : leader(role).y;
        role.map = map.id;
        role.x = walkable(map, x, y) ? x : map.columns / 2;
        role.y = walkable(map, x, y) ? y : map.rows / 2;
        reply.writeInt(map.index);
        reply.writeUTF(map.id);
        reply.writeUTF(map.name);
        reply.writeInt(session.zone);
        reply.writeInt(map.index);
        reply.writeInt(map.faction());
        reply.writeInt(0);
        reply.writeInt(1);
        reply.writeInt(BattleService.hasMonsters(map.id) ? 1 : 0);
        reply.writeInt(0);
        reply.writeInt(0);
        writeMap(reply, map);
        reply.writeInt(map.npcs.size());
        for (Npc npc : map.npcs) {
            reply.writeUTF(npc.name);
            reply.writeUTF(npc.script);
        }
    }

    /**
     * The map block (TileMap(DataInputStream)): i32 n pictures, each i32 0 (they come with 3/9);
     * the part table; the ground types' parts; no scenery; the NPCs (i32 packed: frame time 1,
     * kind in bits 4-7, step size in bits 10-11, a 1×1 footprint; utf name; 12 frame sets of one frame: the part
     * standing on the cell); the markers (portals: type 0, "map-title|subtitle#x,y"; talk cells:
     * type 1, the NPC's name); the cells (i32 each: ground type, style, 1-based NPC, 1-based marker).
     */
    static void writeMap(DataOutputStream out, GameMap map) throws IOException {
        out.writeInt(1);
        out.writeInt(0);
        out.writeByte(PARTS.length);
        out.writeByte(PARTS[0].length);
        for (short[] part : PARTS) {
            for (short value : part) {
                out.writeShort(value);
            }
        }
        out.writeByte(GROUND.length);
        for (short part : GROUND) {
            out.writeShort(part);
        }
        out.writeByte(0);
        out.writeByte(map.npcs.size());
        for (Npc npc : map.npcs) {
            out.writeInt(1 | npc.kind << 4 | npc.step << 10 | 1 << 16 | 1 << 24);
            out.writeUTF(npc.name);
            out.writeByte(12);
            for (int set = 0; set < 12; set++) {
                out.writeByte(1);
                out.writeByte(3);
                out.writeShort(npc.part);
                out.writeShort(0);
                out.writeShort(-10);
            }
        }
        int[][] cells = new int[map.rows][map.columns];
        List<String> markers = new ArrayList<>();
        List<Integer> markerTypes = new ArrayList<>();
        for (int y = 0; y < map.rows; y++) {
            for (int x = 0; x < map.columns; x++) {
                cells[y][x] = map.walls[y][x] ? WALL : GRASS;
            }
        }
        for (int i = 0; i < map.npcs.size(); i++) {
            Npc npc = map.npcs.get(i);
            cells[npc.y][npc.x] |= (i + 1) << 16;
            if (npc.talkX >= 0) {
                markers.add(npc.name);
                markerTypes.add(1);
                cells[npc.talkY][npc.talkX] |= markers.size() << 24;
            }
        }
        for (Portal portal : map.portals) {
            markers.add(portal.target + "-" + portal.title + "|" + portal.subtitle + "#" + portal.targetX + "," + portal.targetY);
            markerTypes.add(0);
            cells[portal.y][portal.x] |= markers.size() << 24;
        }
        out.writeByte(markers.size());
        for (int i = 0; i < markers.size(); i++) {
            out.writeByte(markerTypes.get(i));
            out.writeUTF(markers.get(i));
        }
        out.writeByte(map.rows);
        out.writeByte(map.columns);
        for (int[] row : cells) {
            for (int cell : row) {
                out.writeInt(cell);
            }
        }
    }

    /** 3/5: utf map id → the map's monster templates (BattleService's; none on 新手村). */
    private void templates(Session session, Request request, Reply reply) throws IOException {
        BattleService.templates(reply, request.readUTF());
    }

    /**
     * 3/9: utf map id → i32 n, n× (i32 length, PNG): the map picture (grass and wall cells, the
     * two NPC figures). Queues the NPCs' task markers (3/7).
     */
    private void pictures(Session session, Request request, Reply reply) throws IOException {
        GameMap map = MAPS.get(request.readUTF());
        byte[] png = mapPicture().png();
        reply.writeInt(1);
        reply.writeInt(png.length);
        reply.write(png);
        if (map != null) {
            taskMarkers(session.push(3, 7), map);
        }
    }

    /** The map picture: grass and wall diamonds, the elder (yellow) and the guard (blue). */
    static Png mapPicture() {
        return new Png(96, 28, 0, 0xff4caf50, 0xff2e7d32, 0xff6d4c41, 0xff3e2723, 0xffffc107, 0xff2196f3, 0xff000000)
                .diamond(0, 0, 32, 16, 1, 2).diamond(32, 0, 32, 16, 3, 4)
                .rect(64, 0, 16, 28, 7).rect(65, 1, 14, 26, 5).rect(80, 0, 16, 28, 7).rect(81, 1, 14, 26, 6);
    }

    /**
     * 3/7: i32 n, n× (utf NPC, i32 shown (1), i32 mode, i32 tasks, each: i32 marker (2: a task to
     * take), utf task, i32 id, i32 value, utf hint).
     */
    static void taskMarkers(DataOutputStream out, GameMap map) throws IOException {
        out.writeInt(map.npcs.size());
        for (int i = 0; i < map.npcs.size(); i++) {
            Npc npc = map.npcs.get(i);
            out.writeUTF(npc.name);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(npc.task == null ? 0 : 1);
            if (npc.task != null) {
                out.writeInt(2);
                out.writeUTF(npc.task);
                out.writeInt(map.index * 100 + i);
                out.writeInt(0);
                out.writeUTF("找" + npc.name + "谈谈");
            }
        }
    }

    // ---- positions and the players around ----

    /**
     * 3/0: i32 x, i32 y (a leader's cell); 3/2: utf map id (a member) → the parties on the map:
     * i32 n, n× (i32 members, each: section 0 and i32 level; i32 x, i32 y of the first; i32 in
     * battle (0)). The player's own party is listed too. Each poll moves 路人甲 one step.
     */
    private void position(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        if (request.subtype == 0) {
            int x = request.readInt();
            int y = request.readInt();
            GameMap map = MAPS.get(role.map);
            if (map != null && walkable(map, x, y)) {
                role.x = x;
                role.y = y;
            }
        }
        synchronized (this) {
            if (START_MAP.equals(role.map) && leader(bot) == bot) {
                botStep = (botStep + 1) % BOT_ROUTE.length;
                bot.x = BOT_ROUTE[botStep][0];
                bot.y = BOT_ROUTE[botStep][1];
            }
            List<List<Role>> around = new ArrayList<>();
            List<Role> placed = new ArrayList<>();
            for (Role other : players(session.zone, session.line)) {
                if (!other.map.equals(role.map) || placed.contains(other)) {
                    continue;
                }
                List<Role> party = new ArrayList<>();
                for (Role member : party(other)) {
                    if (member.map.equals(role.map)) {
                        party.add(member);
                        placed.add(member);
                    }
                }
                around.add(party);
            }
            reply.writeInt(around.size());
            for (List<Role> party : around) {
                reply.writeInt(party.size());
                for (Role member : party) {
                    Records.section0(reply, member);
                    reply.writeInt(member.stats[Role.LEVEL]);
                }
                reply.writeInt(party.get(0).x);
                reply.writeInt(party.get(0).y);
                reply.writeInt(0);
            }
        }
    }

    /** 2/5: i32 role id → sections 0, 1, 2 and 3 of that player. Nobody there: cmd 1, utf reason. */
    private void view(Session session, Request request, Reply reply) throws IOException {
        Role other = find(request.readInt());
        if (other == null) {
            reply.cmd = 1;
            reply.writeUTF("该玩家不在线");
            return;
        }
        Records.section0(reply, other);
        Records.section1(reply, other);
        Records.section2(reply, other);
        Records.section3(reply, other);
    }

    // ---- resources ----

    /**
     * 1/35: i32 block, i32 the client's version → i32 -1 when that is current; else i32 n, i32
     * block, i32 version, n× (i32 id, i32 length, record). Block 2 holds the fireworks' star
     * animation (id 1, as the client's Animation(DataInputStream) reads it).
     */
    private void resources(Session session, Request request, Reply reply) throws IOException {
        int block = request.readInt();
        int version = request.readInt();
        if (block != 2 || version >= BLOCK_VERSIONS[block]) {
            reply.writeInt(-1);
            return;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        starAnimation(new DataOutputStream(record), 0xffff5252);
        reply.writeInt(1);
        reply.writeInt(block);
        reply.writeInt(BLOCK_VERSIONS[block]);
        reply.writeInt(FIREWORK_ID);
        reply.writeInt(record.size());
        reply.write(record.toByteArray());
    }

    /**
     * An animation record: i8 1 picture (i32, compact PNG: a 12×12 star of the colour); i8 1
     * part, i8 5 fields {0, 0, 0, 12, 12}; i8 1 sequence of 2 frames (the part, then nothing); i32
     * flags (frame time 2).
     */
    static void starAnimation(DataOutputStream out, int colour) throws IOException {
        out.writeByte(1);
        out.writeInt(0);
        new Png(12, 12, 0, colour).rect(4, 0, 4, 12, 1).rect(0, 4, 12, 4, 1).writeCompact(out);
        out.writeByte(1);
        out.writeByte(5);
        for (int value : new int[] {0, 0, 0, 12, 12}) {
            out.writeShort(value);
        }
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(3);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeInt(2);
    }

    // ---- the world map ----

    /**
     * 20/1 → the world map (RaceMap(DataInputStream)): i32 n, n× (i32 node, utf name, i32 icon
     * (0), i32 tier (0), i32 x, i32 y); i32 links, each i32 node, i32 node: the maps a portal joins.
     */
    private void worldMap(Session session, Request request, Reply reply) throws IOException {
        reply.writeInt(MAPS.size());
        for (GameMap map : MAPS.values()) {
            reply.writeInt(map.index);
            reply.writeUTF(map.name);
            reply.writeInt(0);
            reply.writeInt(0);
            reply.writeInt(map.worldX);
            reply.writeInt(map.worldY);
        }
        List<int[]> links = new ArrayList<>();
        for (GameMap map : MAPS.values()) {
            for (Portal portal : map.portals) {
                GameMap target = MAPS.get(portal.target);
                if (target != null && map.index < target.index) {
                    links.add(new int[] {map.index, target.index});
                }
            }
        }
        reply.writeInt(links.size());
        for (int[] link : links) {
            reply.writeInt(link[0]);
            reply.writeInt(link[1]);
        }
    }

    /**
     * 20/3: i32 node → the flight there: i32 飞翔之翼 it costs (-1: the player is there, -2: no
     * such place), i32 n, n× utf choice ("飞往" and the map's name).
     */
    private void node(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        GameMap map = byIndex(request.readInt());
        reply.writeInt(map == null ? -2 : map.id.equals(role.map) ? -1 : 0);
        reply.writeInt(map == null ? 0 : 1);
        if (map != null) {
            reply.writeUTF("飞往" + map.name);
        }
    }

    /**
     * 2/47: the world map's i32 2, i32 node, utf choice, or a task's i32 0, utf title, i32 1 → i32
     * kind, utf map id, i32 x, i32 y. To a node the player stands beside the first portal of that
     * map (on the map's middle without one); for a task of the role's, beside the NPC it leads to
     * (Items.Quest.npc: on its talk cell, else the cell below it). No such node, task or NPC: cmd 1.
     */
    private void fly(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        int kind = request.readInt();
        Npc npc = kind == 0 ? taskNpc(role, request.readUTF()) : null;
        GameMap map = kind != 0 ? byIndex(request.readInt()) : npc == null ? null : mapOf(npc);
        if (map == null) {
            reply.cmd = 1;
            reply.writeUTF("无法飞往该地点");
            return;
        }
        role.map = map.id;
        role.x = map.columns / 2;
        role.y = map.rows / 2;
        if (!map.portals.isEmpty()) {
            role.x = map.portals.get(0).x + 1;
            role.y = map.portals.get(0).y + 1;
        }
        if (npc != null) {
            role.x = npc.talkX >= 0 ? npc.talkX : npc.x + 1;
            role.y = npc.talkX >= 0 ? npc.talkY : npc.y + 1;
        }
        reply.writeInt(kind);
        reply.writeUTF(role.map);
        reply.writeInt(role.x);
        reply.writeInt(role.y);
    }

    // ---- the quiz ----

    /**
     * 24/3: i32 scene (the map's, as 3/1 gave it), i32 n, n× (i32 question, utf answer) → i32
     * right, i32 wrong. Another map's scene: cmd 1.
     */
    private void quizAnswers(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role == null) {
            return;
        }
        GameMap map = MAPS.get(role.map);
        if (map == null || request.readInt() != map.index) {
            reply.cmd = 1;
            reply.writeUTF("考试已经结束");
            return;
        }
        int right = 0;
        int wrong = 0;
        for (int n = request.readInt(); n > 0; n--) {
            int question = request.readInt();
            String answer = request.readUTF();
            if (question >= 0 && question < QUIZ.length && QUIZ[question][1].equals(answer)) {
                right++;
            } else {
                wrong++;
            }
        }
        session.data.put("quiz", right + "/" + (right + wrong));
        reply.writeInt(right);
        reply.writeInt(wrong);
    }

    // ---- parties ----

    /**
     * 13/1: i32 player, i32 own party → empty. A player of the stand-in gets the invitation
     * (13/2, the inviter's id); 路人甲 joins at once. The player in a party: cmd 1, utf reason.
     */
    private void invite(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        Role other = role == null ? null : find(request.readInt());
        if (other == null || party(other).size() > 1) {
            refuse(reply, other == null ? "该玩家不在线" : other.name + "已经有队伍了");
        } else if (other == bot) {
            join(bot, leader(role));
        } else {
            sessionOf(other).push(13, 2).writeInt(role.id);
        }
    }

    /**
     * 13/3: i32 party (its leader's id) → empty. The leader gets the application (13/4, the
     * applicant's id); 路人甲 takes the applicant at once.
     */
    private void apply(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        Role leader = role == null ? null : find(request.readInt());
        if (leader == null || leader(leader) != leader) {
            refuse(reply, "该队伍不存在");
        } else if (leader == bot) {
            join(role, bot);
        } else {
            sessionOf(leader).push(13, 4).writeInt(role.id);
        }
    }

    /** 13/5: i32 member, i32 party (its leader's id): an invitation or application accepted → empty. */
    private void join(Session session, Request request, Reply reply) throws IOException {
        Role member = find(request.readInt());
        Role leader = find(request.readInt());
        if (role(session, reply) == null || member == null || leader == null || party(member).size() > 1) {
            refuse(reply, "无法加入队伍");
        } else {
            join(member, leader(leader));
        }
    }

    /** 13/9: the leader disbands the party → empty; everyone in it is alone again. */
    private void disband(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role != null) {
            synchronized (this) {
                parties.remove(role.id);
            }
        }
    }

    /** 13/10: the player leaves the party → empty; the next member leads the rest. */
    private void leave(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        if (role != null) {
            leaveParty(role);
        }
    }

    // ---- trade and guild invitations ----

    /**
     * 10/5: i32 player → empty; the player gets the request (10/-5, the requester's id). 路人甲 accepts
     * at once (TradeService.botAccepts), as he joins a party.
     */
    private void tradeRequest(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        Role other = role == null ? null : find(request.readInt());
        if (other == null) {
            refuse(reply, "该玩家不在线");
        } else if (other == bot) {
            TradeService.botAccepts(session, role.id);
        } else {
            sessionOf(other).push(10, -5).writeInt(role.id);
        }
    }

    /**
     * 10/6: i32 own id, i32 requester → i32 requester, i32 own id: the trade opens for both (the
     * requester gets the same as a push).
     */
    private void tradeAccept(Session session, Request request, Reply reply) throws IOException {
        int own = request.readInt();
        Role requester = find(request.readInt());
        if (role(session, reply) == null || requester == null) {
            refuse(reply, "对方已经离开");
            return;
        }
        reply.writeInt(requester.id);
        reply.writeInt(own);
        if (requester != bot) {
            Reply push = sessionOf(requester).push(10, 6);
            push.writeInt(requester.id);
            push.writeInt(own);
        }
    }

    /** 21/5: utf name → empty; that player gets the invitation (21/-5: utf inviter, utf guild). */
    private void guildInvite(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        String name = request.readUTF();
        Role other = null;
        for (Role player : players(session.zone, session.line)) {
            other = player.name.equals(name) ? player : other;
        }
        if (role == null || other == null || role.guild.isEmpty() || !other.guild.isEmpty()) {
            refuse(reply, role != null && role.guild.isEmpty() ? "您还没有帮派" : "无法邀请该玩家");
        } else if (other == bot) {
            bot.guild = role.guild;
        } else {
            Reply push = sessionOf(other).push(21, -5);
            push.writeUTF(role.name);
            push.writeUTF(role.guild);
        }
    }

    /** 21/6: utf own name, utf guild → empty: the player is in that guild (section 0 shows it). */
    private void guildAccept(Session session, Request request, Reply reply) throws IOException {
        Role role = role(session, reply);
        request.readUTF();
        if (role != null) {
            role.guild = request.readUTF();
        }
    }

    // ---- what the server starts: pushes for the next poll ----

    /**
     * 路人甲 asks the player: 13/2 to join its party, 13/4 to join the player's, 10/-5 to trade
     * (i32 its id), or 21/-5 to join its guild (utf its name, utf the guild).
     */
    public static void botAsks(Session session, int group, int subtype) throws IOException {
        Reply push = session.push(group, subtype);
        if (group == 21) {
            push.writeUTF(BOT_NAME);
            push.writeUTF(BOT_GUILD);
        } else {
            push.writeInt(BOT_ID);
        }
    }

    /**
     * Fireworks over the map (24/-4): i32 animation (the fireworks block's star), i32 seconds, utf
     * caption, i32 star (/star1.fwk falls over the screen).
     */
    public static void fireworks(Session session, String caption, int seconds) throws IOException {
        Reply push = session.push(24, -4);
        push.writeInt(FIREWORK_ID);
        push.writeInt(seconds);
        push.writeUTF(caption);
        push.writeInt(1);
    }

    /**
     * The quiz (24/2): i32 questions, i32 n, n× (i32 question, utf question, i32 m, m× utf
     * answer). The answers come back with the scene id of the player's map (24/3).
     */
    public static void quiz(Session session) throws IOException {
        Reply push = session.push(24, 2);
        push.writeInt(QUIZ.length);
        push.writeInt(QUIZ.length);
        for (int i = 0; i < QUIZ.length; i++) {
            push.writeInt(i);
            push.writeUTF(QUIZ[i][0]);
            push.writeInt(QUIZ[i].length - 1);
            for (int j = 1; j < QUIZ[i].length; j++) {
                push.writeUTF(QUIZ[i][j]);
            }
        }
    }

    /**
     * The player rides a horse: one the role lacks is given first (28/7: i32 id, the horse) into an
     * empty slot of the role's; then 28/4: sections 1 and 2, i32 the horse ridden (Role.mount, which
     * section 0 carries from then on). The horse's id names its sprite, /14_<id>.hrs. False (nothing sent) when the role lacks it and has no room.
     */
    public static boolean mount(Session session, int horseId, String name) throws IOException {
        Role role = RoleService.current(session);
        boolean owned = false;
        for (Records.Body horse : role.horses) {
            owned |= horse != null && horseId(horse) == horseId;
        }
        if (!owned) {
            int empty = role.horses.indexOf(null);
            if (empty < 0) {
                return false;
            }
            Records.Body horse = out -> horse(out, horseId, name);
            role.horses.set(empty, horse);
            horse.write(session.push(28, 7));
        }
        role.mount = horseId;
        Reply push = session.push(28, 4);
        Records.section1(push, role);
        Records.section2(push, role);
        push.writeInt(horseId);
        return true;
    }

    /** The id a horse body starts with. */
    static int horseId(Records.Body horse) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        horse.write(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())).readInt();
    }

    /**
     * A horse (Horse(id, in) after its id): utf name, i32 rank, grade, grade experience, age,
     * affinity (-1), speed, experience, speed base, stamina, bound (0), 9 base stats, 9 growth
     * stats, total cost, 3 gear slots (-1), mount prop (-1), fatigue, trainings.
     */
    static void horse(DataOutputStream out, int id, String name) throws IOException {
        out.writeInt(id);
        out.writeUTF(name);
        int[] head = {1, 1, 0, 1, -1, 10, 0, 10, 100, 0};
        for (int value : head) {
            out.writeInt(value);
        }
        for (int i = 0; i < 18; i++) {
            out.writeInt(i < 2 ? 5 + i * 5 : 1);
        }
        out.writeInt(0);
        for (int i = 0; i < 4; i++) {
            out.writeInt(-1);
        }
        out.writeInt(0);
        out.writeInt(0);
    }

    // ---- for the other services ----

    /** The role in the game with this id (路人甲 too), or null. */
    public static Role player(StubServer server, int id) {
        return BY_SERVER.get(server).find(id);
    }

    /** The role's party, the leader first (a party of one when alone). */
    public static List<Role> partyOf(StubServer server, Role role) {
        return BY_SERVER.get(server).party(role);
    }

    // ---- helpers ----

    /** The session's role; none: cmd 35, utf reason, and null. */
    private static Role role(Session session, Reply reply) throws IOException {
        Role role = RoleService.current(session);
        if (role == null) {
            refuse(reply, "请先进入游戏");
            reply.cmd = 35;
        }
        return role;
    }

    private static void refuse(Reply reply, String reason) throws IOException {
        reply.cmd = 1;
        reply.writeUTF(reason);
    }

    static boolean walkable(GameMap map, int x, int y) {
        if (x < 0 || y < 0 || x >= map.columns || y >= map.rows || map.walls[y][x]) {
            return false;
        }
        for (Npc npc : map.npcs) {
            if (npc.x == x && npc.y == y) {
                return false;
            }
        }
        return true;
    }

    /** The NPC that the role's task of that title leads to, or null. */
    private static Npc taskNpc(Role role, String title) {
        String name = null;
        for (Records.Body body : role.tasks) {
            if (((Items.Quest) body).title.equals(title)) {
                name = ((Items.Quest) body).npc;
            }
        }
        for (GameMap map : MAPS.values()) {
            for (Npc npc : map.npcs) {
                if (npc.name.equals(name)) {
                    return npc;
                }
            }
        }
        return null;
    }

    private static GameMap mapOf(Npc npc) {
        for (GameMap map : MAPS.values()) {
            if (map.npcs.contains(npc)) {
                return map;
            }
        }
        return null;
    }

    static GameMap byIndex(int index) {
        for (GameMap map : MAPS.values()) {
            if (map.index == index) {
                return map;
            }
        }
        return null;
    }

    /** The roles in the game on this zone and line, and 路人甲. */
    private List<Role> players(int zone, int line) {
        List<Role> players = new ArrayList<>();
        synchronized (server) {
            for (Session session : server.sessions()) {
                Role role = RoleService.current(session);
                if (role != null && session.zone == zone && session.line == line && !players.contains(role)) {
                    players.add(role);
                }
            }
        }
        players.add(bot);
        return players;
    }

    private Role find(int id) {
        if (id == BOT_ID) {
            return bot;
        }
        synchronized (server) {
            for (Session session : server.sessions()) {
                Role role = RoleService.current(session);
                if (role != null && role.id == id) {
                    return role;
                }
            }
        }
        return null;
    }

    private Session sessionOf(Role role) {
        synchronized (server) {
            for (Session session : server.sessions()) {
                if (RoleService.current(session) == role) {
                    return session;
                }
            }
        }
        return null;
    }

    /** The role's party, the leader first; a role alone is a party of one. */
    private synchronized List<Role> party(Role role) {
        List<Role> party = new ArrayList<>();
        for (List<Integer> ids : parties.values()) {
            if (ids.contains(role.id)) {
                for (int id : ids) {
                    Role member = find(id);
                    if (member != null) {
                        party.add(member);
                    }
                }
                return party;
            }
        }
        party.add(role);
        return party;
    }

    private Role leader(Role role) {
        return party(role).get(0);
    }

    private synchronized void join(Role member, Role leader) {
        leaveParty(member);
        parties.computeIfAbsent(leader.id, id -> new ArrayList<>(List.of(id))).add(member.id);
        member.map = leader.map;
        member.x = leader.x;
        member.y = leader.y;
    }

    private synchronized void leaveParty(Role role) {
        for (Map.Entry<Integer, List<Integer>> entry : parties.entrySet()) {
            List<Integer> ids = entry.getValue();
            if (ids.remove((Integer) role.id)) {
                parties.remove(entry.getKey());
                if (ids.size() > 1) {
                    parties.put(ids.get(0), ids);
                }
                return;
            }
        }
    }
}
