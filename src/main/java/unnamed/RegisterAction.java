/*
 * Validates the registration fields in a fixed order and re-shows the form with the first error
 * found. When all checks pass, it sends a registration packet. The second password and phone
 * checks follow the same channel tests that AccountForm used to decide which fields to append. The
 * reply handler is DepotMenu, which receives the new account and password as arguments.
 */
package unnamed;

import game.MainMIDlet;

final class RegisterAction implements LifecycleHooks {
	
	private final AccountForm form;
	
	private final TextInputField accountField;
	
	private final MainCanvas ui;
	
	private final TextInputField passwordField;
	
	private final TextInputField[] secondPasswordFields;
	
	private final TextInputField phoneField;

	RegisterAction(final AccountForm form, final TextInputField accountField, final MainCanvas ui, 
			final TextInputField passwordField, final TextInputField[] secondPasswordFields, final TextInputField phoneField) {
		super();
		this.form = form;
		this.accountField = accountField;
		this.ui = ui;
		this.passwordField = passwordField;
		this.secondPasswordFields = secondPasswordFields;
		this.phoneField = phoneField;
	}

	@Override
	public final void onShow3() {
		if(this.accountField.getText() == null || this.accountField.getText().equals("")) {
			this.form.setShown(true);
			this.ui.showError("帐号不能为空");
			return;
		}
		if(!MainCanvas.isValidAccountName(this.accountField.getText())) {
			this.form.setShown(true);
			this.ui.showError("帐号不合法");
			return;
		}
		if(this.passwordField.getText().equals("")) {
			this.form.setShown(true);
			this.ui.showError("密码不能为空");
		} else if(!MainMIDlet.isSpecialChannel() && this.secondPasswordFields[0].getText().equals("")) {
			this.form.setShown(true);
			this.ui.showError("二级密码不能为空");
		} else if((MainMIDlet.isSpecialChannel() || MainMIDlet.channel.startsWith("027")) && (this.phoneField.getText() == null || this.phoneField.getText().equals(""))) {
			// these channels require a phone number
			this.form.setShown(true);
			this.ui.showError("请输入手机号码");
		} else {
			String account;
			String password;
			account = this.accountField.getText();
			password = this.passwordField.getText();
			try {
				final PacketBuffer buffer = new PacketBuffer();
				// Payload order: the current stored credentials, then the new account and
				// password. Next comes the second password, or the password repeated on special
				// channels. The phone number follows, or an empty string when null, then the user
				// tag, the channel and the client version string.
				buffer.output.writeUTF(MainCanvas.username);
				buffer.output.writeUTF(MainCanvas.password);
				buffer.output.writeUTF(account);
				buffer.output.writeUTF(password);
				if(!MainMIDlet.isSpecialChannel()) {
					buffer.output.writeUTF(this.secondPasswordFields[0].getText());
				} else {
					buffer.output.writeUTF(this.passwordField.getText());
				}
				buffer.output.writeUTF(this.phoneField.getText() == null ? "" : this.phoneField.getText());
				buffer.output.writeUTF(MainMIDlet.buildUserTag());
				buffer.output.writeUTF(MainMIDlet.channel);
				buffer.output.writeUTF("1.6.8");
				final Packet packet = new Packet((byte) 1, (byte) 22, this.ui.player.id, buffer);
				packet.handler = DepotMenu.getInstance();
				packet.setArgs(new Object[] { this.accountField.getText(), this.passwordField.getText() });
				this.ui.connection.send(packet);
			} catch(final Exception ex) {
			}
		}
	}

	@Override
	public final void onHide2() {}
	
}
