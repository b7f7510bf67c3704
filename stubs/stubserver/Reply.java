package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One packet for the client. A handler writes the payload through this stream (writeUTF,
 * writeInt, ...) and may set cmd (0 = success; anything else reaches the client's writePacket)
 * and rid, or set silent when the request gets no answer. writeTo frames it as the game's
 * Packet.readFrom reads it.
 */
public final class Reply extends DataOutputStream {
    public int cmd;
    public final int group;
    public final int subtype;
    public int rid;
    /** The request's packetId, so the client pairs the two; -1 for a push. */
    public final int packetId;
    public boolean silent;

    public Reply(int group, int subtype, int rid, int packetId) {
        super(new ByteArrayOutputStream());
        this.group = group;
        this.subtype = subtype;
        this.rid = rid;
        this.packetId = packetId;
    }

    public byte[] payload() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }

    /** The client takes the session id from every packet it reads, so each one carries it. */
    public void writeTo(DataOutputStream to, int sid) throws IOException {
        byte[] payload = payload();
        to.writeByte(cmd);
        to.writeByte(group);
        to.writeByte(subtype);
        to.writeInt(rid);
        to.writeInt(sid);
        to.writeInt(packetId);
        to.writeShort((short) System.currentTimeMillis());
        to.writeInt(payload.length);
        to.write(payload);
    }
}
