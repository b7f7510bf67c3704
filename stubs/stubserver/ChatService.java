package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat of the stand-in server: it relays what a player says to the players the message is for and
 * keeps the texts sent to the game master: 12/12 world (the chat form, the script's broadcast
 * form and its submit form), 12/8 faction, 12/9 private, 14/1 a message to the game master, 14/5 a
 * notice. Relayed lines reach each player as pushes in the next 0/0 or 12/0 poll: 12/-7 world and
 * 12/-8 faction (utf sender, utf text), 12/-9 private (utf sender, utf text).
 */
public final class ChatService implements Service {
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on(12, 12, this::say);
        server.on(12, 8, this::say);
        server.on(12, 9, this::whisper);
        server.on(14, 1, this::toGameMaster);
        server.on(14, 5, this::toGameMaster);
    }

    /** The account's texts to the game master (14/1) and notices (14/5), as "14/1 role: text". */
    @SuppressWarnings("unchecked")
    public static List<String> gmMessages(StubServer.Account account) {
        return (List<String>) account.data.computeIfAbsent("gmMessages", k -> new ArrayList<String>());
    }

    /**
     * 12/12: utf text, or (a script's submit form) utf param, utf text; 12/8: utf text → empty.
     * Every player on the sender's line (the sender too) gets 12/-7 (world) or, for 12/8, those of
     * the sender's faction get 12/-8: utf sender's name, utf text.
     */
    private void say(Session session, Request request, Reply reply) throws IOException {
        Role sender = speaker(session, reply);
        if (sender == null) {
            return;
        }
        String text = request.readUTF();
        if (request.available() > 0) {
            text = request.readUTF();
        }
        for (Session other : server.sessions()) {
            Role listener = RoleService.current(other);
            if (listener != null && other.zone == session.zone && other.line == session.line
                    && (request.subtype == 12 || listener.faction == sender.faction)) {
                Reply push = other.push(12, request.subtype == 12 ? -7 : -8);
                push.writeUTF(sender.name);
                push.writeUTF(text);
            }
        }
    }

    /**
     * utf target's name, utf text → empty, and the target gets 12/-9 (utf sender, utf text) if its
     * role is in the game on the zone; 路人甲, on the map on every zone, answers with where he stands
     * and what he was told; else cmd 1, utf reason.
     */
    private void whisper(Session session, Request request, Reply reply) throws IOException {
        Role sender = speaker(session, reply);
        if (sender == null) {
            return;
        }
        String target = request.readUTF();
        String text = request.readUTF();
        for (Session other : server.sessions()) {
            Role listener = RoleService.current(other);
            if (listener != null && other.zone == session.zone && listener.name.equals(target)) {
                Reply push = other.push(12, -9);
                push.writeUTF(sender.name);
                push.writeUTF(text);
                return;
            }
        }
        Role bot = MapService.player(server, MapService.BOT_ID);
        if (bot.name.equals(target)) {
            Reply push = session.push(12, -9);
            push.writeUTF(bot.name);
            push.writeUTF("我在" + MapService.MAPS.get(bot.map).name + bot.x + "," + bot.y + "，听到你说：" + text);
            return;
        }
        reply.cmd = 1;
        reply.writeUTF(target + "不在线");
    }

    /** utf text → empty (the client shows 添加成功); the text is kept. */
    private void toGameMaster(Session session, Request request, Reply reply) throws IOException {
        Role sender = speaker(session, reply);
        if (sender != null) {
            gmMessages(session.account).add("14/" + request.subtype + " " + sender.name + ": " + request.readUTF());
        }
    }

    /** The session's role in the game, or null after a refusal (cmd 1, utf reason). */
    private static Role speaker(Session session, Reply reply) throws IOException {
        Role role = RoleService.current(session);
        if (role == null) {
            reply.cmd = 1;
            reply.writeUTF("请先进入游戏");
        }
        return role;
    }
}
