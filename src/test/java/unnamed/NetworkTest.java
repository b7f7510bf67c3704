/*
 * Exercises the client's socket connection and packet framing over loopback while the game's own
 * loop delivers replies. The connection tests follow one pattern. They wait for the harness game
 * to be ready, build a NetworkConnection through connect, and send Packets that each carry a
 * Handler. They then poll that handler's lists until the expected outcome arrives. One test runs a
 * hand-written ServerSocket peer to check bundling and reply matching. One feeds crafted int
 * streams straight to the packet readers. One points a CommandDispatcher at a local HTTP server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.ea.android.eadroid.core.AppManager;
import com.sun.net.httpserver.HttpServer;

import harness.GameHarness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Reply;
import stubserver.Request;

/** The connection and the packet layer, on loopback, with the game's loop delivering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest {
    /**
     * The harness supplies the running game and a server whose port, accounts and sessions the
     * login test connects to and checks replies against.
     */
    @Rule
    public GameHarness app = new GameHarness();

    /** A request's handler: keeps what reaches readPacket (success) and writePacket (failure). */
    private static final class Handler implements PacketHandler {
        /**
         * Copy-on-write lists, because these may be filled from the game's delivery side while the
         * test thread keeps reading their sizes in waitUntil.
         */
        final List<Packet> read = new CopyOnWriteArrayList<>();
        final List<Packet> failed = new CopyOnWriteArrayList<>();

        @Override
        public void readPacket(Packet2 packet) {
            // The cast expects each delivered Packet2 to be a Packet; any other implementation
            // would throw ClassCastException here.
            read.add((Packet) packet);
        }

        @Override
        public void writePacket(Packet2 packet) {
            failed.add((Packet) packet);
        }
    }

    /**
     * Aims the connection at the loopback port, with the game as its listener. The five bytes
     * given to setData are what the bundling test's peer reads first off the socket and compares
     * at the end.
     */
    private NetworkConnection connect(int port) {
        NetworkConnection connection = NetworkConnection.create(1);
        connection.setAddress("127.0.0.1:" + port);
        connection.setListener(app.game());
        connection.setData(new byte[] {1, 0, 1, -1, -1});
        return connection;
    }

    /**
     * Writes seven UTF strings in order, with the account and password last, as the login payload.
     * It wraps them with first byte 1 and subtype 2, and attaches the handler so the reply or
     * failure reaches this test's lists.
     */
    private static Packet login(String account, String password, Handler handler) throws IOException {
        PacketBuffer buffer = new PacketBuffer();
        for (String s : new String[] {"tag", "001", "1.6.8", "", "", account, password}) {
            buffer.output.writeUTF(s);
        }
        Packet packet = new Packet((byte) 1, (byte) 2, -1, buffer);
        packet.handler = handler;
        return packet;
    }

    @Test
    public void aLoginIsAnsweredToItsHandlerAndAWrongPasswordToItsWritePacket() throws Exception {
        // Nothing is sent before the game has started, because the connection reports to
        // app.game() as its listener.
        app.waitUntil(() -> app.game() != null && app.game().ready, 10000);
        NetworkConnection connection = connect(app.server.getPort());
        Handler right = new Handler();
        Handler wrong = new Handler();
        connection.send(login("test", "123456", right));
        connection.send(login("test", "654321", wrong));
        // Each handler must get exactly one outcome, in either read or failed; the wait accepts
        // either, and the assertions below decide which one was right.
        app.waitUntil(() -> right.read.size() + right.failed.size() == 1 && wrong.read.size() + wrong.failed.size() == 1, 10000);

        // What ZoneSelectHandler reads: rid = the account, the token, the notice, the zone-list version.
        Packet reply = right.read.get(0);
        // The reply's rid carries the account's uid as the server stores it.
        assertEquals(app.server.accounts.get("test").uid, reply.rid);
        DataInputStream in = reply.payload.input;
        // The token comes first, compared with the first session the server lists.
        assertEquals(app.server.sessions().iterator().next().token, in.readUTF());
        // TaskWidget's constructor consumes the notice from the stream; only its title label being
        // set is checked.
        assertNotNull(new TaskWidget(in).titleLabel);
        assertTrue(in.readUTF().length() > 0);
        // With available() at 0, the reply held exactly the token, the notice and the version,
        // nothing more.
        assertEquals(0, in.available());

        // A wrong password is routed to writePacket rather than readPacket, with cmd 1 and the
        // error text as its first UTF field.
        assertEquals(1, wrong.failed.get(0).cmd);
        assertEquals("密码错误", wrong.failed.get(0).payload.input.readUTF());
    }

    @Test
    public void queuedRequestsGoAsOneBundleAndRepliesFindTheirRequestsByPacketId() throws Exception {
        app.waitUntil(() -> app.game() != null && app.game().ready, 10000);
        // Port 0 lets the system choose a free loopback port; with backlog 1 the peer serves this
        // one connection.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The peer answers the first frame's requests in reverse order, each reply's payload its
            // request's index in the bundle.
            CompletableFuture<byte[]> header = CompletableFuture.supplyAsync(() -> {
                // Runs on a pool thread. Any assertion failing in here surfaces later through
                // header.get as an ExecutionException.
                try (Socket socket = peer.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // These are kept and returned, and the last assertion compares them with
                    // connect's setData bytes.
                    byte[] head = new byte[5];
                    in.readFully(head);
                    Request frame = Request.read(in);
                    // The whole send must arrive as one outer frame of group 0 and subtype 2,
                    // which readAll then splits into the individual requests.
                    assertEquals(0, frame.group);
                    assertEquals(2, frame.subtype);
                    List<Request> requests = frame.readAll();
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // The replies are written last-first under a count, so matching them by
                    // position would fail. Only matching by packetId gives handler i the payload
                    // i.
                    out.writeInt(requests.size());
                    for (int i = requests.size() - 1; i >= 0; i--) {
                        Reply reply = new Reply(requests.get(i).group, requests.get(i).subtype, -1, requests.get(i).packetId);
                        reply.writeInt(i);
                        reply.writeTo(out, 77);
                    }
                    out.flush();
                    // Blocks until the client closes the socket at the end of the test, so the
                    // peer does not close the connection while replies are still being delivered.
                    in.read();
                    return head;
                } catch (IOException e) {
                    // supplyAsync cannot throw checked exceptions, so the IOException is wrapped.
                    throw new IllegalStateException(e);
                }
            });
            NetworkConnection connection = connect(peer.getLocalPort());
            Handler[] handlers = {new Handler(), new Handler(), new Handler()};
            Packet[] requests = new Packet[3];
            // Held, the connection's worker waits, so the three go out together.
            synchronized (connection) {
                for (int i = 0; i < 3; i++) {
                    // Subtypes 51 to 53 and args {i} make each request distinguishable in its
                    // reply.
                    requests[i] = new Packet((byte) 1, (byte) (51 + i), -1, new PacketBuffer());
                    requests[i].handler = handlers[i];
                    requests[i].setArgs(new Object[] {i});
                    connection.send(requests[i]);
                }
            }
            app.waitUntil(() -> handlers[0].read.size() + handlers[1].read.size() + handlers[2].read.size() == 3, 10000);
            for (int i = 0; i < 3; i++) {
                Packet reply = handlers[i].read.get(0);
                // Worked case: the reply written last carries 0 and still reaches handlers[0],
                // whose request was sent first.
                assertEquals(i, reply.payload.input.readInt());
                assertEquals(51 + i, reply.subtype);
                // The reply holds the very args object of its request, so the connection attaches
                // args from the matched request.
                assertSame(requests[i].args, reply.args);
            }
            connection.disconnect();
            // The peer returns only after the disconnect ends its blocking read; the 10-second
            // bound keeps a hung peer from stalling the test.
            assertArrayEquals(new byte[] {1, 0, 1, -1, -1}, header.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void lengthsAndCountsAreCheckedBeforeAnythingIsRead() throws Exception {
        try {
            // Four bytes of 0xFF, read as the length -1, must be rejected before any buffer is
            // allocated.
            new PacketBuffer().readFrom(stream(-1));
            fail("a negative length was read");
        } catch (IOException expected) {
            assertEquals("Invalid packet length: -1", expected.getMessage());
        }
        try {
            // Two bytes follow a declared gigabyte: the read fails on them, nothing that large is made.
            new PacketBuffer().readFrom(stream(1 << 30, 0));
            fail("a cut packet was read");
        } catch (EOFException expected) {
        }
        PacketBuffer bundle = new PacketBuffer();
        // readAll takes its packet count from the bundle's input, so a count of -1 must fail at
        // once.
        bundle.input = stream(-1);
        try {
            Packet.readAll(bundle);
            fail("a negative packet count was read");
        } catch (IOException expected) {
            assertEquals("Invalid packet count: -1", expected.getMessage());
        }
    }

    @Test
    public void aUrlThatTheServerPushesIsFetchedAndWithoutANetworkTheErrorIsCaught() throws Exception {
        app.waitUntil(() -> app.game() != null && app.game().ready, 10000);
        List<String> fetched = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/cmd", exchange -> {
            fetched.add(exchange.getRequestMethod());
            // The length 2 matches the two bytes of "ok" written below.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        http.start();
        try {
            CommandDispatcher dispatcher = new CommandDispatcher();
            dispatcher.setMessage("http://127.0.0.1:" + http.getAddress().getPort() + "/cmd");
            // run fetches synchronously on the test thread, so one GET has been recorded when it
            // returns.
            dispatcher.run();
            assertEquals(List.of("GET"), fetched);
            // With no network the connection is not made: the open throws, and the fetch catches it.
            shadowOf(AppManager.getInstance().getHost().getConnectivityManager()).setActiveNetworkInfo(null);
            dispatcher.run();
            // The count stays at 1: the second run made no request and let no exception escape.
            assertEquals(1, fetched.size());
        } finally {
            // stop(0) shuts the server down without waiting for exchanges.
            http.stop(0);
        }
    }

    /**
     * Packs each int big-endian in four bytes. For example, stream(1 << 30, 0) is 40 00 00 00
     * followed by 00 00 00 00.
     */
    private static DataInputStream stream(int... ints) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i : ints) {
            out.writeInt(i);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
