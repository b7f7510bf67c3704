package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One link to the game server. send only queues a packet; the connection's own worker thread
 * opens the socket, writes the header bytes and the queued packets as one 0/2 bundle, reads the
 * bundle of replies, pairs each reply with its request by packetId and hands it to the listener,
 * all on that thread. disconnect closes the link once the queued packets are answered; a later
 * send opens it again.
 */
public final class NetworkConnection implements Runnable {
	private String address;
	private MainCanvas listener;
	private byte[] header;
	private final Vector queue = new Vector();
	private Thread worker;
	private boolean closing;

	/**
	 * The type is the handset's connection setting (an index into Config.connectionNames); every
	 * setting reaches the server over a socket.
	 */
	public static NetworkConnection create(final int type) {
		// The type is ignored; every setting gets the same socket connection.
		return new NetworkConnection();
	}

	/** "host:port" */
	public void setAddress(final String address) {
		this.address = address;
	}

	public void setListener(final MainCanvas listener) {
		this.listener = listener;
	}

	/**
	 * The five bytes sent in front of every bundle: protocol type, zone id, line id, -1, -1. They
	 * may change while the link is open.
	 */
	public synchronized void setData(final byte[] header) {
		this.header = header;
	}

	public synchronized void send(final Packet2 packet) {
		this.queue.addElement(packet);
		// A send after disconnect cancels the close, so the worker keeps the link open for the new
		// packet.
		this.closing = false;
		// The worker is null before the first send and after it has exited, so a thread is started
		// only then.
		if (this.worker == null) {
			this.worker = new Thread(this);
			this.worker.start();
		}
		this.notifyAll();
	}

	public void enqueue(final Packet2 packet) {
		this.send(packet);
	}

	public void sendPacket(final Packet2 packet) {
		this.send(packet);
	}

	public void writePacket(final Packet2 packet) {
		this.send(packet);
	}

	public synchronized void disconnect() {
		this.closing = true;
		this.notifyAll();
	}

	@Override
	public void run() {
		SocketEndpoint socket = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		try {
			while (true) {
				final Packet2[] batch;
				final byte[] head;
				synchronized (this) {
					// The worker exits only when closing is set and nothing is queued, so packets
					// queued before disconnect are still sent. Clearing worker under the lock lets
					// the next send start a new thread.
					while (this.queue.isEmpty() && !this.closing) {
						this.wait();
					}
					if (this.queue.isEmpty()) {
						this.worker = null;
						return;
					}
					// The queue and header are taken together under the lock, so packets sent
					// during the I/O go into the next bundle.
					batch = new Packet2[this.queue.size()];
					this.queue.copyInto(batch);
					this.queue.removeAllElements();
					head = this.header;
				}
				Packet[] replies;
				try {
					if (socket == null) {
						// The socket is opened when first needed and reused for every bundle until
						// an IOException or the worker's exit.
						socket = (SocketEndpoint) Connector.open("socket://" + this.address);
						out = socket.openDataOutputStream();
						in = socket.openDataInputStream();
					}
					out.write(head);
					Packet.createGroup(batch).writeTo(out);
					out.flush();
					final PacketBuffer frame = new PacketBuffer();
					frame.input = in;
					// This blocks until the whole reply bundle is read.
					replies = Packet.readAll(frame);
				} catch (IOException e) {
					// The batch is lost with the link; the next send opens a new one.
					e.printStackTrace();
					close(socket);
					socket = null;
					continue;
				}
				for (int i = 0; i < replies.length; ++i) {
					final Packet reply = replies[i];
					for (int j = 0; j < batch.length; ++j) {
						// The cast requires every queued packet to be a Packet. A reply with no
						// matching request keeps its own handler; if several requests match, the
						// last one wins.
						if (batch[j].packetId == reply.packetId) {
							reply.handler = batch[j].handler;
							reply.args = ((Packet) batch[j]).args;
						}
					}
					try {
						// This runs on the worker thread, not the UI thread.
						this.listener.onReceived(reply);
					} catch (Throwable t) {
						// A reply its handler cannot read must not stop the replies after it.
						t.printStackTrace();
					}
				}
			}
		} catch (InterruptedException e) {
			// An interrupt leaves the queue as it was, and the next send starts a new worker.
			synchronized (this) {
				this.worker = null;
			}
		} finally {
			// The socket is closed on every way out of run.
			close(socket);
		}
	}

	/**
	 * A null socket is allowed, and a failure while closing is ignored.
	 */
	private static void close(final ConnectionBase socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}
}
