/*
 * On confirm, parses the input text as an int and sends it in a packet over the canvas connection,
 * tagged with the player's id and with DepotMenu as the packet's handler; null or empty input sets
 * the dialog shown again and shows an error prompt instead.
 */
package unnamed;

final class ConvertGoldAction implements LifecycleHooks {
    private final AccountForm dialog;

    private final TextInputField input;

    private final MainCanvas notifier;

    ConvertGoldAction(AccountForm dialog2, TextInputField input, MainCanvas notifier) {
        this.dialog = dialog2;
        this.input = input;
        this.notifier = notifier;
    }

    @Override
    public final void onShow3() {
        if (this.input.getText() == null || this.input.getText().equals("")) {
            this.dialog.setShown(true);
            this.notifier.showError("请输入您要转换的金条数目");
            return;
        }
        try {
            PacketBuffer writer = new PacketBuffer();
            // Text that is not a valid int makes parseInt throw before the packet is built, and
            // the empty catch drops it, so nothing is sent and no prompt appears.
            writer.output.writeInt(Integer.parseInt(this.input.getText()));
            Packet2 message = new Packet((byte) 5, (byte) 5, this.notifier.player.id, writer);
            message.handler = DepotMenu.getInstance();
            this.notifier.connection.writePacket(message);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onHide2() {
    }
}
