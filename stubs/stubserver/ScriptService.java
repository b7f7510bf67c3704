package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The script side of the stand-in server. NPCs on 新手村 (MapService.START_MAP) carry
 * scripts in the game's own script language, sent with the map (the client's Script/TaskQueue run
 * them): 货郎 talks and offers options, 教头 offers a task (setTask), 驿卒 reports (sendPt), opens a
 * form (showUI) or a battle (battle), 更夫 walks his round on the map's timer (onTime), 醉汉's
 * script has faults the game passes over; 藏宝图 is a prop whose script runs when it is used
 * (onUse). The scripts send 3/6 (utf map, utf NPC, utf event, i32 n, n× utf) → empty; this
 * service records each one (events) and plays the NPC's server part: it answers with a 2/16 push
 * (utf map, utf NPC, utf event, i32 0, i32 a, i32 b: the script's event with two ints), a 27/1
 * push (utf NPC, utf script: run at once; an NPC menu's task row gets the task offer this way) or an
 * item (PlayerService.give), computed from the role.
 */
public final class ScriptService implements Service {
    public static final String PEDDLER = "货郎", TEACHER = "教头", COURIER = "驿卒", WATCHMAN = "更夫",
            DRUNKARD = "醉汉";

    /** The prop whose script runs when it is used; 货郎 gives it (option 2). */
    public static final Items.Prop TREASURE_MAP = new Items.Prop(1101, Items.Prop.PLAIN, "藏宝图", "一张旧地图", 0);

    public static final String PEDDLER_SCRIPT = String.join("\n",
            "# 货郎: talk and options; the server answers options 1 and 2 (3/6) with an event (2/16)",
            "# asked counts the questions here; told is the count the server answered (the greeting changes",
            "# only then: the game also runs onTalk and answers opt with choice 1 for a faction chat)",
            "int asked = 0",
            "int told = 0",
            "func onTalk()",
            "if told == 0",
            "say(\"货郎：走过路过，不要错过！\")",
            "else",
            "say(\"货郎：又来啦？\")",
            "endif",
            "opt(1, 0, \"打听消息\", \"听听货郎知道的消息\", \"讨张藏宝图\", \"货郎手里有张藏宝图\", \"告辞\", \"改天再来\")",
            "endfunc",
            "func onOpt(int choice)",
            "if choice == 1",
            "asked = asked + 1",
            "elseif choice == 3",
            "say(\"货郎：慢走。\")",
            "endif",
            "endfunc",
            "func onNews(int level, int times)",
            "told = times",
            "say(\"货郎：你才\" + level + \"级，这是你第\" + times + \"次来打听了。\")",
            "endfunc",
            "func onGift(int given, int count)",
            "if given == 1",
            "say(\"货郎：藏宝图送你了，在道具里用它。\")",
            "else",
            "say(\"货郎：你已经有\" + count + \"张了。\")",
            "endif",
            "endfunc");

    public static final String TEACHER_SCRIPT = String.join("\n",
            "# 教头: offers the task 初入江湖 (setTask) while the player has not taken it",
            "func onTalk()",
            "if RgetTask(\"初入江湖\") == 0",
            "say(\"教头：年轻人，想不想出去闯闯？\")",
            "setTask(\"初入江湖\", 1)",
            "else",
            "say(\"教头：去草原看看吧。\")",
            "endif",
            "endfunc",
            "func onTask(int taken)",
            "if taken == 1",
            "say(\"教头：好！出了村往东南走就是草原。\")",
            "endif",
            "endfunc");

    public static final String COURIER_SCRIPT = String.join("\n",
            "# 驿卒: the player's choice sends a packet (sendPt), opens a form (showUI) or a battle",
            "func onTalk()",
            "opt(3, 0, \"报到\", \"向驿站报到\", \"喊话\", \"托驿卒在全城喊话\", \"切磋\", \"和驿卒的野狼切磋\")",
            "endfunc",
            "func onOpt(int choice)",
            "if choice == 1",
            "sendPt(3, 6, RgetMID(), \"驿卒\", \"onReport\", 1, RgetA(-2))",
            "elseif choice == 2",
            "showUI(\"全城喊话\", 1, \"喊话内容\", 12, 12, \"驿卒\")",
            "else",
            "battle(\"野狼\")",
            "endif",
            "endfunc");

    public static final String WATCHMAN_SCRIPT = String.join("\n",
            "# 更夫: his round on the map's timer, again and again",
            "func onTime()",
            "move(13, 15)",
            "wait(300)",
            "move(13, 12)",
            "wait(300)",
            "endfunc");

    public static final String DRUNKARD_SCRIPT = String.join("\n",
            "# 醉汉: hiccup is no command (skipped); onOpt's number is too big for an int (the event fails)",
            "func onTalk()",
            "hiccup()",
            "say(\"醉汉：嗝……好酒！\")",
            "opt(5, 0, \"劝他回家\", \"醉汉喝多了\", \"陪他喝\", \"再来一壶\")",
            "endfunc",
            "func onOpt(int choice)",
            "int cups = 99999999999",
            "say(\"醉汉：再喝\" + cups + \"杯！\")",
            "endfunc");

    public static final String TREASURE_MAP_SCRIPT = String.join("\n",
            "func onUse()",
            "msg(\"藏宝图（你有\" + RMNum(1, \"藏宝图\") + \"张）：宝藏就在村口的老树下。\")",
            "endfunc");

    static {
        TREASURE_MAP.script = TREASURE_MAP_SCRIPT;
        MapService.GameMap village = MapService.MAPS.get(MapService.START_MAP);
        village.npcs.add(new MapService.Npc(PEDDLER, 10, 6, 9, 7, 2, 0, PEDDLER_SCRIPT, null));
        village.npcs.add(new MapService.Npc(TEACHER, 3, 12, 4, 11, 3, 0, TEACHER_SCRIPT, null));
        village.npcs.add(new MapService.Npc(COURIER, 3, 15, 4, 14, 2, 0, COURIER_SCRIPT, null));
        village.npcs.add(new MapService.Npc(WATCHMAN, 13, 12, -1, -1, 3, 2, WATCHMAN_SCRIPT, null));
        village.npcs.add(new MapService.Npc(DRUNKARD, 0, 12, 1, 13, 2, 0, DRUNKARD_SCRIPT, null));
    }

    @Override
    public void register(StubServer server) {
        server.on(3, 6, this::event);
    }

    /** The script events the session's client sent (3/6), as "NPC.event(arg,...)". */
    @SuppressWarnings("unchecked")
    public static List<String> events(Session session) {
        return (List<String>) session.data.computeIfAbsent("scriptEvents", k -> new ArrayList<String>());
    }

    /**
     * 3/6: utf map, utf NPC, utf event, i32 n, n× utf → empty; the NPC's server part answers:
     * 货郎 onOpt 1 → 2/16 onNews(level, times asked), onOpt 2 → 藏宝图 (5/1) and 2/16 onGift(1, 1),
     * or onGift(0, count) when the role has one; 驿卒 onReport(name) → 27/1 say(...) with the count
     * of reports (the client makes a pushed script the NPC's script, so it is his whole script with a
     * statement that runs at once); any NPC's onTalkTask(title) (the task row of its tNpc menu) →
     * 27/1 setTask(title, 1), the task offer, when the NPC's marker on the role's map names the
     * task. Not in the game: cmd 1, utf reason.
     */
    private void event(Session session, Request request, Reply reply) throws IOException {
        Role role = RoleService.current(session);
        String map = request.readUTF();
        String npc = request.readUTF();
        String event = request.readUTF();
        List<String> args = new ArrayList<>();
        for (int n = request.readInt(); n > 0; n--) {
            args.add(request.readUTF());
        }
        if (role == null) {
            reply.cmd = 1;
            reply.writeUTF("请先进入游戏");
            return;
        }
        List<String> events = events(session);
        synchronized (events) {
            events.add(npc + "." + event + "(" + String.join(",", args) + ")");
        }
        if (npc.equals(PEDDLER) && event.equals("onOpt") && args.get(0).equals("1")) {
            int times = count(session, "peddlerAsked");
            scriptEvent(session, map, npc, "onNews", role.stats[Role.LEVEL], times);
        } else if (npc.equals(PEDDLER) && event.equals("onOpt") && args.get(0).equals("2")) {
            Items.Entry held = PlayerService.find(role, 1, TREASURE_MAP.id);
            if (held == null) {
                PlayerService.give(session, role, TREASURE_MAP, 1);
            }
            scriptEvent(session, map, npc, "onGift", held == null ? 1 : 0, held == null ? 1 : held.count);
        } else if (event.equals("onTalkTask") && offers(role, npc, args.get(0))) {
            PlayerService.offerTask(session, npc, args.get(0), 1);
        } else if (npc.equals(COURIER) && event.equals("onReport")) {
            Reply push = session.push(27, 1);
            push.writeUTF(npc);
            push.writeUTF(COURIER_SCRIPT + "\nsay(\"驿卒：" + args.get(0) + "，这是你第" + count(session, "reports")
                    + "次报到。\")");
        }
    }

    /** Whether the NPC stands on the role's map with that task on its marker (3/7). */
    private static boolean offers(Role role, String npc, String title) {
        MapService.GameMap map = MapService.MAPS.get(role.map);
        for (MapService.Npc each : map == null ? List.<MapService.Npc>of() : map.npcs) {
            if (each.name.equals(npc) && title.equals(each.task)) {
                return true;
            }
        }
        return false;
    }

    /** 2/16: the NPC's script gets the event with the two ints. */
    private static void scriptEvent(Session session, String map, String npc, String event, int a, int b)
            throws IOException {
        Reply push = session.push(2, 16);
        push.writeUTF(map);
        push.writeUTF(npc);
        push.writeUTF(event);
        push.writeInt(0);
        push.writeInt(a);
        push.writeInt(b);
    }

    /** Counts one more of what the session did under that name; returns the new count. */
    private static int count(Session session, String name) {
        int count = (Integer) session.data.getOrDefault(name, 0) + 1;
        session.data.put(name, count);
        return count;
    }
}
