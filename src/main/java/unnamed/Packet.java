/*
 * Builds, serializes and parses network packets made of a fixed 17-byte header followed by a
 * PacketBuffer payload. Packets built locally take their id from a static sequence counter that
 * starts at a random offset. writeTo stamps each header with the id last seen on input, and
 * readFrom and readFields overwrite that shared id on every parse. readAll parses a count-prefixed
 * run of packets from one buffer. createGroup wraps several packets into one group packet (group
 * 0, subtype 2), and isReady derives that packet's readiness from its members.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Packet extends Packet2 {

	/**
	 * Incremented before each use, so the first packet built locally gets the starting value plus
	 * one.
	 */
	private static int sequence;
	/**
	 * Shared by all packets: every parsed header overwrites it and every written header echoes it
	 * back; it stays -1 until the first parse.
	 */
	public static int lastReceivedId;
	public byte cmd;
	public byte group;
	public byte subtype;
	public int rid;
	public PacketBuffer payload;
	public long timestamp;
	public Object[] args;
	public boolean ready;
	// Stored with a request (polls set them); nothing reads them back.
	public int priority;
	public int retryCount;
	public int targetId;

	public Packet() {
		this.ready = true;
	}

	/**
	 * Each packet built here takes a new id from sequence and records its creation time.
	 */
	private Packet(final byte b, final byte b2, final byte b3, final int n, final PacketBuffer payload) {
		this.ready = true;
		++Packet.sequence;
		this.setFields(b, b2, b3, n, Packet.sequence, payload);
	}

	public Packet(final byte group, final byte subtype, final int rid, final PacketBuffer payload) {
		// cmd becomes -3 when MainCanvas.flags[1][1] is positive, otherwise 0.
		this((byte) ((MainCanvas.flags[1][1] > 0) ? -3 : 0), group, subtype, rid, payload);
	}

	private Packet(final DataInputStream dataInputStream) {
		this.ready = true;
		// The payload must exist before readFrom runs, because readFrom parses into this.payload.
		this.payload = new PacketBuffer();
		this.readFrom(dataInputStream);
	}

	public static final Packet createGroup(final Packet2[] items) throws IOException {
		final PacketBuffer packetBuffer = new PacketBuffer();
		packetBuffer.writeItems(items);
		// A group packet always has cmd 0 and rid -1, whatever the flags say; isReady casts every
		// item to Packet, so items must be Packets.
		return new Packet((byte) 0, (byte) 2, -1, packetBuffer);
	}

	private void setFields(final byte cmd, final byte group, final byte subtype, final int rid, final int packetId, final PacketBuffer payload) {
		this.cmd = cmd;
		this.group = group;
		this.subtype = subtype;
		this.rid = rid;
		this.packetId = packetId;
		this.payload = payload;
		this.timestamp = System.currentTimeMillis();
	}

	public static final Packet[] readAll(final PacketBuffer packetBuffer) throws IOException {
		final DataInputStream input = packetBuffer.input;
		final int count = input.readInt();
		// A negative count is rejected before anything is read; a count of zero yields an empty
		// array.
		if (count < 0) {
			throw new IOException("Invalid packet count: " + count);
		}
		final Vector packets = new Vector();
		for (int i = 0; i < count; ++i) {
			packets.addElement(new Packet(input));
		}
		final Packet[] array = new Packet[packets.size()];
		packets.copyInto(array);
		return array;
	}

	/**
	 * 17 is the fixed header: three bytes, three ints and one short (3 + 12 + 2).
	 */
	public final int getSize() {
		return 17 + this.payload.size();
	}

	/**
	 * Copies only the header fields; payload, timestamp, args and ready keep their current values.
	 */
	public final void copyFrom(final Packet packet) {
		this.cmd = packet.cmd;
		this.group = packet.group;
		this.subtype = packet.subtype;
		this.rid = packet.rid;
		this.packetId = packet.packetId;
	}

	/**
	 * Reads the header only and leaves the payload in the stream; the trailing timestamp short is
	 * discarded.
	 */
	public final void readFields(final DataInputStream dataInputStream) throws IOException {
		this.cmd = dataInputStream.readByte();
		this.group = dataInputStream.readByte();
		this.subtype = dataInputStream.readByte();
		this.rid = dataInputStream.readInt();
		Packet.lastReceivedId = dataInputStream.readInt();
		this.packetId = dataInputStream.readInt();
		dataInputStream.readShort();
	}

	@Override
	public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeByte(this.cmd);
		dataOutputStream.writeByte(this.group);
		dataOutputStream.writeByte(this.subtype);
		dataOutputStream.writeInt(this.rid);
		dataOutputStream.writeInt(Packet.lastReceivedId);
		dataOutputStream.writeInt(this.packetId);
		// The timestamp is refreshed at send time, but only its low 16 bits go on the wire, e.g.
		// 70000 is written as 4464.
		this.timestamp = System.currentTimeMillis();
		dataOutputStream.writeShort((short) this.timestamp);
		this.payload.writeTo(dataOutputStream);
	}

	public final void setArgs(final Object[] args) {
		this.args = args;
	}

	public final int getTotalSize() {
		return this.payload.getLength() + 17;
	}

	@Override
	public final void readFrom(final DataInputStream in) {
		try {
			final byte cmd = in.readByte();
			final byte group = in.readByte();
			final byte subtype = in.readByte();
			final int rid = in.readInt();
			Packet.lastReceivedId = in.readInt();
			final int packetId = in.readInt();
			in.readShort();
			this.payload.readFrom(in);
			this.setFields(cmd, group, subtype, rid, packetId, this.payload);
		} catch (Throwable t) {
			// readFrom declares no checked exceptions here, so failures from the stream or payload
			// are rethrown unchecked through sneakyThrow.
			throw sneakyThrow(t);
		}
	}

	public final boolean isReady() {
		final Packet2[] items = this.payload.getItems();
		// A group packet is ready when any member is ready; an empty member array gives false.
		if (this.group == 0 && this.subtype == 2 && items != null) {
			for (final Packet2 packet2 : items) {
				if (((Packet) packet2).ready) {
					return true;
				}
			}
			return false;
		}
		return this.ready;
	}

	@Override
	public final String toString() {
		return " cmd " + this.cmd + " " + this.group + " " + this.subtype + " rid=" + this.rid + "   " + Packet.lastReceivedId + " " + this.packetId + this.payload;
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		// The sequence starts from MainMIDlet.nextRandom(1000) plus one.
		Packet.sequence = MainMIDlet.nextRandom(1000) + 1;
		Packet.lastReceivedId = -1;
	}
}
