package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every packet: the id that pairs a reply with its request, and the handler that takes
 * the reply.
 */
public abstract class Packet2 {
	/**
	 * A reply carries its request's packetId, and NetworkConnection copies the request's handler
	 * onto it by this id.
	 */
	public int packetId;
	public PacketHandler handler;

	public abstract void writeTo(DataOutputStream out) throws IOException;

	public abstract void readFrom(DataInputStream in);
}
