package unnamed;

import java.io.IOException;

/**
 * Takes the replies to the packets it was set on: readPacket for a reply with cmd 0 (success),
 * writePacket for one with any other cmd (failure or result code).
 */
public interface PacketHandler {

	void readPacket(Packet2 packet);

	/**
	 * Only the failure path may throw IOException.
	 */
	void writePacket(Packet2 packet) throws IOException;
}
