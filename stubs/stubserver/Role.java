package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A role (player character) of the stand-in server: an account's role on one zone, with the state
 * that Records writes into the client's RoleData sections and the enter-game record. Other areas'
 * services keep their parts of the player here (items, skills, tasks, horses, position).
 */
public final class Role {
    /** Stat indexes of RoleData.stats (GameConstants.attributeNames). */
    public static final int LEVEL = 0, EXP = 1, HP = 2, MP = 3, MAX_HP = 4, MAX_MP = 5, MIN_ATTACK = 6,
            MAX_ATTACK = 7, DEFENCE = 8, STRENGTH = 14, AGILITY = 15, BODY = 16, INNER = 17, POINTS = 18;
    /** Strength, agility, body and inner power at level 1 for each job (狂战士, 武士, 神射手, 道士). */
    private static final int[][] JOB_BASE = {{8, 5, 5, 2}, {5, 4, 8, 3}, {4, 8, 5, 3}, {3, 4, 5, 8}};

    public final int id;
    public final int accountUid;
    public final int zone;
    public String name;
    /** The create choices: indexes into GameConstants' faction, gender and job names; style 0-4. */
    public final int faction, gender, job, style, bodyVariant, partVariant;
    public final int[] stats = new int[19];
    /** Experience the next level needs (section 1's first int). */
    public int nextExp = 100;
    /** Section 2's last int. */
    public int experience;
    /** Section 4: the money that follows the skills (monster souls). */
    public int money;
    /** Section 0: souls (gold), red-name value, guild name ("" none), title and its colour. */
    public int gold, pkValue;
    public String guild = "", title = "";
    public int titleColor;
    /** Where the role stands: map id and cell, and the return point. */
    public String map = "1_100";
    public int x = 8, y = 8;
    public String returnMap = "1_100";
    public int returnX = 8, returnY = 8;
    /** Section 3: 10 body slots and 2 card slots, each writing id, body and grade (null: empty). */
    public final Records.Body[] equipment = new Records.Body[10];
    public final Records.Body[] cards = new Records.Body[2];
    /** Section 4: learned skills (Skill bodies) and the bag. */
    public final List<Records.Body> skills = new ArrayList<>();
    public final Records.Bag bag = new Records.Bag();
    /** Section 5: Task bodies. */
    public final List<Records.Body> tasks = new ArrayList<>();
    /** The horse ridden (section 0; its id names the sprite /14_<id>.hrs), -1 none. */
    public int mount = -1;
    /** Section 6: open horse slots and the horses (each writing id and body; null: an empty slot). */
    public int horseSlots = 1;
    public final List<Records.Body> horses = new ArrayList<>();
    /** The client settings kept for the role (MainCanvas.readSettings: setting key → value). */
    public final Map<String, String> settings = new LinkedHashMap<>();
    public int depotMax = 20;
    public String depotPassword = "";

    /** A level-1 role with the create choices: HP and MP full, stats from the job. */
    public Role(int id, int accountUid, int zone, String name, int faction, int gender, int job, int style,
            int bodyVariant, int partVariant) {
        this.id = id;
        this.accountUid = accountUid;
        this.zone = zone;
        this.name = name;
        this.faction = faction;
        this.gender = gender;
        this.job = job;
        this.style = style;
        this.bodyVariant = bodyVariant;
        this.partVariant = partVariant;
        int[] base = JOB_BASE[job];
        stats[LEVEL] = 1;
        stats[STRENGTH] = base[0];
        stats[AGILITY] = base[1];
        stats[BODY] = base[2];
        stats[INNER] = base[3];
        stats[MAX_HP] = stats[HP] = 60 + base[2] * 8;
        stats[MAX_MP] = stats[MP] = 20 + base[3] * 6;
        stats[MIN_ATTACK] = base[0] + base[1] / 2;
        stats[MAX_ATTACK] = base[0] * 2 + base[1] / 2;
        stats[DEFENCE] = base[2];
        stats[11] = 5;
        stats[12] = base[1];
        stats[13] = 80 + base[1];
        bag.money = 100;
    }
}
