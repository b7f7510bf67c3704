package unnamed;

public final class TaskReward
{
	public String label;
	public int amount;
	public int extra;

	/**
	 * Stays -1 until a kind is read from the stream.
	 */
	public int kind = -1;
	/**
	 * only used by equipment, prop and skill book rewards
	 */
	public Sprite item;
}
