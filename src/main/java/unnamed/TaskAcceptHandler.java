/*
 * Receives the choice from the accept menu that a "setTask" mode 1 step opens. Key code 1 << 14
 * declines and reports counter 0 through "onTask". The reward entry asks the server for reward
 * information. The other entries first check the player's level and task count, then accept the
 * task and report counter 1. Every path finishes the owner step and closes the menu.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;

final class TaskAcceptHandler implements SelectListener {
	private final ScriptAction owner;
	private final String taskName;
	private final RoomScene menu;
	private final int[] levelReq;
	private final int taskId;

	TaskAcceptHandler(ScriptAction owner, String taskName, RoomScene menu,
			int[] levelReq, int taskId) {
		this.owner = owner;
		this.taskName = taskName;
		this.menu = menu;
		this.levelReq = levelReq;
		this.taskId = taskId;
	}

	@Override
	public final void onSelect(int selectedIndex) throws IOException {
		// The step is finished before any branch, including the early returns on failed checks.
		owner.finished = true;
		ScriptAction.sessionRef.playEffect(new int[] { 2, 30 });
		if (selectedIndex == 1 << 14) {
			owner.counter = 0;
			ScriptAction.sessionRef.player.sendCommand(owner.context.host.name, "onTask",
					new String[] { Integer.toString(owner.counter),
							this.taskName }, true);
			menu.menuView = null;
		} else {
			// The entry is chosen by its label, so the reward entry works at index 1 on battle
			// maps or index 2 elsewhere.
			String itemName = (String) menu.menuView.items[menu.menuView.selectedIndex][0];
			Packet2 packet;
			PacketBuffer buffer;
			if ("查看奖励".equals(itemName)) {
				buffer = new PacketBuffer();
				buffer.output.writeUTF(this.taskName);
				packet = new Packet((byte) 9, (byte) 4,
						MainMIDlet.gameEngine.player.id, buffer);
				packet.handler = MainMIDlet.gameEngine.player;
				MainMIDlet.gameEngine.connection.send(packet);
			} else {
				// levelReq[0] is 0 unless the script gave a requirement; it is compared with stat
				// 0.
				if (this.levelReq[0] > ScriptAction.sessionRef.player.getPlayer().getStat(
						0)) {
					ScriptAction.sessionRef.showError(new StringBuffer().append(
							"您等级不够接此任务,需要:").append(levelReq[0])
							.toString());
					menu.menuView = null;
					return;
				}

				// The task list holds at most 8 tasks; at 8 or more the menu closes with an error
				// and nothing is sent.
				if (ScriptAction.sessionRef.player.getPlayer().taskCount() >= 8) {
					ScriptAction.sessionRef.showError("您任务栏已满,不能再接新任务了!");
					menu.menuView = null;
					return;
				}

				owner.counter = 1;
				// taskId holds the mode passed in, which the shown caller sets to 1.
				ScriptAction.sessionRef.player.sendTaskAction(this.taskName, this.taskId);

				ScriptAction.sessionRef.player.sendCommand(owner.context.host.name, "onTask",
						new String[] { Integer.toString(owner.counter),
								this.taskName }, true);

				// Index 1 reaches this switch only on the three-entry menu, because on battle maps
				// index 1 is the reward entry handled above; that case sends one extra packet (2,
				// 47) for the task.
				switch (menu.menuView.selectedIndex) {
				case 1:
					buffer = new PacketBuffer();
					buffer.output.writeInt(0);
					buffer.output.writeUTF(this.taskName);
					buffer.output.writeInt(1);
					packet = new Packet((byte) 2, (byte) 47,
							MainMIDlet.gameEngine.player.id,
							buffer);
					packet.handler = MainMIDlet.gameEngine.player;
					MainMIDlet.gameEngine.connection.send(packet);
				}
			}
			menu.menuView = null;
		}
	}
}
