/*
 * Plain holder for one item entry; slot starts at -1.
 */
package unnamed;

public final class ItemSlot {
	public String itemName;
	public int amount;
	public int maxStack;
	public int price;
	public int slot;

	public ItemSlot() {
		this.slot = -1;
	}
}
