/*
 * Combatant that takes its name from the title passed in and carries an ItemBag reference in its
 * public bag field.
 */
package unnamed;

import java.io.DataOutputStream;

public final class BagBlock extends Combatant {
    public ItemBag bag;


    public BagBlock(String title){
        this.name = title;
    }


    @Override
    public final void save(DataOutputStream stream){
    }


    @Override
    public final Combatant copy(){
        return null;
    }
}
