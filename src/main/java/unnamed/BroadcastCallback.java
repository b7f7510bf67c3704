/*
 * Sends the text typed into a broadcast form as a packet and then ends the script step that opened
 * the form.
 */
package unnamed;

import java.io.IOException;

final class BroadcastCallback implements LifecycleHooks {
	private final ScriptAction owner;
	private final TextInputField message;

	BroadcastCallback(ScriptAction owner, TextInputField message) { 
		this.owner = owner;
		this.message = message;
	}

	@Override
	public final void onHide2() {
	}

	@Override
	public final void onShow3() throws IOException {
		PacketBuffer buffer = new PacketBuffer();
		buffer.output.writeUTF(this.message.getText());
		Packet packet = new Packet((byte) 12, (byte) 12,
				ScriptAction.sessionRef.player.id, buffer);
		packet.ready = false;
		packet.handler = ScriptAction.sessionRef;
		ScriptAction.sessionRef.connection.send(packet);
		this.owner.finished = true;
		this.owner.context.actions.removeAllElements();
	}
}
