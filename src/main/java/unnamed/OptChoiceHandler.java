/*
 * Receives the choice from the option menu that a ScriptAction "opt" or "optr" step builds. It
 * stores the 1-based choice in the owner's counter, closes the menu, finishes the step and sends
 * "onOpt" to the host with the choice and NPC id.
 */
package unnamed;

import java.io.IOException;

final class OptChoiceHandler implements SelectListener {
	private final ScriptAction owner;
	private final boolean finalOnly;
	private final RoomScene menu;
	private final String[] options;
	private final int npcId;

	OptChoiceHandler(ScriptAction owner, boolean finalOnly, RoomScene menu,
			String[] options, int npcId) {
		this.owner = owner;
		this.finalOnly = finalOnly;
		this.menu = menu;
		this.options = options;
		this.npcId = npcId;
	}

	@Override
	public final void onSelect(int selectedIndex) throws IOException {
		// When finalOnly is set, key code 1 << 14 closes the menu and finishes the step without
		// sending any choice.
		if (finalOnly && selectedIndex == 1 << 14) {
			ScriptAction.sessionRef.setScreen(new int[] { 2, 30 });
			menu.menuView = null;
			owner.finished = true;
			return;
		}

		// Index 0 becomes choice 1. A result outside 1..options.length leaves the menu open and
		// the step unfinished, though counter keeps that value.
		owner.counter = selectedIndex + 1;
		if (owner.counter <= 0 || owner.counter > options.length) {
			return;
		}

		menu.menuView = null;
		owner.finished = true;
		ScriptAction.sessionRef.setScreen(new int[] { 2, 30 });
		ScriptAction.sessionRef.player.sendCommand(owner.context.host.name, "onOpt",
				new String[] { Integer.toString(owner.counter),
						Integer.toString(npcId) }, true);
	}
}
