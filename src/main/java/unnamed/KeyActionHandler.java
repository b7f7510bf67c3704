/*
 * Sends the equipment menu's current entry to EquipScreen.sendItemAction when one of three key
 * codes arrives; all other keys are ignored. The menu's selectedIndex picks the item category and
 * time-limit id from slots and the matching entries from labels and codes, so all three arrays
 * must cover every menu index.
 */
package unnamed;

final class KeyActionHandler implements SelectListener {
   private final EquipScreen battle;
   private final ItemSlot2[] slots;
   private final String[] labels;
   private final int[] codes;

   KeyActionHandler(EquipScreen screen, ItemSlot2[] slots, String[] labels, int[] codes) {
      this.battle = screen;
      this.slots = slots;
      this.labels = labels;
      this.codes = codes;
   }

   @Override
   public final void onSelect(int key) {
      switch(key) {
      case 256:
      case 8192:
      case 8388608:
         // The fourth argument is always false.
         this.battle.sendItemAction(
            this.slots[EquipScreen.getMenu(this.battle).selectedIndex].getItem().getCategory(),
            this.labels[EquipScreen.getMenu(this.battle).selectedIndex],
            this.codes[EquipScreen.getMenu(this.battle).selectedIndex],
            false,
            this.slots[EquipScreen.getMenu(this.battle).selectedIndex].timeLimitId
         );
         return;
      default:
      }
   }
}
