package stubserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's writers of the records the client reads: RoleData's sections 0-6 and 8, the
 * ItemBag, the enter-game player record (EquipScreen(DataInputStream)), the settings part of it
 * (MainCanvas.readSettings) and the notice dialog (TaskWidget(DataInputStream)). Services of every
 * area write these through here.
 */
public final class Records {
    private Records() {
    }

    /** A record body another area writes: an item, skill, task, horse or sprite as the client reads it. */
    public interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** An ItemBag: money, then equipment, props and skills, each entry writing its body and counts. */
    public static final class Bag {
        public int money;
        /** Each: Equipment(in) (id first), i32 count, i32 bound (1), i32 time-limit id. */
        public final List<Body> equipment = new ArrayList<>();
        /** Each: Prop(in), i32 count, i32 time-limit id. */
        public final List<Body> props = new ArrayList<>();
        /** Each: Skill(in), i32 count, i32 time-limit id. */
        public final List<Body> skills = new ArrayList<>();
    }

    /**
     * Section 0: i32 id, utf name, i32 gender, i32 faction, i32 red-name value, i32, utf guild,
     * i32×6 icon ids 0-5, i32 icon id 7, i32 prop state A, i32 prop state B, i8 icon id 6, i32 job,
     * utf comment, i8×3 looks (style, body, parts), i8 enabled (0 = yes), i8 armour type, i32 mount
     * (-1 none), i32 (unused), i32 badge, i32 souls, utf summary, i32 title colour, utf title. No
     * equipment is worn (icon ids and prop states -1), so the looks draw the body.
     */
    public static void section0(DataOutputStream out, Role role) throws IOException {
        out.writeInt(role.id);
        out.writeUTF(role.name);
        out.writeInt(role.gender);
        out.writeInt(role.faction);
        out.writeInt(role.pkValue);
        out.writeInt(0);
        out.writeUTF(role.guild);
        for (int i = 0; i < 7; i++) {
            out.writeInt(-1);
        }
        out.writeInt(-1);
        out.writeInt(-1);
        out.writeByte(0);
        out.writeInt(role.job);
        out.writeUTF("");
        out.writeByte(role.style);
        out.writeByte(role.bodyVariant);
        out.writeByte(role.partVariant);
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(role.mount);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(role.gold);
        out.writeUTF("");
        out.writeInt(role.titleColor);
        out.writeUTF(role.title);
    }

    /** Section 1: i32 next level's experience, stats 0-5 (level, experience, HP, MP, max HP, max MP). */
    public static void section1(DataOutputStream out, Role role) throws IOException {
        out.writeInt(role.nextExp);
        for (int i = 0; i <= 5; i++) {
            out.writeInt(role.stats[i]);
        }
    }

    /** Section 2: stats 6-18, then i32 experience. */
    public static void section2(DataOutputStream out, Role role) throws IOException {
        for (int i = 6; i <= 18; i++) {
            out.writeInt(role.stats[i]);
        }
        out.writeInt(role.experience);
    }

    /** Section 3: 10 body slots, then 2 card slots; an empty slot is i32 0. */
    public static void section3(DataOutputStream out, Role role) throws IOException {
        for (Body slot : role.equipment) {
            writeSlot(out, slot);
        }
        for (Body slot : role.cards) {
            writeSlot(out, slot);
        }
    }

    /** Section 4: i32 n, n skills, i32 money, i32 (unused), the bag. */
    public static void section4(DataOutputStream out, Role role) throws IOException {
        writeList(out, role.skills);
        out.writeInt(role.money);
        out.writeInt(0);
        bag(out, role.bag);
    }

    /** Section 5: i32 n, n tasks. */
    public static void section5(DataOutputStream out, Role role) throws IOException {
        writeList(out, role.tasks);
    }

    /** Section 6: i32 open slots, i32 n, n horses (i32 -1 for an empty one). */
    public static void section6(DataOutputStream out, Role role) throws IOException {
        out.writeInt(role.horseSlots);
        out.writeInt(role.horses.size());
        for (Body horse : role.horses) {
            if (horse == null) {
                out.writeInt(-1);
            } else {
                horse.write(out);
            }
        }
    }

    /** Section 8: the role's own sprite (ResManager.loadSprite); i32 -1 = none, the body is drawn. */
    public static void section8(DataOutputStream out, Role role) throws IOException {
        out.writeInt(-1);
    }

    /** ItemBag(in): i32 money, i32 n + equipment, i32 n + props, i32 n + skills, i32 0 (no pack table). */
    public static void bag(DataOutputStream out, Bag bag) throws IOException {
        out.writeInt(bag.money);
        writeList(out, bag.equipment);
        writeList(out, bag.props);
        writeList(out, bag.skills);
        out.writeInt(0);
    }

    /**
     * The player record of the enter-game and create replies (EquipScreen(DataInputStream)):
     * sections 0, 1, 2, 3, 8, 4, 5, 6; utf map, i32 x, i32 y; utf return map, i32 x, i32 y; the
     * settings; i32 depot size; utf depot password.
     */
    public static void player(DataOutputStream out, Role role) throws IOException {
        section0(out, role);
        section1(out, role);
        section2(out, role);
        section3(out, role);
        section8(out, role);
        section4(out, role);
        section5(out, role);
        section6(out, role);
        out.writeUTF(role.map);
        out.writeInt(role.x);
        out.writeInt(role.y);
        out.writeUTF(role.returnMap);
        out.writeInt(role.returnX);
        out.writeInt(role.returnY);
        settings(out, role.settings);
        out.writeInt(role.depotMax);
        out.writeUTF(role.depotPassword);
    }

    /** MainCanvas.readSettings: i32 n, n× (utf setting key or "T0".."T7", utf value). */
    public static void settings(DataOutputStream out, Map<String, String> settings) throws IOException {
        out.writeInt(settings.size());
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            out.writeUTF(setting.getKey());
            out.writeUTF(setting.getValue());
        }
    }

    /**
     * A notice dialog, TaskWidget(DataInputStream): utf title, the body as RichText (i32 0 embeds,
     * utf text), then for the left, right and centre keys: utf soft-key label code (MainCanvas's
     * table, "" none) and utf command (e.g. "!back", "addForm(stRstU,注册)").
     */
    public static void notice(DataOutputStream out, String title, String text, String... keys) throws IOException {
        out.writeUTF(title);
        out.writeInt(0);
        out.writeUTF(text);
        for (int i = 0; i < 6; i++) {
            out.writeUTF(i < keys.length ? keys[i] : "");
        }
    }

    private static void writeSlot(DataOutputStream out, Body slot) throws IOException {
        if (slot == null) {
            out.writeInt(0);
        } else {
            slot.write(out);
        }
    }

    private static void writeList(DataOutputStream out, List<Body> bodies) throws IOException {
        out.writeInt(bodies.size());
        for (Body body : bodies) {
            body.write(out);
        }
    }
}
