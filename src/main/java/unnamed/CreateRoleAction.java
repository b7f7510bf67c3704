/*
 * On confirm, checks the entered role name and, if it is invalid, shows the form again with an
 * error. Otherwise it sends a request packet carrying the name, the stored username and the parsed
 * rid. The reply goes to DepotMenu with the name as its argument. Any exception while building or
 * sending is swallowed, so nothing is sent.
 */
package unnamed;

import game.MainMIDlet;

final class CreateRoleAction implements LifecycleHooks {
	
	private final AccountForm form;
	
	private final TextInputField nameField;
	
	private final MainCanvas ui;

	CreateRoleAction(final AccountForm form, final TextInputField nameField, final MainCanvas ui) {
		super();
		this.form = form;
		this.nameField = nameField;
		this.ui = ui;
	}

	@Override
	public final void onShow3() {
		// The form was already hidden by AccountForm, so a rejection has to show it again.
		if(!MainCanvas.isValidRoleName(this.nameField.getText())) {
			this.form.setShown(true);
			this.ui.showError("角色名不合法");
			return;
		}
		MainCanvas canvas;
		try {
			canvas = this.ui;
			final PacketBuffer buffer = new PacketBuffer();
			buffer.output.writeUTF(this.nameField.getText());
			buffer.output.writeUTF(MainCanvas.username);
			// If rid does not parse, the catch below ends the call before anything is sent.
			buffer.output.writeInt(Integer.parseInt(MainMIDlet.rid));
			final Packet packet = new Packet((byte) 2, (byte) 36, canvas.player.id, buffer);
			packet.handler = DepotMenu.getInstance();
			packet.setArgs(new Object[] { this.nameField.getText() });
			canvas.connection.send(packet);
		} catch(Exception ex) {
		}
	}

	@Override
	public final void onHide2() {}
	
}
