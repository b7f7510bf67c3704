/*
 * Runs one step of an NPC script held by a TaskQueue. create turns a command name into a type
 * code, and setActive(true) starts the step. update and onKey advance it, and isFinished reports
 * when it is done. Most steps act at once through the shared MainCanvas in sessionRef and finish
 * immediately. Moves, waits, dialogs, messages, forms and menus stay open until movement ends, a
 * count runs out, a key is pressed, or an installed listener sets finished. sendPending passes a
 * step's result back to the script as an event.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

public final class ScriptAction {
	/**
	 * Reassigned from MainMIDlet.gameEngine by every constructor call, and read by the listener
	 * classes.
	 */
	protected static MainCanvas sessionRef;
	/**
	 * Position in this array is the step's type code: for example "say" is 2, "move" 3, "wait" 6,
	 * "opt" 10, "setTask" 14, "optr" 25.
	 */
	private static final String[] ACTION_NAMES = { "print", "println", "say",
			"move", "setPos", "hide", "wait", "battle", "takeM", "takeA",
			"opt", "setDir", "setVPos", "moveV", "setTask", "msg", "setScn",
			"setMon", "cTitem", "chatWorld", "sendPt", "changename",
			"changestuff", "showUI", "showHorse", "optr" };
	/**
	 * Set by the step itself or by the menu and form listeners it installs; setActive clears it.
	 */
	public boolean finished;
	/**
	 * Meaning depends on type: remaining update ticks for "wait", the 1-based chosen option for
	 * "opt", and 1 or 0 for an accepted or declined task in "setTask".
	 */
	public int counter;
	/**
	 * update and onKey ignore the step until setActive(true).
	 */
	private boolean active;
	private byte type = -1;
	public TaskQueue context;
	protected boolean noSkip;
	public Vector args;

	private ScriptAction(TaskQueue context, byte type, Vector args) {
		super();
		new Hashtable();
		this.context = context;
		this.noSkip = context.inTimer;
		ScriptAction.sessionRef = MainMIDlet.gameEngine;
		this.args = args;
		this.type = type;
	}

	/**
	 * Searches from the last name to the first. The type code is the matching index, and an
	 * unknown name returns null.
	 */
	public static ScriptAction create(TaskQueue context, String command,
			Vector args) {
		int index = ACTION_NAMES.length;
		final ScriptAction result;
		for (;;) {
			if (--index < 0) {
				result = null;
				break;
			}
			if (ACTION_NAMES[index].equals(command)) {
				result = new ScriptAction(context, (byte) index, args);
				break;
			}
		}

		return result;
	}

	public final void update() {
		if (!active) {
			return;
		}
		// Only "move", "wait" and "moveV" finish here; every other type ignores update.
		switch (type) {
		case 3:
			// The move ends once the actor's offset equals its pixel position. A null actor keeps
			// the step waiting.
			if (context.host.actor == null || context.host.actor.offsetX != context.host.actor.pixelX
					|| context.host.actor.offsetY != context.host.actor.pixelY) {
				break;
			}
			finished = true;
			break;
		case 6:
			// With counter 3 the step finishes on the third update. A counter of 0 finishes on the
			// first.
			if (--counter <= 0) {
				finished = true;
			}
			break;
		case 13:
			if (sessionRef.getCurrentPage().map.isReady()) {
				finished = true;
			}
			break;
		}
	}

	public final void onKey(int keyCode) {
		if (!active) {
			return;
		}
		switch (type) {
		// A "say" dialog closes only on the four listed key codes; any other key leaves it open.
		case 2:
			switch (keyCode) {
			case 1 << 8:
			case 1 << 13:
			case 1 << 14:
			case 1 << 23:
				sessionRef.getCurrentPage().clearDialog();
				finished = true;
			default:
				break;
			}
			break;
		// "msg" ends on any key.
		case 15:
			finished = true;
			break;
		}
	}

	public final void setActive(boolean flag) {
		active = flag;
		// finished is cleared both when starting and when stopping.
		finished = false;
		if (!flag) {
			return;
		}
		// In chat mode no UI is shown and every type finishes at once. "opt" records choice 1.
		// "setTask" mode 1 compares its optional level requirement (default 0) with stat 0 and
		// picks effect index 2 if met, else 0. Mode 3 picks 4. Modes 1 and 3 also drop the queue's
		// remaining actions.
		if (context.inChat) {
			switch (type) {
			case 10:
				counter = 1;
				break;
			case 14:
				switch (((Integer) args.elementAt(1)).intValue()) {
				case 1: {
					int requiredLevel = 0;
					if (args.size() == 3) {
						requiredLevel = ((Integer) args.elementAt(2)).intValue();
					}
					if (requiredLevel <= sessionRef.player.getPlayer().getStat(0)) {
						context.host.setEffectIndex(2);
						context.actions.removeAllElements();
						break;
					}
					context.host.setEffectIndex(0);
					context.actions.removeAllElements();
					break;
				}
				case 3:
					context.host.setEffectIndex(4);
					context.actions.removeAllElements();
					break;
				}
				break;
			}
			finished = true;
			return;
		}
		switch (type) {
		case 0:
			finished = true;
			return;
		case 1:
			finished = true;
			return;
		// The dialog stays until onKey sees one of its closing keys.
		case 2:
			sessionRef.pages[0].attachDialog(context.host,
					(String) args.elementAt(0));
			return;
		// Only the facing is set here; update finishes the move when the actor arrives.
		case 3:
			if (context.host.actor != null) {
				sessionRef.pages[0].map.updateDirection(context.host.actor,
						((Integer) args.elementAt(0)).intValue(),
						((Integer) args.elementAt(1)).intValue());
			}
			return;
		case 4:
			sessionRef.pages[0].map.moveTile(context.host.actor,
					((Integer) args.elementAt(0)).intValue(),
					((Integer) args.elementAt(1)).intValue());
			finished = true;
			return;
		case 5:
			switch (((Integer) args.elementAt(0)).intValue()) {
			case 0:
				sessionRef.pages[0].map.addTile(context.host.actor);
				break;
			case 1:
				sessionRef.pages[0].map.removeTile(context.host.actor);
				break;
			}
			finished = true;
			return;
		case 6:
			// Integer division: with argument 1000 and defaultLimit 50 the step lasts 20 updates.
			// Any argument below defaultLimit gives 0, which ends on the first update.
			counter = ((Integer) args.elementAt(0)).intValue()
					/ MainMIDlet.defaultLimit;
			return;
		// Every argument is taken as a String and copied in order into the request.
		case 7: {
			String[] names = new String[args.size()];
			int i = names.length;
			for (;;) {
				--i;
				if (i < 0) {
					break;
				}
				names[i] = (String) args.elementAt(i);
			}
			((RoomScene) sessionRef.pages[0]).sendBattleRequest(names);
			finished = true;
			return;
		}
		case 8: {
			int slot = ((Integer) args.elementAt(0)).intValue();
			String itemName = (String) args.elementAt(1);
			int amount = ((Integer) args.elementAt(2)).intValue();
			new StringBuffer().append("ScriptAc=").append(itemName).toString();
			sessionRef.player.sendItemAction(slot, itemName, amount, true, 0);
			finished = true;
			return;
		}
		case 9: {
			int x = ((Integer) args.elementAt(0)).intValue();
			int y = ((Integer) args.elementAt(1)).intValue();
			sessionRef.player.sendPosition(x, y);
			finished = true;
			return;
		}
		// "opt" leaves the switch and builds the option menu below.
		case 10:
			break;
		case 11:
			context.host.actor.setDirection((byte) ((Integer) args
					.elementAt(0)).intValue());
			finished = true;
			return;
		case 12:
			sessionRef.pages[0].map.setFocus(null);
			sessionRef.pages[0].map.findClosed(
					((Integer) args.elementAt(0)).intValue(),
					((Integer) args.elementAt(1)).intValue());
			finished = true;
			return;
		// Only the second and third arguments are used; update finishes the step when the map
		// reports ready.
		case 13:
			sessionRef.pages[0].map.setFocus(null);
			sessionRef.pages[0].map.setView(
					((Integer) args.elementAt(1)).intValue(),
					((Integer) args.elementAt(2)).intValue());
			return;
		// Arguments are the task name, a mode and an optional level requirement. Mode 1 opens an
		// accept menu and waits for TaskAcceptHandler. Mode 3 submits the task. Other modes are
		// sent straight to the server.
		case 14: {
			String taskName = (String) args.elementAt(0);
			int mode = ((Integer) args.elementAt(1)).intValue();
			if (mode == 1) {
				// The requirement stays 0 when no third argument is given.
				int[] levelReq = new int[1];
				if (args.size() == 3) {
					levelReq[0] = ((Integer) args.elementAt(2)).intValue();
				}
				RoomScene menu = (RoomScene) sessionRef.pages[0];
				// Battle maps get two entries and other maps three. That shifts which entry sits
				// at index 1 in TaskAcceptHandler.
				if (RoomScene.isBattleMap(sessionRef.player.sessionName)) {
					menu.menuView = new ScrollList(new String[] { "领取任务",
							"查看奖励" });
				} else {
					menu.menuView = new ScrollList(new String[] { "领取任务",
							"任务飞行", "查看奖励" });
				}
				menu.menuItems = new String[] {
						new StringBuffer().append("是否接受任务:")
								.append(taskName).append(" ?")
								.toString(),
						new StringBuffer()
								.append("是否飞行任务地图，需要飞翔之翼1个,您拥有")
								.append(DepotMenu.getItemIdByName(
										sessionRef.player, "飞翔之翼")
										+ DepotMenu
												.getItemIdByName(
														sessionRef.player,
														"飞翔之翼(绑定)")).append(
										"个").toString(), "查看任务奖励信息" };
				menu.menuView.setScrollBar(new RichText(
						menu.menuItems[0], MainMIDlet.font, 210,
						3 * MainMIDlet.fontHeight));
				menu.menuView.getScrollBar().setAnchor(17);
				menu.menuView.getScrollBar().setOrigin(120, 10);
				menu.menuView.getScrollBar().setDefaultColor(0xFFF3D6);
				menu.menuView.setListener(new TaskAcceptHandler(this,
						taskName, menu, levelReq, mode));
				return;
			}
			if (mode == 3) {
				sessionRef.setScreen(new int[] { 2, 30 });
				sessionRef.player.submitTask(taskName, mode);
				finished = true;
				return;
			}
			sessionRef.player.sendTaskAction(taskName, mode);
			finished = true;
			return;
		}
		// The message stays up until any key reaches onKey.
		case 15:
			Scene2.showScript(context, (String) args.elementAt(0));
			return;
		case 16:
			new StringBuffer()
					.append("-------ACT_SETCURSCENE----------").append(
							sessionRef.player.sessionName).append(
							"_").append(sessionRef.player.isLeader())
					.toString();
			// Only the party leader stores the new session name, id and sequence; other players
			// just finish the step.
			if (sessionRef.player.isLeader()) {
				sessionRef.player.sessionName = (String) args.elementAt(0);
				sessionRef.player.sessionId = ((Integer) args.elementAt(1))
						.intValue();
				sessionRef.player.sessionSeq = ((Integer) args.elementAt(2))
						.intValue();
			}
			finished = true;
			return;
		case 17: {
			String[] flags = new String[args.size()];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = (String) args.elementAt(i);
			}
			// No arguments pass null rather than an empty array.
			if (flags.length != 0) {
				((RoomScene) sessionRef.pages[0]).setArgNames(flags);
			} else {
				((RoomScene) sessionRef.pages[0])
						.setArgNames((String[]) null);
			}
			finished = true;
			return;
		}
		case 18: {
			String taskName = (String) args.elementAt(0);
			Task task = sessionRef.player.getPlayer().findTask(taskName);
			// Walks the task's conditions from last to first, sending each with its maxStack
			// negated as the amount.
			int i = task.conditions.length;
			while (--i >= 0) {
				sessionRef.player.sendItemAction(task.conditions[i].slot,
						task.conditions[i].itemName,
						-task.conditions[i].maxStack, false, 0);
			}
			finished = true;
			return;
		}
		case 19: {
			// Opens a broadcast form limited to 40 characters; BroadcastCallback sends the text
			// and finishes the step.
			TextInputField input = new TextInputField("广播内容:",
					null, 40, 0);
			AccountForm form = new AccountForm("世界广播");
			form.addCommands();
			form.addCommand(AccountForm.confirmCommand);
			form.append(input);
			form.append("最多发送40字!");
			form.setOptions(input, EquipScreen.loadIcons(),
					MainCanvas.commandLabels[0]);
			form.setShown(true);
			form.setListener(new BroadcastCallback(this, input));
			return;
		}
		case 20:
			try {
				// Arguments are category, command, then the body values. Any exception returns
				// with finished still false.
				byte category = ((Integer) args.elementAt(0)).byteValue();
				byte command = ((Integer) args.elementAt(1)).byteValue();
				PacketBuffer buffer = new PacketBuffer();
				Object[] values = new Object[args.size() - 2];
				int size = args.size();
				for (int index = 2; index < size; index++) {
					// Strings go into the body as UTF and Integers as 4-byte ints. Any other value
					// is left out of the body but still kept in values.
					if (args.elementAt(index) instanceof String) {
						buffer.output.writeUTF(args.elementAt(index).toString());
					} else if (args.elementAt(index) instanceof Integer) {
						buffer.output
								.writeInt(((Integer) args.elementAt(index))
										.intValue());
					}
					values[index - 2] = args.elementAt(index);
				}
				Packet packet = new Packet(category, command,
						sessionRef.player.id, buffer);
				packet.setArgs(values);
				packet.handler = sessionRef.pages[0];
				sessionRef.connection.send(packet);
				finished = true;
				return;
			} catch (Exception exception) {
				return;
			}
		case 22: {
			// Checks the required items; on success queues their removal and the reward.
			int countString = Integer.parseInt(args.elementAt(0)
					.toString());
			String[] itemNames = new String[countString];
			int[] targetLevels = new int[countString];
			int[] requiredLevels = new int[countString];
			boolean passed = true;
			// Arguments are the item count, then name/amount pairs, then the reward last. With
			// count 2, names sit at 1 and 3 and amounts at 2 and 4, since index + 1 << 1 is (index
			// + 1) * 2.
			for (int index = 0; index < countString; index++) {
				itemNames[index] = args.elementAt((index << 1) + 1).toString();
				Vector query = new Vector();
				query.addElement(new Integer(1));
				query.addElement(itemNames[index]);
				try {
					// A failed lookup leaves the held count at 0.
					targetLevels[index] = Integer.parseInt(context.handle(
							"RMNum", query).toString());
				} catch (Exception exception) {
				}
				requiredLevels[index] = Integer.parseInt(args.elementAt(
						index + 1 << 1).toString());
				// On the first shortage a "say" step naming the item is inserted at position 1 and
				// checking stops, so nothing is taken.
				if (targetLevels[index] < requiredLevels[index]) {
					String m = new StringBuffer().append("您").append(
							itemNames[index]).append("不够").append(
							requiredLevels[index]).append("个").toString();
					Vector sArg = new Vector();
					sArg.addElement(m);
					ScriptAction sayAction = context.createTask("say", sArg);
					context.actions.insertElementAt(sayAction, 1);
					passed = false;
					break;
				}
			}
			if (passed) {
				// Each takeM is inserted at position 1, so they end up in reverse order. takeA
				// then goes at countString + 1, after all of them. With items A and B, positions 1
				// to 3 become takeM B, takeM A, takeA.
				for (int index = 0; index < countString; index++) {
					Vector mArg = new Vector();
					mArg.addElement(new Integer(1));
					mArg.addElement(itemNames[index]);
					mArg
							.addElement(new Integer(-requiredLevels[index]));
					context.actions.insertElementAt(context.createTask(
							"takeM", mArg), 1);
				}
				Vector params2 = new Vector();
				params2.addElement(new Integer(1));
				params2.addElement(args.elementAt(args.size() - 1));
				context.actions.insertElementAt(context.createTask("takeA",
						params2), countString + 1);
			}
			finished = true;
			return;
		}
		// Arguments are title, field count, the labels, category, command and URL. With count 2,
		// labels sit at 2 and 3, category at 4, command at 5 and URL at 6. Any exception returns
		// with the step unfinished.
		case 23:
			try {
				String title = args.elementAt(0).toString();
				int count = ((Integer) args.elementAt(1)).intValue();
				String[] labels = new String[count];
				for (int index = 0; index < count; index++) {
					labels[index] = (String) args
							.elementAt(index + 2);
				}
				byte category = (byte) ((Integer) args.elementAt(count + 2))
						.intValue();
				byte command = (byte) ((Integer) args.elementAt(count + 3))
						.intValue();
				String url = args.elementAt(count + 4).toString();
				AccountForm postForm = new AccountForm("");
				postForm.append(title);
				TextInputField[] fields = new TextInputField[count];
				for (int index = 0; index < count; index++) {
					fields[index] = new TextInputField(
							labels[index], "", 50, 0);
					postForm.append(fields[index]);
				}
				postForm.setShown(true);
				postForm.setListener(new SubmitAction(this, count, fields,
						category, command, url));
				return;
			} catch (Exception exception) {
				return;
			}
		// The step is not marked finished here.
		case 24:
			TaskQueue.removeFirst();
			DepotMenu.getInstance().avatarSprite = sessionRef.player
					.actor;
			Screen.pushNew("rHorse");
			return;
		// "optr" clears all screens first, then builds the same menu as "opt".
		case 25:
			Screen.clearAll();
			break;
		default:
			return;
		}
		// "opt" and "optr" build the option menu from label/description pairs.
		RoomScene scene;
		// An open menu is kept, so activating again does not replace it.
		if ((scene = (RoomScene) sessionRef.pages[0]).menuView == null) {
			// Arguments are the NPC id, a flag where 1 means finalOnly, then label/description
			// pairs. Six arguments give two options, with labels at 2 and 4 and descriptions at 3
			// and 5. At least one pair is needed for menuItems[0].
			String[] options = new String[args.size() / 2 - 1];
			scene.menuItems = new String[args.size() / 2 - 1];
			int npcId = ((Integer) args.elementAt(0)).intValue();
			boolean finalOnly = ((Integer) args.elementAt(1)).intValue() == 1;
			for (int index = 2; index + 1 < args.size(); index += 2) {
				options[index / 2 - 1] = (String) args
						.elementAt(index);
				scene.menuItems[index / 2 - 1] = (String) args
						.elementAt(index + 1);
			}
			scene.menuView = new ScrollList(options);
			scene.menuView.setScrollBar(new RichText(
					scene.menuItems[0], MainMIDlet.font, 222,
					ScrollList.panelHeight));
			scene.menuView.getScrollBar().setAnchor(17);
			scene.menuView.getScrollBar().setOrigin(120, 10);
			scene.menuView.getScrollBar().setDefaultColor(0xFFF3D6);
			scene.menuView.setListener(new OptChoiceHandler(this,
					finalOnly, scene, options, npcId));
		}
	}

	public final boolean isActive() {
		return active;
	}

	public final boolean isFinished() {
		return finished;
	}

	/**
	 * "opt" sends onOpt only when counter is above 0, then zeroes counter so the event goes out
	 * once. "setTask" always sends onTask with the current counter.
	 */
	public final void sendPending() {
		Vector v = new Vector();
		switch (type) {
		case 10:
			if (counter > 0) {
				v.addElement(new Integer(counter));
				counter = 0;
				context.dispatchEvent("onOpt", v);
			}
			break;
		case 14:
			v.addElement(new Integer(counter));
			context.dispatchEvent("onTask", v);
			break;
		}
	}

	@Override
	public final String toString() {
		return new StringBuffer().append(" ").append(type).append(" ").append(
				noSkip).append(" ").append(active).append(" ").append(finished)
				.toString();
	}
}
