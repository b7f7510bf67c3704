/*
 * Slot subclass holding an integer index that only setIndex assigns.
 */
package unnamed;

public abstract class IndexedItem extends Slot {

	private int index;

	public final void setIndex(int n) {
		this.index = n;
	}


}
