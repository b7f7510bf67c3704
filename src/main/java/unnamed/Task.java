/*
 * Parses a task record from a stream, tracks whether the player meets its conditions, and renders
 * its text for display. The constructor fills conditions and rewards. updateStatus then overwrites
 * each condition's price with the player's current amount and compares it with maxStack as the
 * target, so call it before buildText or appendConditions to show fresh progress. refreshView
 * builds the full text into one lazily created RichText that later calls reuse.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class Task
{
	public int taskId;
	/**
	 * Multiple conditions may be fulfilled to complete a single task.
	 */
	public ItemSlot[] conditions;
	
	public String title;
	public int level;
	public TaskReward[] rewards;
	
	public RichText dialog;
	public StringBuffer description = null;
	
	/**
	 * 0: unknown
	 * 1: incomplete
	 * 2: complete
	 * 3: complete but dismissed
	 */
	public int status;
	
	public int experience;
	
	/**
	 * Body text shown under the title; it is assigned only by the constructor.
	 */
	private String detail;
	
	public Task(DataInputStream buf, boolean detailedInfo)
	{
		// Any read failure ends parsing silently, keeping the fields assigned so far and leaving
		// the unread arrays null.
		try
		{
			int id = buf.readInt();
			String title = buf.readUTF();
			String detail;
			// 任务开启等级
			level = buf.readInt();
			// 任务类型
			int cmrOrder = buf.readInt(), type = buf.readInt();
						
			// A record of type 3 carries no experience, description, conditions or rewards, so
			// those fields stay null or zero and parsing moves straight to the linked-task lists.
			if (type != 3)
			{
				buf.readInt();
				int exp = buf.readInt();
				
				// get description
				detail = buf.readUTF();
				
				taskId = id;
				this.title = title;
				this.detail = detail;
				this.experience = exp;
				status = Task.Status_Unknown;
				
				// The stream's type value becomes the initial status directly, replacing the
				// unknown default set just above.
				status = type;
				
				// read conditions
				int len = buf.readInt();
				// A negative count aborts parsing through the catch below rather than attempting a
				// negative array size.
				if (len < 0)
				{
					throw new IOException();
				}
				conditions = new ItemSlot[len];
				for (int i = 0; i < len; i++)
				{
					conditions[i] = new ItemSlot();
					conditions[i].slot = buf.readInt();
					conditions[i].amount = buf.readInt();
					
					conditions[i].itemName = buf.readUTF();
					// While parsing, price holds a current amount and maxStack the required one;
					// updateStatus later overwrites price with the player's live count.
					conditions[i].maxStack = buf.readInt();
					conditions[i].price = buf.readInt();
				}
				
				// read rewards
				len = buf.readInt();
				if (len < 0)
				{
					throw new IOException();
				}
				rewards = new TaskReward[len];
				for (int i = 0; i < len; i++)
				{
					rewards[i] = new TaskReward();
					rewards[i].kind = buf.readInt();
					// Detailed records embed a type id for each item reward; -1 means no item
					// object follows and only a label string is stored.
					if (detailedInfo)
					{
						switch (rewards[i].kind)
						{
						case 0:
							// equipment
							type = buf.readInt();
							if (type != -1)
							{
								rewards[i].item = new Equipment(type, buf);
								rewards[i].label = rewards[i].item.name;
							}
							else
							{
								rewards[i].label = buf.readUTF();
							}
							break;
						case 1:
							// item
							type = buf.readInt();
							if (type != -1)
							{
								rewards[i].item = new Prop(type, buf);
								rewards[i].label = rewards[i].item.name;
							}
							else
							{
								rewards[i].label = buf.readUTF();
							}
							break;
						case 2:
							// skill book
							type = buf.readInt();
							if (type != -1)
							{
								rewards[i].item = new Skill(type, buf);
								rewards[i].label = rewards[i].item.name;
							}
							else
							{
								rewards[i].label = buf.readUTF();
							}
							break;
						case 3:
						default:
							rewards[i].label = buf.readUTF();
							break;
						}
						rewards[i].amount = buf.readInt();
						rewards[i].extra = buf.readInt();
					}
					else
					{
						// reward name
						rewards[i].label = buf.readUTF();
						rewards[i].amount = buf.readInt();
						rewards[i].extra = buf.readInt();
					}
				}
			}
			// preposition tasks
			int len = buf.readInt();
			if (len > 0)
			{
				buf.readUTF();
				buf.readUTF();
				buf.readInt();
				buf.readInt();
			}
			// postposition tasks
			len = buf.readInt();
			if (len > 0)
			{
				buf.readUTF();
				buf.readUTF();
				buf.readInt();
				buf.readInt();
			}
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Recomputes status from live player data and returns it, walking conditions from last to
	 * first. The complete flag stays false after the first shortfall. Example: targets 5 and 3
	 * with counts 5 and 2. At i=1, 2<3 clears complete, so a Complete status drops to Incomplete.
	 * At i=0 nothing promotes it back. Dismissed tasks never change here.
	 */
	public final int updateStatus ()
	{
		RoleData role = MainMIDlet.gameEngine.player.getRole();
		
		if (conditions != null)
		{
			boolean complete = true;
			
			// check task conditions
			for (int i = conditions.length; --i >= 0;)
			{
				// get current amount
				switch (conditions[i].slot)
				{
				case 0:
				case 1:
				case 2:
					// equipment
					ItemSlot2 equip = role.inventory.findSlot(conditions[i].amount, conditions[i].slot, 0);
					// A missing slot counts as zero held, so that condition stays unmet.
					if (equip != null)
					{
						conditions[i].price = equip.count;
					}
					else
					{
						conditions[i].price = 0;
					}
					break;
				case 4:
					conditions[i].price = role.inventory.money;
					break;
				case 5:
					conditions[i].price = role.money;
					break;
				}
				
				// update status
				switch (conditions[i].slot)
				{
				case -1:
					break;
				default:
					if (status != Task.Status_Complete_Dismissed)
					{
						// check current amount
						if (conditions[i].price < conditions[i].maxStack)
						{
							complete = false;
						}
						// Promotion happens only at index 0, the last one visited, after every
						// earlier check passed.
						if (i == 0 && complete)
						{
							// all conditions have been checked
							status = Task.Status_Complete;
						}
						else if (status == Task.Status_Complete && !complete)
						{
							status = Task.Status_Incomplete;
						}
					}
					break;
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Returns the matching condition with the highest index, or null when none match or conditions
	 * is null; a null name throws NullPointerException.
	 */
	public final ItemSlot findCondition (String name)
	{
		if (conditions != null)
		{
			for (int i = conditions.length; --i >= 0;)
			{
				if (name.equals(conditions[i].itemName))
				{
					return conditions[i];
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Writes a title line with a completion marker, the detail line, then the conditions. When
	 * view is true it also adds the reward list and an experience line.
	 */
	public final StringBuffer buildText (boolean view)
	{
		StringBuffer text = new StringBuffer("");
		text.append(RichText.openTags[3])
			.append("a4ee0c").append("任务名称:")
			.append(RichText.closeTags[3])
			.append(RichText.openTags[3])
			.append("fff78c").append(title)
			.append(status == Task.Status_Complete ? "(完成)" : "(未完成)")
			.append(RichText.closeTags[3])
			.append("\n");
		text.append(RichText.openTags[3])
			.append("fff78c").append(detail)
			.append(RichText.closeTags[3])
			.append("\n");
		
		appendConditions(text);
		
		if (view)
		{
			// rewards
			if (rewards != null)
			{
				int i = 0;
				for (int length = rewards.length; i < length; i++)
				{
					// The reward heading is written only before the first reward, so an empty
					// rewards array prints no heading.
					if (i == 0)
					{
						text.append(RichText.openTags[3])
						    .append("fff78c").append("任务奖励：").append("\n")
						    .append(RichText.closeTags[3]);
					}
					switch (rewards[i].kind)
					{
					case 0:
					case 1:
					case 2:
						// item
						text.append(RichText.openTags[7])
						    .append("11")
						    .append(RichText.openTags[3])
						    .append("a4ee0c").append(rewards[i].label)
						    .append(RichText.closeTags[3])
						    .append(RichText.closeTags[7])
						    .append(RichText.openTags[3])
						    .append("fff78c").append("   + ")
						    .append(rewards[i].amount);
						text.append(RichText.closeTags[3]);
						break;
					case 3:
					case 4:
					case 6:
					case 7:
						text.append(RichText.openTags[3])
							.append("a4ee0c").append("   ")
							.append(rewards[i].kind == 3 ? rewards[i].label : GameConstants.rewardTypeNames[rewards[i].kind])
							.append(":")
							.append(RichText.closeTags[3])
							.append(RichText.openTags[3])
							.append("fff78c").append("   ")
							.append(rewards[i].amount);
						text.append(RichText.closeTags[3]);
						break;
					case 5:
						// soul
						text.append(RichText.openTags[3])
							.append("a4ee0c").append("   ").append("魂魄")
							.append(":")
							.append(RichText.closeTags[3])
							.append(RichText.openTags[3])
							.append("a4ee0c").append("   ")
							.append(rewards[i].amount);
						text.append(RichText.closeTags[3]);
						break;
					}
					text.append("\n");
				}
			}
			// EXP
			text.append(RichText.openTags[3])
			    .append("a4ee0c").append("   ").append("经验:")
			    .append(RichText.closeTags[3])
			    .append(RichText.openTags[3])
				.append("fff78c").append("   ").append(experience)
				.append(RichText.closeTags[3])
			    .append("\n");
		}
	
		return text;
	}
	
	public final void setStatus (int status)
	{
		this.status = status;
	}

	//--------------------------------------------------------------
	
	public final void appendConditions (StringBuffer text)
	{
		// Each condition gets its type name, then, for slots 0 to 3, an item name wrapped in tag
		// 7, then the target and progress: target 10 with price 4 renders "10个 (4/10)". Slots
		// outside 0 to 7 get only the type name.
		if (conditions != null)
		{
			for (int i = 0, length = conditions.length; i < length; i++)
			{
				text.append(RichText.openTags[3])
					.append("fff78c").append(RichText.closeTags[3])
					
				    .append(RichText.openTags[3])
					.append("fff78c")
					.append(conditionTypeName(conditions[i].slot)).append(RichText.closeTags[3]);
				switch (conditions[i].slot)
				{
				case 0:
				case 1:
				case 2:
				case 3:
					text.append(RichText.openTags[7])
						.append("11")
						.append(RichText.openTags[3])
						.append("a4ee0c").append(conditions[i].itemName)
						.append(RichText.closeTags[3])
						.append(RichText.closeTags[7])
						
						.append(RichText.closeTags[3]);
					
						text.append(RichText.openTags[3])
							.append("fff78c").append(conditions[i].maxStack).append("个 (")
							.append(conditions[i].price).append("/").append(conditions[i].maxStack).append(")");
					text.append(RichText.closeTags[3]);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					text.append(RichText.openTags[3])
						.append("a4ee0c").append(conditions[i].itemName)
						.append(RichText.closeTags[3])
					
						.append(RichText.openTags[3])
						.append("fff78c").append(conditions[i].maxStack).append("个 (")
						.append(conditions[i].price).append("/").append(conditions[i].maxStack).append(")");
					text.append(RichText.closeTags[3]);
					break;
				}
				text.append("\n");
			}
		}
	}

	private static String conditionTypeName(int slot)
	{
		// Out-of-range slots such as -1 yield an empty string instead of an index exception.
		if (slot >= 0 && slot < GameConstants.rewardTypeNames.length)
		{
			return GameConstants.rewardTypeNames[slot];
		}
		return "";
	}

	public final void refreshView()
	{
		// The RichText is created on the first call and only retargeted afterward, with its origin
		// reset each time.
		description = buildText(true);
		if (dialog == null)
		{
			dialog = new RichText(description.toString(), MainMIDlet.font, 100, 100);
			dialog.setAnchor(20);
			dialog.setOrigin(10, 10);
			dialog.setDefaultColor(0xFFF3D6);
		}
		else
		{
			dialog.setOrigin(10, 10);
			dialog.setText(description.toString());
		}
	}

	//--------------------------------------------------------------
	
	// task status
	
	public final static int Status_Unknown = 0;
	public final static int Status_Incomplete = 1;
	
	public final static int Status_Complete = 2;
	public final static int Status_Complete_Dismissed = 3;

	// The status check and the text under the names the task panel uses.
	public final int update()
	{
		return updateStatus();
	}

	public final void buildText()
	{
		refreshView();
	}
}
