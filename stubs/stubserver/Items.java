package stubserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The items, skills and tasks of the stand-in server, each written the way the client's
 * Equipment, Prop, Skill and Task readers read it (Records.Body). A role keeps them in its lists
 * (Role.bag, equipment, cards, skills, tasks); PlayerService changes them and answers from them.
 * An effect is a list of {stat, amount} pairs on the role's stats (GameConstants.attributeNames),
 * written as the item's records (ItemRecord: type = stat, value = amount), which the client's
 * own battle code reads the same way.
 */
public final class Items {
    private Items() {
    }

    /** An equipment piece: Equipment(in) with its id first. */
    public static final class Equip implements Records.Body {
        public int id;
        public final String name;
        public final String desc;
        /** stats[1] level, [2] weapon type (-1 none), [3] colour, [5] body slot, [8]/[9] damage, [6], [7], [10]-[19] the attributes of Equipment.gemAttrIds. */
        public final int[] stats = new int[20];
        public int price;
        /** The jobs that may wear it, one bit each (Equipment.flags). */
        public int jobs = 15;
        /** Sockets: -2 none, -1 open, else the id of the gem set in it. */
        public int[] gems = {};

        public Equip(int id, String name, String desc, int level, int weaponType, int slot, int price) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            stats[1] = level;
            stats[2] = weaponType;
            stats[5] = slot;
            this.price = price;
        }

        public Equip copy(int newId) {
            Equip copy = new Equip(newId, name, desc, stats[1], stats[2], stats[5], price);
            System.arraycopy(stats, 0, copy.stats, 0, stats.length);
            copy.jobs = jobs;
            copy.gems = gems.clone();
            return copy;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(id);
            writeBody(out);
        }

        /** The body after the id: name, desc, kind, grade, quality, 20 stats, i32, price, jobs, code, 4 ints, 2 utf, records, sockets. */
        void writeBody(DataOutputStream out) throws IOException {
            out.writeUTF(name);
            out.writeUTF(desc);
            out.writeInt(0);
            out.writeInt(stats[3]);
            out.writeInt(stats[3]);
            for (int stat : stats) {
                out.writeInt(stat);
            }
            out.writeInt(0);
            out.writeInt(price);
            out.writeInt(jobs);
            out.writeInt(id);
            for (int i = 0; i < 4; i++) {
                out.writeInt(0);
            }
            out.writeUTF("");
            out.writeUTF("");
            out.writeInt(0);
            out.writeInt(gems.length);
            for (int gem : gems) {
                out.writeInt(gem);
            }
        }
    }

    /** A prop: Prop(in) with its id first. */
    public static final class Prop implements Records.Body {
        /** Prop types the client acts on: 1 and 2 worn (timed), 3 horse, 4 container. */
        public static final int PLAIN = 0, CONTAINER = 4;
        public final int id;
        public final int type;
        public final String name;
        public final String desc;
        public int level = 1;
        public int price;
        /** What using it does: {stat, amount} pairs. */
        public int[][] effect = {};
        /** A gem: the equipment stat it raises and by how much, once set in a socket; null for other props. */
        public int[] gem;
        /** Its use-script (Prop.uDesc: using it runs the script's onUse on the client; "" none). */
        public String script = "";
        /** A container: what opening one gives (a bag: money and entries). */
        public Records.Bag contents;

        public Prop(int id, int type, String name, String desc, int price) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.desc = desc;
            this.price = price;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(id);
            writeBody(out);
        }

        /**
         * The body after the id: type, sub type, name, desc, rare, level, 3 ints (the first 1: it can
         * be used, RoleData.canUseItem: an effect or a script; the second 1: it can be traded and
         * put on the market, TradeScreen.isNotSellable: it has a price), 3 ints, utf script, price,
         * icon, 4 ints, 2 utf, records.
         */
        void writeBody(DataOutputStream out) throws IOException {
            out.writeInt(type);
            out.writeInt(0);
            out.writeUTF(name);
            out.writeUTF(desc);
            out.writeInt(0);
            out.writeInt(level);
            out.writeInt(effect.length > 0 || !script.isEmpty() ? 1 : 0);
            out.writeInt(price > 0 ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                out.writeInt(0);
            }
            out.writeUTF(script);
            out.writeInt(price);
            out.writeInt(-1);
            for (int i = 0; i < 4; i++) {
                out.writeInt(0);
            }
            out.writeUTF("");
            out.writeUTF("");
            writeEffect(out, effect);
        }
    }

    /** A skill: Skill(in) with its id first; type 1 reads no extra fields. */
    public static final class Skill implements Records.Body {
        public final int id;
        public final String name;
        public final String desc;
        /** 0 level, 1 weapon mask, 2 job (faction) mask, 3 MP cost, 4 targets, 5 pause turns. */
        public final int[] stats;
        public final int type;
        /** A skill book's price (the client reads it as the skill's rarity and charges it). */
        public int price;
        /** What using it does to the user: {stat, amount} pairs. */
        public int[][] effect = {};

        public Skill(int id, String name, String desc, int type, int level, int cost) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.type = type;
            this.stats = new int[] {level, 511, 7, cost, 1, 0};
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(id);
            writeBody(out);
        }

        void writeBody(DataOutputStream out) throws IOException {
            out.writeUTF(name);
            out.writeUTF(desc);
            out.writeInt(price);
            for (int stat : stats) {
                out.writeInt(stat);
            }
            out.writeInt(type);
            out.writeUTF("");
            if (type == 0) {
                out.writeInt(0);
                out.writeInt(0);
            } else if (type == 2) {
                for (int i = 0; i < 5; i++) {
                    out.writeInt(0);
                }
            }
            out.writeInt(0);
            writeEffect(out, effect);
        }
    }

    /** A bag entry: the item's record, i32 count, (equipment only) i32 bound, i32 time-limit id. */
    public static final class Entry implements Records.Body {
        public final Records.Body item;
        public int count;
        public final boolean bound;
        public final int limit;

        public Entry(Records.Body item, int count, boolean bound, int limit) {
            this.item = item;
            this.count = count;
            this.bound = bound;
            this.limit = limit;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            item.write(out);
            out.writeInt(count);
            if (item instanceof Equip) {
                out.writeInt(bound ? 1 : 0);
            }
            out.writeInt(limit);
        }
    }

    /** A worn equipment piece or card prop (RoleData section 3): i32 id, the body, i32 grade. */
    public static final class Worn implements Records.Body {
        public final Records.Body item;
        /** The time-limit id of the bag entry it came from. */
        public final int limit;

        public Worn(Records.Body item, int limit) {
            this.item = item;
            this.limit = limit;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            if (item instanceof Equip) {
                Equip equip = (Equip) item;
                out.writeInt(equip.id);
                equip.writeBody(out);
                out.writeInt(equip.stats[3]);
            } else {
                Prop prop = (Prop) item;
                out.writeInt(prop.id);
                prop.writeBody(out);
                out.writeInt(0);
            }
        }
    }

    /** A task condition: have `need` of an item (kind 0 equipment, 1 prop, 2 skill book by id) or of money (kind 4). */
    public static final class Condition {
        public final int kind;
        public final int itemId;
        public final String name;
        public final int need;

        public Condition(int kind, int itemId, String name, int need) {
            this.kind = kind;
            this.itemId = itemId;
            this.name = name;
            this.need = need;
        }
    }

    /** A task reward: kind (GameConstants.rewardTypeNames: 0-2 an item, 4 money, 5 souls), the item or null, the amount. */
    public static final class Reward {
        public final int kind;
        public final Records.Body item;
        public final String label;
        public final int amount;

        public Reward(int kind, Records.Body item, String label, int amount) {
            this.kind = kind;
            this.item = item;
            this.label = label;
            this.amount = amount;
        }
    }

    /**
     * A task: Task(in, detailed) reads i32 id, utf title, i32 level, i32 order, i32 type (the
     * status: 1 not done, 2 done), i32, i32 exp, utf detail, conditions (i32 kind, i32 item id, utf
     * name, i32 need, i32 have), rewards, then no earlier and no later tasks. The role's list
     * writes the summary form; 9/4 the detailed one (the items' records).
     */
    public static final class Quest implements Records.Body {
        public final int id;
        public final String title;
        public final int level;
        public final String detail;
        public final int exp;
        public final List<Condition> conditions = new ArrayList<>();
        public final List<Reward> rewards = new ArrayList<>();
        /** The NPC it leads to: the task flight (2/47) lands beside it. */
        public String npc;
        /** The role it belongs to, whose bag tells how much of each condition it has (null: a template). */
        Role owner;

        public Quest(int id, String title, int level, String detail, int exp) {
            this.id = id;
            this.title = title;
            this.level = level;
            this.detail = detail;
            this.exp = exp;
        }

        public Quest copyFor(Role role) {
            Quest copy = new Quest(id, title, level, detail, exp);
            copy.conditions.addAll(conditions);
            copy.rewards.addAll(rewards);
            copy.npc = npc;
            copy.owner = role;
            return copy;
        }

        /** How much of the condition the owner has. */
        public int have(Condition condition) {
            if (owner == null) {
                return 0;
            }
            if (condition.kind == 4) {
                return owner.bag.money;
            }
            Entry entry = PlayerService.find(owner, condition.kind, condition.itemId);
            return entry == null ? 0 : entry.count;
        }

        public boolean done() {
            for (Condition condition : conditions) {
                if (have(condition) < condition.need) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            write(out, false);
        }

        public void write(DataOutputStream out, boolean detailed) throws IOException {
            out.writeInt(id);
            out.writeUTF(title);
            out.writeInt(level);
            out.writeInt(0);
            out.writeInt(done() ? 2 : 1);
            out.writeInt(0);
            out.writeInt(exp);
            out.writeUTF(detail);
            out.writeInt(conditions.size());
            for (Condition condition : conditions) {
                out.writeInt(condition.kind);
                out.writeInt(condition.itemId);
                out.writeUTF(condition.name);
                out.writeInt(condition.need);
                out.writeInt(have(condition));
            }
            out.writeInt(rewards.size());
            for (Reward reward : rewards) {
                out.writeInt(reward.kind);
                if (detailed && reward.kind <= 2) {
                    if (reward.item instanceof Equip) {
                        out.writeInt(((Equip) reward.item).id);
                        ((Equip) reward.item).writeBody(out);
                    } else if (reward.item instanceof Prop) {
                        out.writeInt(((Prop) reward.item).id);
                        ((Prop) reward.item).writeBody(out);
                    } else if (reward.item instanceof Skill) {
                        out.writeInt(((Skill) reward.item).id);
                        ((Skill) reward.item).writeBody(out);
                    } else {
                        out.writeInt(-1);
                        out.writeUTF(reward.label);
                    }
                } else {
                    out.writeUTF(reward.label);
                }
                out.writeInt(reward.amount);
                out.writeInt(0);
            }
            out.writeInt(0);
            out.writeInt(0);
        }
    }

    /** The records of an effect: i32 n, n× ItemRecord (type = stat, group, index, value = amount, duration 0, extra, cost). */
    private static void writeEffect(DataOutputStream out, int[][] effect) throws IOException {
        out.writeInt(effect.length);
        for (int[] change : effect) {
            out.writeInt(change[0]);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(change[1]);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
        }
    }
}
