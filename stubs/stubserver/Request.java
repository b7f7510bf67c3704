package stubserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One packet from the client, as the game's Packet.writeTo frames it: i8 cmd, i8 group,
 * i8 subtype, i32 rid, i32 sid, i32 packetId, i16 time, i32 length, then the payload, which this
 * stream reads.
 */
public final class Request extends DataInputStream {
    public final int cmd;
    public final int group;
    public final int subtype;
    public final int rid;
    public final int sid;
    public final int packetId;
    public final byte[] payload;

    private Request(int cmd, int group, int subtype, int rid, int sid, int packetId, byte[] payload) {
        super(new ByteArrayInputStream(payload));
        this.cmd = cmd;
        this.group = group;
        this.subtype = subtype;
        this.rid = rid;
        this.sid = sid;
        this.packetId = packetId;
        this.payload = payload;
    }

    public static Request read(DataInputStream in) throws IOException {
        int cmd = in.readByte();
        int group = in.readByte();
        int subtype = in.readByte();
        int rid = in.readInt();
        int sid = in.readInt();
        int packetId = in.readInt();
        in.readShort();
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid packet length: " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Request(cmd, group, subtype, rid, sid, packetId, payload);
    }

    /** The packets of a bundle (the payload of a 0/2 request): i32 n, then n packets. */
    public List<Request> readAll() throws IOException {
        int count = readInt();
        if (count < 0) {
            throw new IOException("Invalid packet count: " + count);
        }
        List<Request> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            packets.add(read(this));
        }
        return packets;
    }

    @Override
    public String toString() {
        return group + "/" + subtype + " rid=" + rid + " sid=" + sid + " id=" + packetId + " len=" + payload.length;
    }
}
