/*
 * Holds one packet body. Writers fill output (also reachable as out), which is backed by an
 * in-memory byte array. writeTo frames that array on a stream as a 4-byte big-endian length
 * followed by the bytes. readFrom does the reverse, reading that length and body into input for
 * parsing. finish turns the written bytes straight into input without a stream, and writeItems
 * appends a count followed by each item's own encoding.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketBuffer {
	private Packet2[] items;
	private int length;
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	public DataOutputStream output;
	// The same stream as output, under the name that some writers use.
	public DataOutputStream out;
	public DataInputStream input;

	public PacketBuffer() {
		this.output = new DataOutputStream(this.bytes);
		this.out = this.output;
	}

	public final int size() {
		return this.bytes.size();
	}

	public final void readFrom(DataInputStream in) throws IOException {
		// A negative length is rejected before any allocation. A stream that ends early makes
		// readFully throw EOFException.
		this.length = in.readInt();
		if (this.length < 0) {
			throw new IOException("Invalid packet length: " + this.length);
		}
		byte[] buffer = readBytes(in, this.length);
		this.input = new DataInputStream(
				new ByteArrayInputStream(buffer));
		// Reads from input still work after this close, since closing a ByteArrayInputStream has
		// no effect.
		this.input.close();
	}

	// Reads count bytes in chunks so memory grows only with data actually received.
	private static byte[] readBytes(DataInputStream in, int count) throws IOException {
		// For count 20000 the chunk is 8192 bytes and the loop reads 8192, 8192, then 3616. Count
		// 0 gives an empty array without reading.
		byte[] chunk = new byte[Math.min(count, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = count;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		this.output.close();
		// The length written is the byte count at this moment, so every write to output has to
		// happen before this call.
		out.writeInt(this.bytes.size());
		out.write(this.bytes.toByteArray());
	}

	/**
	 * Writes the item count as an int, then each item in array order, and keeps the array for
	 * getItems.
	 */
	public final void writeItems(Packet2[] cells) throws IOException {
		this.items = cells;
		this.output.writeInt(cells.length);
		for (Packet2 cell : cells) {
			cell.writeTo(this.output);
		}
	}

	public final int getLength() {
		return this.length;
	}

	/**
	 * Makes the written bytes readable through input and records their size as the length. Any
	 * exception is rethrown unchanged without being declared.
	 */
	public final void finish() {
		try {
			this.output.close();
			byte[] originalData = this.bytes.toByteArray();
			this.length = originalData.length;
			this.input = new DataInputStream(
					new ByteArrayInputStream(originalData));

			this.input.close();
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	public final Packet2[] getItems() {
		return this.items;
	}

	@Override
	public final String toString() {
		return new StringBuffer().append(" ct ").append(super.toString())
				.toString();
	}

	// Rethrows the throwable as is, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
