/*
 * Holds a fighter's stats, timed stat modifiers, skills and items, and computes effective stats
 * from them. Base values live in stats, indexed by stat code. modifiers holds {type, amount,
 * duration} entries that setModifiers merges and pruneModifiers trims once their duration is no
 * longer above zero. getStat adds modifier bonuses to the base, and for codes 4 to 7 and 9 to 13
 * it also folds in bonuses aimed at codes 14 to 17 with fixed weights. changeStat uses getStat(4)
 * and getStat(5) as caps for codes 2 and 3, and subclasses supply saving and copying.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class Combatant {
    public int experience;
    public String name;
    /**
     * Base values indexed by stat code; changeStat and getStat clamp codes 2 and 3 to between 0
     * and the effective values of codes 4 and 5.
     */
    public int[] stats;
    /**
     * While null, getStat returns base values unchanged, with no clamps or floors.
     */
    public int[][] modifiers;
    /**
     * Grown by addModifier; neither getStat nor setModifiers reads it.
     */
    public Vector extraModifiers;
    public ItemBag equipment;
    public Vector skills = new Vector();
    public ItemBag inventory = new ItemBag();

    public Combatant() {
        super();
    }

    /**
     * Adds amount to a base stat. Code 2 is capped by getStat(4) and code 3 by getStat(5), both
     * floored at 0; for example stats[2] of 8 plus 5 with getStat(4) of 10 gives 10. Other codes
     * change with no bounds.
     */
    public final void changeStat(int stat, int amount) {
        switch (stat) {
            case 2: {
                this.stats[stat] += amount;
                if (this.stats[stat] > this.getStat(4)) {
                    this.stats[stat] = this.getStat(4);
                } else if (this.stats[stat] < 0) {
                    this.stats[stat] = 0;
                }

                break;
            }
            case 3: {
                this.stats[stat] += amount;
                if (this.stats[stat] > this.getStat(5)) {
                    this.stats[stat] = this.getStat(5);
                } else if (this.stats[stat] < 0) {
                    this.stats[stat] = 0;
                }

                break;
            }
            default: {
                this.stats[stat] += amount;
            }
        }
    }

    /**
     * Wraps the item as one {type, value, duration} modifier and merges it, so it replaces an
     * active modifier of the same type; an item whose duration is 0 or less adds nothing.
     */
    public final void addItemModifiers(ItemRecord item) {
        this.setModifiers(new int[][]{{item.type, item.value, item.duration}});
    }

    public abstract void save(DataOutputStream stream) throws IOException;

    /**
     * Creates the list on first use; arrays are stored by reference and duplicates are kept.
     */
    public final void addModifier(int[] modifier) {
        if (this.extraModifiers == null) {
            this.extraModifiers = new Vector();
        }

        this.extraModifiers.addElement(modifier);
    }

    // Merges new modifiers with the active ones; entries are {type, amount, duration}.
    public final void setModifiers(int[][] newModifiers) {
        // Empty input returns at once, leaving even expired old entries in place.
        if (newModifiers.length == 0) {
            return;
        }

        Vector merged = new Vector();
        if (this.modifiers != null && this.modifiers.length != 0) {
            // New entries are taken from last to first and kept only while their duration is above
            // zero, so they end up in reversed order.
            int index = newModifiers.length;
            while (--index >= 0) {
                if (newModifiers[index][2] > 0) {
                    merged.addElement(newModifiers[index]);
                }
            }

            // An old modifier is kept only if it is still active and no new entry has the same
            // type, so new entries replace old ones of that type. The inner test adds the old
            // entry when the scan reaches position 0 without a type match. An active old entry
            // is also added when the merged list is still empty.
            int current = this.modifiers.length;
            // Example: old {{4,3,2},{6,1,0}} and new {{4,5,3}} start merged as {4,5,3}; the type 6
            // entry is expired and the old type 4 entry matches, so neither is added, leaving
            // {{4,5,3}}.
            while (--current >= 0) {
                int position = merged.size();
                if (position == 0 && this.modifiers[current][2] > 0) {
                    merged.addElement(this.modifiers[current]);
                }
                // Old entries already appended are part of the scan, so among old entries sharing
                // a type only the highest-indexed active one survives.
                while (--position >= 0 && ((int[]) merged.elementAt(position))[0] != this.modifiers[current][0]) {
                    if (position == 0 && this.modifiers[current][2] > 0) {
                        merged.addElement(this.modifiers[current]);
                    }
                }
            }
        } else {
            // With no earlier modifiers, only the active new entries are kept, again in reverse
            // order.
            int index = newModifiers.length;
            while (--index >= 0) {
                if (newModifiers[index][2] > 0) {
                    merged.addElement(newModifiers[index]);
                }
            }
        }

        // If nothing is active the result is an empty array, not null, so getStat still takes the
        // modifier branch.
        this.modifiers = new int[merged.size()][];
        int position = merged.size();
        while (--position >= 0) {
            this.modifiers[position] = (int[]) merged.elementAt(position);
        }
    }

    /**
     * Appends without checking ids, so the same skill id can appear twice; the result is always
     * true.
     */
    public boolean addSkill(Skill skill) {
        this.skills.addElement(skill);
        return true;
    }

    public abstract Combatant copy();

    /**
     * Returns null here; subclasses may override it.
     */
    public ItemRecord[] getParts() {
        return null;
    }

    /**
     * Writes code 0 directly, without changeStat's bounds.
     */
    public final void setHealth(int value) {
        this.stats[0] = value;
    }

    /**
     * Removes the first skill with a matching id and appends the new one at the end, so its
     * position changes; if no id matches, nothing is added.
     */
    public final void replaceSkill(Skill skill) {
        for (int index = 0; index < this.skills.size(); ++index) {
            if (((Skill) this.skills.elementAt(index)).id != skill.id) {
                continue;
            }

            this.skills.removeElementAt(index);
            this.skills.addElement(skill);
            break;
        }
    }

    // Base stat plus modifier bonuses; some stats also scale with other stats.
    public final int getStat(int stat) {
        int result;
        // With no modifier array the base value is returned as is, skipping every clamp and
        // minimum below.
        if (this.modifiers == null) {
            result = this.stats[stat];
        } else {
            switch (stat) {
                case 2: {
                    // Codes 2 and 3 are clamped to their current caps and the clamped value is
                    // written back into stats, so reading them can change state.
                    if (this.stats[stat] > this.getStat(4)) {
                        this.stats[stat] = this.getStat(4);
                    } else if (this.stats[stat] < 0) {
                        this.stats[stat] = 0;
                    }

                    result = this.stats[stat];
                    break;
                }
                case 3: {
                    if (this.stats[stat] > this.getStat(5)) {
                        this.stats[stat] = this.getStat(5);
                    } else if (this.stats[stat] < 0) {
                        this.stats[stat] = 0;
                    }

                    result = this.stats[stat];
                    break;
                }
                case 4: {
                    int[] bonus = new int[5];
                    // Each bonus slot takes the amount of a matching entry rather than a sum; the
                    // loop runs from the end, so the lowest-indexed entry of a type wins.
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 4) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 14) {
                            bonus[1] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 15) {
                            bonus[2] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 16) {
                            bonus[3] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 17) {
                            bonus[4] = this.modifiers[index][1];
                        }
                    }

                    // Type 14 counts three times, 15 twice and 16 five times; for example a base
                    // of 10 with a type 14 amount of 2 gives 16. Results of 2 or less become 2.
                    result = this.stats[stat] + bonus[0] + bonus[1] * 3 + bonus[2] * 2 + bonus[3] * 5 + bonus[4];
                    if (result <= 2) {
                        result = 2;
                    }

                    break;
                }
                case 5: {
                    int[] bonus = new int[2];
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 5) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 17) {
                            bonus[1] = this.modifiers[index][1];
                        }
                    }

                    // A base of 8 with a type 17 amount of 1 gives 13; results of 2 or less become
                    // 2.
                    result = this.stats[stat] + bonus[0] + bonus[1] * 5;
                    if (result <= 2) {
                        result = 2;
                    }

                    break;
                }
                case 6: {
                    int[] bonus = new int[3];
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 14) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 15) {
                            bonus[1] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 6) {
                            bonus[2] = this.modifiers[index][1];
                        }
                    }

                    // The type 14 amount adds 20 for each multiple of 50 it carries base stats[14]
                    // past; for example 45 plus 10 gives 55/50 − 45/50 = 1, so 20 more. Type 15
                    // adds a truncated third. Results of 1 or less become 0.
                    result = this.stats[stat] + ((this.stats[14] + bonus[0]) / 50 - this.stats[14] / 50) * 20 + bonus[1] / 3 + bonus[2];
                    if (result <= 1) {
                        result = 0;
                    }

                    break;
                }
                case 7: {
                    int[] bonus = new int[4];
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 14) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 15) {
                            bonus[1] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 16) {
                            bonus[2] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 7) {
                            bonus[3] = this.modifiers[index][1];
                        }
                    }

                    // Type 14 adds half its amount, and types 15 and 16 each add 10 per multiple
                    // of 50 crossed above their base values, as for code 6. Results of 1 or less
                    // become 1.
                    result = this.stats[stat] + bonus[0] / 2 + bonus[3] + ((this.stats[15] + bonus[1]) / 50 - this.stats[15] / 50) * 10 + ((this.stats[16] + bonus[2]) / 50 - this.stats[16] / 50) * 10;
                    if (result <= 1) {
                        result = 1;
                    }

                    break;
                }
                case 9: {
                    int[] bonus = new int[2];
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 17) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 9) {
                            bonus[1] = this.modifiers[index][1];
                        }
                    }

                    // The shift halves the type 17 amount rounding down, even for negatives: 7
                    // adds 3 and −7 adds −4. No floor applies.
                    result = this.stats[stat] + (bonus[0] >> 1) + bonus[1];
                    break;
                }
                case 10: {
                    int[] bonus = new int[3];
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 16) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 17) {
                            bonus[1] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 10) {
                            bonus[2] = this.modifiers[index][1];
                        }
                    }

                    // Integer division truncates toward zero, so a type 16 amount of 12 adds 2 and
                    // a type 17 amount of 7 adds 2; no floor applies here or for codes 11 to 13.
                    result = this.stats[stat] + bonus[0] / 5 + bonus[1] / 3 + bonus[2];
                    break;
                }
                case 11: {
                    int[] bonus = new int[3];
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 14) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 17) {
                            bonus[1] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 11) {
                            bonus[2] = this.modifiers[index][1];
                        }
                    }

                    result = this.stats[stat] + bonus[0] * 2 + bonus[1] + bonus[2];
                    break;
                }
                case 12: {
                    int[] bonus = new int[2];
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 15) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 12) {
                            bonus[1] = this.modifiers[index][1];
                        }
                    }

                    result = this.stats[stat] + bonus[0] * 3 + bonus[1];
                    break;
                }
                case 13: {
                    int[] bonus = new int[2];
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == 15) {
                            bonus[0] = this.modifiers[index][1];
                            continue;
                        }

                        if (this.modifiers[index][0] == 13) {
                            bonus[1] = this.modifiers[index][1];
                        }
                    }

                    result = this.stats[stat] + bonus[0] * 2 + bonus[1];
                    break;
                }
                case 14:
                case 15:
                case 16:
                case 17: {
                    int bonus = 0;
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == stat) {
                            bonus = this.modifiers[index][1];
                        }
                    }

                    // Codes 14 to 17 add only their own type's amount and never go below 0.
                    if (this.stats[stat] + bonus > 0) {
                        result = this.stats[stat] + bonus;
                    } else {
                        result = 0;
                    }

                    break;
                }
                default: {
                    int bonus = 0;
                    int index = this.modifiers.length;
                    while (--index >= 0) {
                        if (this.modifiers[index][0] == stat) {
                            bonus = this.modifiers[index][1];
                        }
                    }

                    // Any other code adds its own type's amount with no bounds.
                    result = bonus + this.stats[stat];
                    break;
                }
            }
        }

        return result;
    }

    // getStat under the short name the player's panels use.
    public final int stat(int stat) {
        return this.getStat(stat);
    }

    /**
     * Linear scan that returns the first skill with the id, or null if there is none.
     */
    public final Skill findSkill(int id) {
        for (int index = 0; index < this.skills.size(); ++index) {
            if (((Skill) this.skills.elementAt(index)).id == id) {
                return (Skill) this.skills.elementAt(index);
            }
        }

        return null;
    }

    /**
     * Keeps entries with duration above zero; a null array stays null. Rebuilding from the back
     * reverses the order, which changes which same-type entry getStat picks.
     */
    public final void pruneModifiers() {
        if (this.modifiers == null) {
            return;
        }

        Vector active = new Vector();
        int index = this.modifiers.length;
        while (--index >= 0) {
            if (this.modifiers[index][2] > 0) {
                active.addElement(this.modifiers[index]);
            }
        }

        this.modifiers = new int[active.size()][];
        int position = active.size();
        while (--position >= 0) {
            this.modifiers[position] = (int[]) active.elementAt(position);
        }
    }

    /**
     * Gives the same result as getStat.
     */
    public final int getCount(int stat) {
        return this.getStat(stat);
    }
}
