package stubserver;

import java.io.IOException;

/**
 * Login flow of the stand-in server: 1/2 login, 1/31 and 1/32 quick login, 1/51 zone list,
 * 1/52 line list of a zone, 1/100 client error reports.
 */
final class LoginService implements Service {
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on(1, 2, this::login);
        server.on(1, 31, this::quickLogin);
        server.on(1, 32, this::quickLogin);
        server.on(1, 51, this::zones);
        server.on(1, 52, this::lines);
        server.on(1, 100, this::errorReport);
    }

    /**
     * utf userTag, channel, clientVersion, clientIp, payNumber, username, password →
     * rid = uid; utf token, notice (utf title; RichText: i32 0 embeds, utf text; 3× (utf level,
     * utf command)), utf zone-list version. A bad account or password: cmd 1, utf message.
     */
    private void login(Session session, Request request, Reply reply) throws IOException {
        skipClientInfo(request);
        StubServer.Account account = logIn(session, request.readUTF(), request.readUTF(), reply, 1);
        if (account == null) {
            return;
        }
        reply.writeUTF(session.token);
        reply.writeUTF("公告");
        reply.writeInt(0);
        int online = 0;
        for (StubServer.Zone zone : server.zones) {
            for (StubServer.Line line : zone.lines) {
                online += server.online(zone.id, line.id);
            }
        }
        reply.writeUTF(account.name + "，欢迎进入游戏！当前在线" + online + "人。");
        for (int i = 0; i < 3; i++) {
            reply.writeUTF("0");
            reply.writeUTF("");
        }
        reply.writeUTF(zoneListVersion());
    }

    /**
     * As 1/2, then i32 lastZoneId, i32 lastLineId →
     * rid = uid; i32 zoneId, i32 lineId, zone list, utf token: the last zone and line, or the
     * zone's first line. An unknown zone: cmd 1 and the zone list, to pick one. A bad account or
     * password: cmd 2, utf message.
     */
    private void quickLogin(Session session, Request request, Reply reply) throws IOException {
        skipClientInfo(request);
        StubServer.Account account = logIn(session, request.readUTF(), request.readUTF(), reply, 2);
        if (account == null) {
            return;
        }
        StubServer.Zone zone = server.zone(request.readInt());
        int lastLine = request.readInt();
        if (zone == null) {
            reply.cmd = 1;
            writeZones(reply);
            return;
        }
        StubServer.Line line = zone.line(lastLine) != null ? zone.line(lastLine) : zone.lines.get(0);
        reply.writeInt(zone.id);
        reply.writeInt(line.id);
        writeZones(reply);
        reply.writeUTF(session.token);
    }

    /** utf channel → i32 n, n× (i32 zoneId, utf name). */
    private void zones(Session session, Request request, Reply reply) throws IOException {
        request.readUTF();
        writeZones(reply);
    }

    /**
     * i32 zoneId, utf clientVersion, i32, utf channel → i32 n, n× (i32 lineId, utf name,
     * utf load, i32 status (2 = open), i32 hostIndex). An unknown zone: cmd 1, utf message.
     */
    private void lines(Session session, Request request, Reply reply) throws IOException {
        StubServer.Zone zone = server.zone(request.readInt());
        if (zone == null) {
            reply.cmd = 1;
            reply.writeUTF("该区不存在");
            return;
        }
        reply.writeInt(zone.lines.size());
        for (StubServer.Line line : zone.lines) {
            int online = server.online(zone.id, line.id);
            reply.writeInt(line.id);
            reply.writeUTF(line.name);
            reply.writeUTF(online * 2 < line.capacity ? "通畅" : online < line.capacity ? "火爆" : "爆满");
            reply.writeInt(2);
            reply.writeInt(line.hostIndex);
        }
    }

    /**
     * utf userAgent, channel, clientVersion, i32 uid, i32 playerId, i32 errorCode, utf error,
     * utf where: recorded; no answer.
     */
    private void errorReport(Session session, Request request, Reply reply) throws IOException {
        String agent = request.readUTF();
        String channel = request.readUTF();
        String version = request.readUTF();
        int uid = request.readInt();
        int playerId = request.readInt();
        int code = request.readInt();
        String error = request.readUTF();
        String where = request.readUTF();
        server.errorReports.add("uid=" + uid + " player=" + playerId + " code=" + code + " " + error
                + " [" + agent + " " + channel + " " + version + " " + where + "]");
        reply.silent = true;
    }

    /** userTag, channel, clientVersion, clientIp, payNumber: nothing here depends on them. */
    private static void skipClientInfo(Request request) throws IOException {
        for (int i = 0; i < 5; i++) {
            request.readUTF();
        }
    }

    /** The account, now the session's; or null after writing the failure with this cmd. */
    private StubServer.Account logIn(Session session, String name, String password, Reply reply, int failCmd)
            throws IOException {
        StubServer.Account account = server.accounts.get(name);
        if (account == null || !account.password.equals(password)) {
            reply.cmd = failCmd;
            reply.writeUTF(account == null ? "帐号不存在" : "密码错误");
            return null;
        }
        session.account = account;
        // A new login ends the account's earlier session: its role leaves the map.
        server.sessions().removeIf(other -> other != session && other.account == account);
        session.token = "T" + session.id + "U" + account.uid;
        reply.rid = account.uid;
        return account;
    }

    private void writeZones(Reply reply) throws IOException {
        reply.writeInt(server.zones.size());
        for (StubServer.Zone zone : server.zones) {
            reply.writeInt(zone.id);
            reply.writeUTF(zone.name);
        }
    }

    /** Changes whenever the zone list does, so the client knows when its cached list is stale. */
    private String zoneListVersion() {
        StringBuilder list = new StringBuilder();
        for (StubServer.Zone zone : server.zones) {
            list.append(zone.id).append(',').append(zone.name).append('|');
        }
        return Integer.toHexString(list.toString().hashCode());
    }
}
