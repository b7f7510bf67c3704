package unnamed;

import java.util.Vector;

/**
 * A party on the map or a side in a battle. The first member leads; every other member follows
 * the member added before it. A party's id is its leader's id; a side led by no player has id 0.
 */
public final class Group {
    public Vector members = new Vector();
    /** The side's formation in a battle, or null. */
    public Deadline deadline;
    /** True while the party is in a battle. */
    public boolean active;

    public Group() {
    }

    /** A party of one. */
    public Group(ItemMenu owner) {
        this.attachTo(owner);
    }

    public final void attachTo(ItemMenu owner) {
        this.add(owner);
    }

    public final void add(ItemMenu member) {
        // The newcomer follows the current last member; the first member follows nobody.
        member.leader = this.members.isEmpty() ? null : (ItemMenu) this.members.lastElement();
        this.members.addElement(member);
    }

    public final ItemMenu getMember(int index) {
        return (ItemMenu) this.members.elementAt(index);
    }

    public final ItemMenu getCurrent() {
        // Null for an empty group.
        return this.members.isEmpty() ? null : this.getMember(0);
    }

    public final int getId() {
        ItemMenu leader = this.getCurrent();
        // Only an EquipScreen leader gives the id. Any other leader, or none, gives 0.
        return leader instanceof EquipScreen ? leader.id : 0;
    }

    public final ItemMenu findItem(int id) {
        // Searches from the last member back, so with duplicate ids the later member is found.
        for (int i = this.members.size(); --i >= 0;) {
            if (this.getMember(i).id == id) {
                return this.getMember(i);
            }
        }
        return null;
    }

    public final boolean contains(ItemMenu member) {
        return this.members.contains(member);
    }

    public final boolean isAlone() {
        // Also true for an empty group.
        return this.members.size() <= 1;
    }

    /** The cell of the leader: {cellX, cellY}. */
    public final int[] getPosition() {
        // Throws NullPointerException for an empty group, because getCurrent returns null.
        ActorSprite actor = this.getCurrent().actor;
        return new int[] { actor.cellX, actor.cellY };
    }

    /** Value of stat {@code stat} of the member at {@code index}. */
    public final int get(int index, int stat) {
        return this.getMember(index).data.getStat(stat);
    }

    /** Links every member again to the member before it, the leader to none. */
    public final void refresh() {
        // add links only the newcomer. After members is changed directly, this call restores the
        // chain.
        for (int i = this.members.size(); --i >= 0;) {
            this.getMember(i).leader = i == 0 ? null : this.getMember(i - 1);
        }
    }

    // The battle phases' names for the side's id and its leader.
    public final int getType() {
        return this.getId();
    }

    public final int getTypeCode() {
        return this.getId();
    }

    public final ItemMenu getPlayer() {
        return this.getCurrent();
    }
}
