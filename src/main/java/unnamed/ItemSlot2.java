package unnamed;

/**
 * One entry of a bag (ItemBag's equipments, props and skills lists): the item, how many of it,
 * whether it is bound to the role, and the id of its time limit (0 = none).
 */
public final class ItemSlot2 {
    private final Sprite item;

    /**
     * Count, bound flag and time limit are public and can change; the item is fixed for the life
     * of the entry.
     */
    public int count;

    public boolean bound;

    public int timeLimitId;

    public ItemSlot2(Sprite item, int count, boolean bound, int timeLimitId) {
        this.item = item;
        this.count = count;
        this.bound = bound;
        this.timeLimitId = timeLimitId;
    }

    public final Sprite getItem() {
        return this.item;
    }

    /**
     * A new entry for the same item, count, bound flag and time limit.
     */
    public final ItemSlot2 copy() {
        // The copy shares the same Sprite object; only its count, bound flag and time limit can
        // then change apart from this entry.
        return new ItemSlot2(this.item, this.count, this.bound, this.timeLimitId);
    }

    // The consignment screen's name for the entry's item.
    public final Sprite getSprite() {
        return this.item;
    }
}
