package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One client's session. The client sends the session id back in every packet (sid), so the
 * session outlives the TCP link: the login link and the later game links share it.
 */
public final class Session {
    public final int id;
    /** The logged-in account, or null. */
    public StubServer.Account account;
    public String token;
    /** Zone and line from the link's header bytes (zone 0 on the login link). */
    public int zone;
    public int line;
    /** Packets waiting for the client's next 0/0 or 12/0 poll. */
    public final List<Reply> pushes = new ArrayList<>();
    /** State that services keep per session. */
    public final Map<String, Object> data = new HashMap<>();

    Session(int id) {
        this.id = id;
    }

    /** Queues a push (packetId -1); write its payload into the returned reply. */
    public Reply push(int group, int subtype) {
        Reply reply = new Reply(group, subtype, account == null ? -1 : account.uid, -1);
        pushes.add(reply);
        return reply;
    }
}
