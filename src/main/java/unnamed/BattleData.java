package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The offline ("fast mode") battle: the client plays the server's part and builds, from the two
 * sides' stats, the round packets the server would send (26/10 attacks, 26/11 round state) and
 * the 26/24 result report that PauseScreen completes and sends.
 *
 * Rules (the stand-in server uses the same ones for online rounds):
 * - The player acts first; then every living enemy, in member order, attacks the first living
 *   unit of side 0. A unit with an effect of type 21 (paralysed) does not act.
 * - Attack (6): damage = max(1, (stat 6 + stat 7) / 2 of the attacker - stat 8 of the target).
 * - Skill (7): costs getCost() of stat 3. Type 0: damage = max(1, (stat 6 + stat 7) / 2
 *   * attackBonus / 100 - stat 8); type 2: damage = max(1, baseDamage + stat 9 - target's stat 10);
 *   other types apply the skill's records to the target.
 * - Item (8): applies the prop's records to the target. A record {type, value, duration} with a
 *   duration of 0 or less changes stat type by value at once (hp and mp stay within 0 and their
 *   maximum); otherwise it becomes an effect {type, value, duration} of the target.
 * - Escape (9) succeeds when the player's stat 15 is at least that of every living enemy.
 * - The battle is won when every enemy has hp (stat 2) 0, lost when side 0 has, escaped on a
 *   successful escape; the result report then starts with int 0, 1 or 2.
 * - At the end of a round every effect's duration goes down by one.
 */
public final class BattleData {
    // Working stats of the units for the round being built, by unit.
    private final Hashtable stats = new Hashtable();
    // Effects that units gain in the round being built, by unit.
    private final Hashtable gained = new Hashtable();
    private final ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
    private final DataOutputStream records = new DataOutputStream(this.recordBytes);
    private int recordCount;
    private final Group[] groups;

    private BattleData(Group[] groups) {
        this.groups = groups;
        for (int g = 0; g < groups.length; ++g) {
            for (int m = 0; m < groups[g].members.size(); ++m) {
                ItemMenu unit = groups[g].getMember(m);
                // The round works on copies, so unit.data.stats keep their values from before the
                // round.
                int[] values = new int[unit.data.stats.length];
                System.arraycopy(unit.data.stats, 0, values, 0, values.length);
                this.stats.put(unit, values);
                this.gained.put(unit, new Vector());
            }
        }
    }

    /** The enemy side of a fast battle the server starts (26/25): int n, n x (int id, int typeId). */
    public static Group read(DataInputStream in) throws IOException {
        Group group = new Group();
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            // The id is read into a local first so that it comes off the stream before the type
            // id.
            int id = in.readInt();
            addEnemy(group, id, in.readInt());
        }
        return group;
    }

    /** One to four enemies, each of a random monster type of the current map, with ids 1, 2, ... */
    public static Group randomGroup() {
        Vector types = new Vector();
        for (Enumeration e = RoomScene.templates.elements(); e.hasMoreElements();) {
            types.addElement(e.nextElement());
        }
        Group group = new Group();
        // Gives one to four enemies, numbered from 1.
        int count = 1 + MainMIDlet.nextRandom(4);
        for (int i = 1; i <= count; ++i) {
            addEnemy(group, i, ((Config2) types.elementAt(MainMIDlet.nextRandom(types.size()))).typeId);
        }
        return group;
    }

    private static void addEnemy(Group group, int id, int typeId) {
        Config2 enemy = (Config2) ((Config2) RoomScene.templates.get(new Integer(typeId))).copy();
        enemy.id = id;
        enemy.group = group;
        // Facing the player, with the battle's frame sets, as Loader sets up the units it reads.
        enemy.actor.setDirection((byte) 5);
        enemy.actor.dirFrameMap = Config2.defaultDirFrameMap;
        enemy.actor.stateMap = Config2.defaultStateMap;
        group.add(enemy);
    }

    /**
     * Plays one round: the player's command in pending (26/6..9 as BattleScreen builds it, its
     * payload finished; null = the player does not act) and the enemies' attacks. Returns the
     * 26/10 and 26/11 packets, or 26/10 and the unfinished 26/24 report when the battle is over.
     */
    public static Packet[] createPackets(Packet pending, Group[] groups) {
        try {
            return new BattleData(groups).playRound(pending);
        } catch (IOException e) {
            // Reading a short pending payload is the source of an IOException here; it is rethrown
            // unchecked.
            throw new RuntimeException(e.toString());
        }
    }

    private Packet[] playRound(Packet pending) throws IOException {
        // Every packet of the round carries the id of the current unit of side 0.
        int rid = this.groups[0].getCurrent().id;
        int outcome = -1;
        // A command whose rid names no unit of side 0 means the player does not act.
        ItemMenu player = pending != null ? this.groups[0].findItem(pending.rid) : null;
        if (player != null && this.canAct(player)) {
            outcome = this.playCommand(player, pending);
        }
        // The loop stops as soon as the player's command or an earlier enemy has decided the
        // battle.
        for (int m = 0; outcome == -1 && m < this.groups[1].members.size(); ++m) {
            ItemMenu enemy = this.groups[1].getMember(m);
            ItemMenu target = this.firstAlive(this.groups[0]);
            if (target != null && this.canAct(enemy)) {
                this.hit(enemy, 6, target, this.damage(enemy, target, 100), null, new Vector());
            }
            // Checked after each enemy, so once side 0 has fallen the remaining enemies do not
            // act.
            if (this.firstAlive(this.groups[0]) == null) {
                outcome = 1;
            }
        }

        PacketBuffer attacks = new PacketBuffer();
        // The record count is written first because it is only known once every record has been
        // written.
        attacks.output.writeInt(this.recordCount);
        attacks.output.write(this.recordBytes.toByteArray());
        attacks.finish();
        Packet round = new Packet((byte) 26, (byte) 10, rid, attacks);
        if (outcome != -1) {
            PacketBuffer report = new PacketBuffer();
            report.output.writeInt(outcome);
            // The report is not finished here, because PauseScreen adds to it before sending.
            return new Packet[] {round, new Packet((byte) 26, (byte) 24, rid, report)};
        }
        Packet state = new Packet((byte) 26, (byte) 11, rid, this.roundState());
        // When no record was written, for example when every unit is paralysed, only the state
        // packet is returned.
        return this.recordCount > 0 ? new Packet[] {round, state} : new Packet[] {state};
    }

    // Plays the player's command; returns the outcome it decides (-1 = none).
    private int playCommand(ItemMenu player, Packet pending) throws IOException {
        DataInputStream in = pending.payload.input;
        switch (pending.subtype) {
            case 6: {
                ItemMenu target = this.groups[1].findItem(in.readInt());
                if (target != null) {
                    this.hit(player, 6, target, this.damage(player, target, 100), null, new Vector());
                }
                break;
            }
            case 7: {
                ItemMenu target = this.groups[in.readInt()].findItem(in.readInt());
                Skill skill = player.data.findSkill(in.readInt());
                if (target != null && skill != null) {
                    // The cost is paid before the skill acts. Mp stops at 0, so a skill costing
                    // more than is left still plays.
                    this.change(player, 3, -skill.getCost());
                    if (skill.type == 0) {
                        this.hit(player, 7, target, this.damage(player, target, skill.attackBonus), skill, new Vector());
                    } else if (skill.type == 2) {
                        // Example: baseDamage 20 + stat 9 of 5 - target's stat 10 of 30 = -5,
                        // which is raised to 1.
                        int damage = skill.baseDamage + player.data.getStat(9) - target.data.getStat(10);
                        this.hit(player, 7, target, Math.max(1, damage), skill, new Vector());
                    } else {
                        // These skill types deal no damage; they only apply their records.
                        this.hit(player, 7, target, 0, skill, this.apply(skill.parts, target));
                    }
                }
                break;
            }
            case 8: {
                ItemMenu target = this.groups[in.readInt()].findItem(in.readInt());
                ItemSlot2 slot = player.data.inventory.findSlot(in.readInt(), 1, 0);
                if (target != null && slot != null) {
                    this.hit(player, 8, target, 0, slot.getItem(), this.apply(((Prop) slot.getItem()).bonusLabels, target));
                }
                break;
            }
            case 9: {
                boolean escaped = true;
                for (int m = 0; m < this.groups[1].members.size(); ++m) {
                    ItemMenu enemy = this.groups[1].getMember(m);
                    // A strict comparison, so ties go to the player: speed 10 against 10 escapes.
                    if (this.alive(enemy) && enemy.data.getStat(15) > player.data.getStat(15)) {
                        escaped = false;
                    }
                }
                this.writeUnit(player);
                // -9 marks an escape that failed.
                this.records.writeInt(escaped ? 9 : -9);
                ++this.recordCount;
                if (escaped) {
                    return 2;
                }
                break;
            }
        }
        // After any command, an enemy side with no living unit means the battle is won.
        return this.firstAlive(this.groups[1]) == null ? 0 : -1;
    }

    // (stat 6 + stat 7) / 2 * percent / 100 of the attacker less stat 8 of the target, at least 1.
    private int damage(ItemMenu attacker, ItemMenu target, int percent) {
        // The halving comes before the percentage. Stats 15 and 10 give 25 / 2 = 12, then 12 * 150
        // / 100 = 18; less a defence of 5, the damage is 13.
        int attack = (attacker.data.getStat(6) + attacker.data.getStat(7)) / 2 * percent / 100;
        return Math.max(1, attack - target.data.getStat(8));
    }

    // Takes damage from the target's hp and writes the record of the action: the skill or prop
    // used (types 7, 8) and the effects the target gains.
    private void hit(ItemMenu actor, int type, ItemMenu target, int damage, Sprite used, Vector effects) throws IOException {
        // Hp is changed before the record is written, so the record shows the target's hp after
        // the hit.
        this.change(target, 2, -damage);
        this.writeUnit(actor);
        this.records.writeInt(type);
        if (type == 7) {
            String animation = ((Skill) used).cacheKey;
            this.records.writeUTF(used.name);
            // A skill with no cacheKey is given the "putong" animation.
            this.records.writeUTF(animation != null && animation.length() > 0 ? animation : "putong");
        } else if (type == 8) {
            this.records.writeUTF(used.name);
        }
        // Each record has exactly one target.
        this.records.writeInt(1);
        this.records.writeInt(this.groupOf(target).getId());
        this.records.writeInt(target.id);
        // Item records have no int 0 before their effects, unlike attack and skill records.
        if (type != 8) {
            this.records.writeInt(0);
        }
        // Effects in an action record are sent at their full duration.
        this.writeEffects(this.records, effects, 0);
        this.writeStats(this.records, target);
        ++this.recordCount;
    }

    // Applies the records to the target; returns the lasting effects they give it.
    private Vector apply(ItemRecord[] records, ItemMenu target) {
        Vector effects = new Vector();
        for (int i = 0; records != null && i < records.length; ++i) {
            if (records[i].duration <= 0) {
                this.change(target, records[i].type, records[i].value);
            } else {
                int[] effect = {records[i].type, records[i].value, records[i].duration};
                effects.addElement(effect);
                ((Vector) this.gained.get(target)).addElement(effect);
            }
        }
        return effects;
    }

    // Changes a working stat; hp and mp stay within 0 and their maximum.
    private void change(ItemMenu unit, int stat, int amount) {
        int[] values = (int[]) this.stats.get(unit);
        // A stat index outside the unit's array is ignored.
        if (stat < 0 || stat >= values.length) {
            return;
        }
        values[stat] += amount;
        if (stat == 2 || stat == 3) {
            // Hp (2) is capped by stat 4 and mp (3) by stat 5, both read from unit.data. With max
            // 60, hp 30 healed by 50 becomes 60.
            values[stat] = Math.max(0, Math.min(values[stat], unit.data.getStat(stat + 2)));
        }
    }

    private boolean alive(ItemMenu unit) {
        // Reads the working copy, so a unit killed earlier in this round counts as dead.
        return ((int[]) this.stats.get(unit))[2] > 0;
    }

    private boolean canAct(ItemMenu unit) {
        // Only effects from before the round are checked; paralysis gained in this round takes
        // effect from the next round.
        int[][] effects = unit.data.modifiers;
        for (int i = 0; effects != null && i < effects.length; ++i) {
            if (effects[i][0] == 21) {
                return false;
            }
        }
        return this.alive(unit);
    }

    private ItemMenu firstAlive(Group group) {
        for (int m = 0; m < group.members.size(); ++m) {
            if (this.alive(group.getMember(m))) {
                return group.getMember(m);
            }
        }
        return null;
    }

    private Group groupOf(ItemMenu unit) {
        // Any unit not in groups[0] is treated as a member of groups[1].
        return this.groups[0].contains(unit) ? this.groups[0] : this.groups[1];
    }

    // The acting unit's part of a record: group id, unit id, no new effects, its stats.
    private void writeUnit(ItemMenu unit) throws IOException {
        this.records.writeInt(this.groupOf(unit).getId());
        this.records.writeInt(unit.id);
        // The acting unit is always sent with no new effects.
        this.records.writeInt(0);
        this.writeStats(this.records, unit);
    }

    // Side 0 (group id 0, the monsters) sends stats 0..17; players an int 0, stats 0..18, an int 0.
    private void writeStats(DataOutputStream out, ItemMenu unit) throws IOException {
        int[] values = (int[]) this.stats.get(unit);
        boolean monster = this.groupOf(unit).getId() == 0;
        int count = GameConstants.attributeNames.length - (monster ? 1 : 0);
        if (!monster) {
            out.writeInt(0);
        }
        for (int i = 0; i < count; ++i) {
            // Stats beyond the unit's array are sent as 0, so every unit of a side sends the same
            // number of ints.
            out.writeInt(i < values.length ? values[i] : 0);
        }
        if (!monster) {
            out.writeInt(0);
        }
    }

    // int n, n x (type, value, duration - less), from the Vector of int[3] effects.
    private void writeEffects(DataOutputStream out, Vector effects, int less) throws IOException {
        out.writeInt(effects.size());
        for (int i = 0; i < effects.size(); ++i) {
            int[] effect = (int[]) effects.elementAt(i);
            out.writeInt(effect[0]);
            out.writeInt(effect[1]);
            // roundState passes 1 and action records pass 0.
            out.writeInt(effect[2] - less);
        }
    }

    // 26/11: every unit's effects (old ones of a type it gained again are replaced), one round
    // shorter, and its stats.
    private PacketBuffer roundState() throws IOException {
        PacketBuffer state = new PacketBuffer();
        // Every group is listed, with all of its members, living or not.
        state.output.writeInt(this.groups.length);
        for (int g = 0; g < this.groups.length; ++g) {
            state.output.writeInt(this.groups[g].getId());
            state.output.writeInt(this.groups[g].members.size());
            for (int m = 0; m < this.groups[g].members.size(); ++m) {
                ItemMenu unit = this.groups[g].getMember(m);
                Vector effects = new Vector();
                Vector gainedEffects = (Vector) this.gained.get(unit);
                int[][] old = unit.data.modifiers;
                for (int i = 0; old != null && i < old.length; ++i) {
                    boolean replaced = false;
                    for (int j = 0; j < gainedEffects.size(); ++j) {
                        // An old effect is replaced when the unit gained an effect of the same
                        // type. Old {21, 0, 3} and gained {21, 0, 2} leave only the gained one.
                        replaced |= ((int[]) gainedEffects.elementAt(j))[0] == old[i][0];
                    }
                    if (!replaced) {
                        effects.addElement(old[i]);
                    }
                }
                for (int j = 0; j < gainedEffects.size(); ++j) {
                    effects.addElement(gainedEffects.elementAt(j));
                }
                state.output.writeInt(unit.id);
                // Old and gained effects both go out one round shorter, so an effect with duration
                // 1 is sent as 0.
                this.writeEffects(state.output, effects, 1);
                this.writeStats(state.output, unit);
            }
        }
        state.finish();
        return state;
    }
}
