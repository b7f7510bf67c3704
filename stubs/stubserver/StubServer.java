/*
 * Stand-in for the game's server, which cannot be had. A plain Java program: it listens on a
 * loopback port, speaks the game's framing and keeps its state in memory. Each frame from the
 * client is 5 header bytes (protocol type, zone id, line id, -1, -1) and one 0/2 packet whose
 * payload bundles the requests; the answer is a bundle (i32 n, n packets) holding a reply for
 * each request it knows, with the request's packetId, and the session id in every packet.
 * Requests are handed to handlers by (group, subtype); the services register them.
 *
 * Run: java stubserver.StubServer [port]   (0 or none = a free port; it prints the port)
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

    /** Answers one kind of request; reply starts as an empty success answer. */
    public interface Handler {
        void handle(Session session, Request request, Reply reply) throws IOException;
    }

    public static final class Account {
        public final int uid;
        public String name;
        public String password;
        /** State that services keep per account. */
        public final Map<String, Object> data = new HashMap<>();

        Account(int uid, String name, String password) {
            this.uid = uid;
            this.name = name;
            this.password = password;
        }
    }

    public static final class Zone {
        public final int id;
        public final String name;
        public final List<Line> lines = new ArrayList<>();

        Zone(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public Line line(int id) {
            for (Line line : lines) {
                if (line.id == id) {
                    return line;
                }
            }
            return null;
        }
    }

    public static final class Line {
        public final int id;
        public final String name;
        /** Index into the client's MainMIDlet.hosts; every host is this server. */
        public final int hostIndex;
        public final int capacity;

        Line(int id, String name, int hostIndex, int capacity) {
            this.id = id;
            this.name = name;
            this.hostIndex = hostIndex;
            this.capacity = capacity;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Zone> zones = new ArrayList<>();
    /** Client error reports (1/100), one line each. */
    public final List<String> errorReports = new ArrayList<>();
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private final Map<Integer, Handler> handlers = new HashMap<>();
    private final List<Socket> clients = new ArrayList<>();
    private int nextUid = 10001;
    private int nextSessionId = 1001;
    private ServerSocket listener;

    public StubServer() {
        addAccount("test", "123456");
        addAccount("demo", "654321");
        // A free account (quick play) that registers under a name of its own, holding 飞趣宝 to convert.
        addAccount(RoleService.FREE_PREFIX + "8001", "000000").data.put(RoleService.FEIQUBAO, 100);
        Zone one = addZone(1, "一区");
        one.lines.add(new Line(1, "一线", 0, 100));
        one.lines.add(new Line(2, "二线", 0, 100));
        Zone two = addZone(2, "二区");
        two.lines.add(new Line(1, "一线", 0, 100));
        on(0, 0, this::poll);
        on(12, 0, this::poll);
        for (Service service : services()) {
            service.register(this);
        }
    }

    /** Every service of the stand-in; each area adds its own. */
    private static Service[] services() {
        return new Service[] {
            new LoginService(),
            new RoleService(),
            new MapService(),
            new PlayerService(),
            new ScriptService(),
            new ChatService(),
            new PayService(),
            new ShopService(),
            new TradeService(),
            new BattleService(),
        };
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("StubServer listening on 127.0.0.1:" + server.getPort());
    }

    public void on(int group, int subtype, Handler handler) {
        handlers.put(key(group, subtype), handler);
    }

    public synchronized Account addAccount(String name, String password) {
        Account account = new Account(nextUid++, name, password);
        accounts.put(name, account);
        return account;
    }

    public Zone addZone(int id, String name) {
        Zone zone = new Zone(id, name);
        zones.add(zone);
        return zone;
    }

    public Zone zone(int id) {
        for (Zone zone : zones) {
            if (zone.id == id) {
                return zone;
            }
        }
        return null;
    }

    public Collection<Session> sessions() {
        return sessions.values();
    }

    /** Logged-in sessions whose link names this zone and line. */
    public int online(int zone, int line) {
        int count = 0;
        for (Session session : sessions.values()) {
            if (session.account != null && session.zone == zone && session.line == line) {
                count++;
            }
        }
        return count;
    }

    public void start(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stubserver-accept");
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() throws IOException {
        listener.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
            clients.clear();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = listener.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                new Thread(() -> serve(client), "stubserver-client").start();
            }
        } catch (IOException closed) {
            // stop() closed the listening socket.
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            Session current = null;
            while (true) {
                byte[] header = new byte[5];
                try {
                    in.readFully(header);
                } catch (EOFException end) {
                    break;
                }
                Request frame = Request.read(in);
                List<Request> requests = frame.group == 0 && frame.subtype == 2 ? frame.readAll() : List.of(frame);
                synchronized (this) {
                    Session session = sessions.get(frame.sid);
                    if (session == null) {
                        session = current != null ? current : newSession();
                    }
                    current = session;
                    session.zone = header[1];
                    session.line = header[2];
                    List<Reply> replies = new ArrayList<>();
                    for (Request request : requests) {
                        Reply reply = handle(session, request);
                        if (reply != null) {
                            replies.add(reply);
                        }
                    }
                    out.writeInt(replies.size());
                    for (Reply reply : replies) {
                        reply.writeTo(out, session.id);
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            if (!listener.isClosed()) {
                System.err.println("stubserver: link closed: " + e);
            }
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Session newSession() {
        Session session = new Session(nextSessionId++);
        sessions.put(session.id, session);
        return session;
    }

    /** The handler's reply, or null when there is no handler, it fails, or it stays silent. */
    private Reply handle(Session session, Request request) {
        Handler handler = handlers.get(key(request.group, request.subtype));
        if (handler == null) {
            System.err.println("stubserver: no handler for " + request);
            return null;
        }
        Reply reply = new Reply(request.group, request.subtype, request.rid, request.packetId);
        try {
            handler.handle(session, request, reply);
        } catch (IOException | RuntimeException e) {
            System.err.println("stubserver: " + request + ": " + e);
            return null;
        }
        return reply.silent ? null : reply;
    }

    /** 0/0 and 12/0: the pushes queued for this session, as a bundle. */
    private void poll(Session session, Request request, Reply reply) throws IOException {
        reply.writeInt(session.pushes.size());
        for (Reply push : session.pushes) {
            push.writeTo(reply, session.id);
        }
        session.pushes.clear();
    }

    private static int key(int group, int subtype) {
        return (group << 8) | (subtype & 0xff);
    }
}
