/*
 * Sends one text message on its own thread and, when extra text is given, reports the send to the
 * game server. run opens a message connection to the address, puts the body into a text packet and
 * sends it. The report carries the username, player id, address, body and extra, and goes out
 * through the game engine's connection with the engine set as its handler. Failures are dropped
 * without notice, and the channel is closed at the end.
 */
package unnamed;

import game.MainMIDlet;

public final class SmsSender extends Thread {
    private String address = "";
    private String body = "";
    private String extra = "";

    public SmsSender(String address, String body, String extra) {
        this.address = address;
        this.body = body;
        this.extra = extra;
    }

    @Override
    public final void run() {
        PacketChannel channel = null;

        try {
            channel = (PacketChannel)Connector.open("sms://" + this.address);
            Named message = (Named)channel.getPacket("text");
            message.setName(this.body);
            channel.sendPacket(message);
            // Report the sent message to the server when extra data is given
            if (!"".equals(this.extra)) {
                PacketBuffer buffer = new PacketBuffer();
                buffer.output.writeUTF(MainCanvas.username);
                buffer.output.writeInt(MainMIDlet.gameEngine.player.id);
                buffer.output.writeUTF(this.address);
                buffer.output.writeUTF(this.body);
                buffer.output.writeUTF(this.extra);
                Packet2 packet2 = new Packet((byte)100, (byte)18, MainMIDlet.gameEngine.player.id, buffer);
                packet2.handler = MainMIDlet.gameEngine;
                MainMIDlet.gameEngine.connection.writePacket(packet2);
            }
        } catch (Exception sendError) {
        } finally {
            try {
                channel.close();
            } catch (Exception closeError) {
            }

        }

    }
}
