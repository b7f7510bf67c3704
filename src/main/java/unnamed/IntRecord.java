/*
 * Holds a combatant's experience, name and integer stats. The stats are read from a stream as
 * consecutive ints and written back in the same order. The public constructor and the private one
 * used by copy both go through init, so every field is set in one place.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IntRecord extends Combatant
{
	private int primary, secondary;
	
	public IntRecord(int experience, String name, DataInputStream data)
	{
		int[] array;
		try {
			// One int is read per attribute name except the last. Save writes stats.length ints,
			// so a saved record reads back correctly only when those two lengths agree.
			array = new int[GameConstants.attributeNames.length - 1];
			for (int i = 0; i < array.length; i++) {
				array[i] = data.readInt();
			}
			init(experience, name, array, primary, secondary);
		} catch (Exception e) {
			throw new IllegalStateException("Could not read attributes", e);
		}
	}
	
	//--------------------------------------------------------------
	
	private IntRecord(int experience, String name, int[] attributes, int primary, int secondary)
	{
		init(experience, name, attributes, primary, secondary);
	}
	
	private void init (int experience, String name, int[] attributes, int primary, int secondary)
	{
		this.experience = experience;
		this.name = name;
		stats = attributes;
		
		this.primary = primary;
		this.secondary = secondary;
	}
	
	@Override
	public final void save (DataOutputStream data) throws IOException
	{
		for (int i = 0; i < stats.length; i++)
		{
			data.writeInt(stats[i]);
		}
	}
	
	@Override
	public final Combatant copy ()
	{
		int[] attrCopy = new int[stats.length];
		System.arraycopy(stats, 0, attrCopy, 0, stats.length);
		Combatant clone = new IntRecord(experience, name, attrCopy, primary, secondary);
		if (modifiers != null)
		{
			clone.modifiers = new int[modifiers.length][3];
			System.arraycopy(modifiers, 0, clone.modifiers, 0, modifiers.length);
		}
		
		return clone;
	}
}
