package unnamed;

import com.ea.android.eadroid.plugin.gcf.util.Entity;

import java.io.InterruptedIOException;

/**
 * A message connection (sms:): it makes new messages of type "text" or "binary" addressed to the
 * connection's address and sends them.
 */
public interface PacketChannel extends ConnectionBase {
    /**
     * This only makes the message; nothing is sent until sendPacket.
     */
    Entity getPacket(String type);

    void sendPacket(Entity message) throws InterruptedIOException;
}
