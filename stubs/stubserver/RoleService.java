package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Roles and account forms of the stand-in server: 2/1 role list, 2/2 and 2/35 create, 2/3
 * delete, 2/4 enter the game, 2/101 phone-user confirmation, 12/1 tips, 1/22 register a free
 * account, 2/36 rename, 5/5 convert 飞趣宝 to 金条. An account's roles are kept per zone in its
 * data ("roles"); the role that entered the game is the session's ("role", see current).
 */
public final class RoleService implements Service {
    /** Free accounts (quick play) have names with this prefix until they are registered (1/22). */
    static final String FREE_PREFIX = "[免]";
    /** Account data: 飞趣宝 and 金条 balances (Integer), the phone question of 2/1 (Boolean). */
    static final String FEIQUBAO = "feiqubao", GOLD_BARS = "goldBars", ASK_PHONE = "askPhone";
    /** Tips of 12/1: {lowest level, text}. */
    private static final String[][] TIPS = {
        {"1", "按5键或左软键与身边的人物对话。"},
        {"1", "按0键打开菜单，可以查看人物、物品和任务。"},
        {"10", "10级以后可以加入帮派。"},
    };

    /** The body and part variants the create screen draws for each style ([gender][style] for the parts). */
    private static final int[] BODY = {0, 1, 2, 2, 1};
    private static final int[][] PARTS = {{2, 2, 1, 0, 2}, {0, 0, 2, 2, 1}};
    private static final AtomicInteger NEXT_ROLE_ID = new AtomicInteger(20001);

    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on(2, 1, this::list);
        server.on(2, 2, this::create);
        server.on(2, 35, this::quickCreate);
        server.on(2, 3, this::delete);
        server.on(2, 4, this::enter);
        server.on(2, 101, this::confirmPhone);
        server.on(12, 1, this::tips);
        server.on(1, 22, this::registerAccount);
        server.on(2, 36, this::rename);
        server.on(5, 5, this::convertGold);
    }

    /** The role that entered the game on this session, or null. */
    public static Role current(Session session) {
        return (Role) session.data.get("role");
    }

    /** The account's roles on a zone, in the order they were made (a live list). */
    @SuppressWarnings("unchecked")
    public static List<Role> roles(StubServer.Account account) {
        return (List<Role>) account.data.computeIfAbsent("roles", k -> new ArrayList<Role>());
    }

    /**
     * Makes a level-1 role for the account on the zone with the looks of the style, as 2/2 does (no
     * name check); like every new role it gets its start from PlayerService.outfit.
     */
    public static Role addRole(StubServer.Account account, int zone, String name, int faction, int gender, int job,
            int style) {
        Role role = new Role(NEXT_ROLE_ID.getAndIncrement(), account.uid, zone, name, faction, gender, job, style,
                BODY[style], PARTS[gender][style]);
        roles(account).add(role);
        PlayerService.outfit(role);
        return role;
    }

    /**
     * Queues a notice dialog for the session (1/-10, shown on the map) whose left key opens one of
     * the account forms: "stRstU" register, "stRstP" rename, "sChange" convert gold, "cGm" ask the GM.
     */
    public static void offerForm(Session session, String form, String title, String text) throws IOException {
        Records.notice(session.push(1, -10), title, text, "1", "addForm(" + form + "," + title + ")", "24", "!back");
    }

    /** utf userTag, channel, version, clientIp, payNumber → i64 server time, i32 n, n× (section 0, i32 level). */
    private void list(Session session, Request request, Reply reply) throws IOException {
        if (refuseGuest(session, reply)) {
            return;
        }
        if (Boolean.TRUE.equals(session.account.data.get(ASK_PHONE))) {
            reply.cmd = 2;
            return;
        }
        session.data.remove("role");
        reply.writeLong(System.currentTimeMillis());
        List<Role> roles = zoneRoles(session);
        reply.writeInt(roles.size());
        for (Role role : roles) {
            Records.section0(reply, role);
            reply.writeInt(role.stats[Role.LEVEL]);
        }
    }

    /**
     * i32 faction, i32 gender, utf name, i32 job, i32 style, i32 body, i32 parts, then the client
     * details → the new role's player record, as 2/4. A refused name: cmd 1, utf reason.
     */
    private void create(Session session, Request request, Reply reply) throws IOException {
        if (refuseGuest(session, reply)) {
            return;
        }
        int faction = request.readInt();
        int gender = request.readInt();
        String name = request.readUTF().trim();
        int[] looks = readLooks(request, faction, gender, reply);
        if (looks == null || refuseName(session.zone, name, reply)) {
            return;
        }
        Role role = newRole(session, name, faction, gender, looks);
        session.data.put("role", role);
        Records.player(reply, role);
    }

    /**
     * The keypad layout: i32 faction, i32 gender, i32 job, i32 style, i32 body, i32 parts, then the
     * client details; no name is typed, so the role gets 天域豪杰 (天域侠女) and a number if that is
     * taken. Empty answer: the client asks for the list again and enters with the new role.
     */
    private void quickCreate(Session session, Request request, Reply reply) throws IOException {
        if (refuseGuest(session, reply)) {
            return;
        }
        int faction = request.readInt();
        int gender = request.readInt();
        int[] looks = readLooks(request, faction, gender, reply);
        if (looks == null) {
            return;
        }
        String base = gender == 0 ? "天域豪杰" : "天域侠女";
        String name = base;
        for (int n = 2; findRole(session.zone, name) != null; n++) {
            name = base + n;
        }
        newRole(session, name, faction, gender, looks);
    }

    /** i32 role id → empty; not one of the account's roles: cmd 1, utf reason. */
    private void delete(Session session, Request request, Reply reply) throws IOException {
        Role role = ownRole(session, request.readInt(), reply);
        if (role != null) {
            roles(session.account).remove(role);
        }
    }

    /**
     * i32 role id, utf account, i32 sid, client details → the player record: sections 0, 1, 2, 3,
     * 8, 4, 5, 6, the place, the settings and the depot (Records.player). The role is then the
     * session's. Not one of the account's roles: cmd 1, utf reason.
     */
    private void enter(Session session, Request request, Reply reply) throws IOException {
        Role role = ownRole(session, request.readInt(), reply);
        if (role != null) {
            session.data.put("role", role);
            Records.player(reply, role);
        }
    }

    /** The answer to 2/1's "phone user?" question (the client details) → empty; 2/1 stops asking. */
    private void confirmPhone(Session session, Request request, Reply reply) throws IOException {
        if (!refuseGuest(session, reply)) {
            session.account.data.remove(ASK_PHONE);
        }
    }

    /** i32 level → i32 n, n× utf tip: the tips for that level. */
    private void tips(Session session, Request request, Reply reply) throws IOException {
        int level = request.readInt();
        List<String> tips = new ArrayList<>();
        for (String[] tip : TIPS) {
            if (Integer.parseInt(tip[0]) <= level) {
                tips.add(tip[1]);
            }
        }
        reply.writeInt(tips.size());
        for (String tip : tips) {
            reply.writeUTF(tip);
        }
    }

    /**
     * utf account, utf password (the free account's, as logged in), utf new account, utf new
     * password, utf second password, utf phone, client details → empty: the free account now has
     * that name and password, with its roles. Refused: cmd 1, utf reason.
     */
    private void registerAccount(Session session, Request request, Reply reply) throws IOException {
        String oldName = request.readUTF();
        String oldPassword = request.readUTF();
        String name = request.readUTF();
        String password = request.readUTF();
        String secondPassword = request.readUTF();
        String phone = request.readUTF();
        StubServer.Account account = session.account;
        String refusal = account == null || !account.name.equals(oldName) || !account.password.equals(oldPassword)
                ? "原帐号或密码错误"
                : !account.name.startsWith(FREE_PREFIX) ? "该帐号已经注册过了"
                : !name.matches("[0-9A-Za-z]{1,20}") ? "帐号只能为1～20位的字母或数字"
                : server.accounts.containsKey(name) ? "该帐号已被注册"
                : password.length() < 6 || password.length() > 12 ? "密码应为6～12位"
                : null;
        if (refusal != null) {
            reply.cmd = 1;
            reply.writeUTF(refusal);
            return;
        }
        synchronized (server) {
            server.accounts.remove(account.name);
            account.name = name;
            account.password = password;
            account.data.put("secondPassword", secondPassword);
            account.data.put("phone", phone);
            server.accounts.put(name, account);
        }
    }

    /** utf new name, utf account, i32 rid → empty: the session's role has the name. Refused: cmd 1, utf reason. */
    private void rename(Session session, Request request, Reply reply) throws IOException {
        String name = request.readUTF().trim();
        String account = request.readUTF();
        Role role = current(session);
        if (role == null || !session.account.name.equals(account)) {
            reply.cmd = 1;
            reply.writeUTF("请先进入游戏");
            return;
        }
        if (!refuseName(role.zone, name, reply)) {
            role.name = name;
        }
    }

    /** i32 count → empty: count 飞趣宝 of the account became count 金条. Refused: cmd 1, utf reason. */
    private void convertGold(Session session, Request request, Reply reply) throws IOException {
        int count = request.readInt();
        if (current(session) == null) {
            reply.cmd = 1;
            reply.writeUTF("请先进入游戏");
            return;
        }
        StubServer.Account account = session.account;
        int balance = (Integer) account.data.getOrDefault(FEIQUBAO, 0);
        if (count <= 0 || count > balance) {
            reply.cmd = 1;
            reply.writeUTF(count <= 0 ? "请输入正确的数目" : "飞趣宝不足，当前余额" + balance);
            return;
        }
        account.data.put(FEIQUBAO, balance - count);
        account.data.put(GOLD_BARS, (Integer) account.data.getOrDefault(GOLD_BARS, 0) + count);
    }

    private boolean refuseGuest(Session session, Reply reply) throws IOException {
        if (session.account == null) {
            reply.cmd = 35;
            reply.writeUTF("请先登录");
            return true;
        }
        return false;
    }

    /** i32 job, i32 style, i32 body, i32 parts, each within the choices of the create screen. */
    private static int[] readLooks(Request request, int faction, int gender, Reply reply) throws IOException {
        int[] looks = {request.readInt(), request.readInt(), request.readInt(), request.readInt()};
        if (faction < 0 || faction > 2 || gender < 0 || gender > 1 || looks[0] < 0 || looks[0] > 3
                || looks[1] < 0 || looks[1] > 4 || looks[2] < 0 || looks[2] > 2 || looks[3] < 0 || looks[3] > 2) {
            reply.cmd = 1;
            reply.writeUTF("角色外形不正确");
            return null;
        }
        return looks;
    }

    /**
     * The name rule of the create and rename forms: 1-6 characters, Chinese, English letters or
     * digits only, not used by another role of the zone. Refused: cmd 1, utf reason.
     */
    private boolean refuseName(int zone, String name, Reply reply) throws IOException {
        String refusal = name.isEmpty() ? "角色名不能为空"
                : !name.matches("[0-9A-Za-z\u4e00-\u9fa5]{1,6}") ? "角色名不超过6字且只能为中英文或数字"
                : findRole(zone, name) != null ? "角色名已存在"
                : null;
        if (refusal != null) {
            reply.cmd = 1;
            reply.writeUTF(refusal);
            return true;
        }
        return false;
    }

    private Role newRole(Session session, String name, int faction, int gender, int[] looks) {
        Role role = new Role(NEXT_ROLE_ID.getAndIncrement(), session.account.uid, session.zone, name, faction, gender, looks[0],
                looks[1], looks[2], looks[3]);
        roles(session.account).add(role);
        PlayerService.outfit(role);
        return role;
    }

    private List<Role> zoneRoles(Session session) {
        List<Role> roles = new ArrayList<>();
        for (Role role : roles(session.account)) {
            if (role.zone == session.zone) {
                roles.add(role);
            }
        }
        return roles;
    }

    private Role ownRole(Session session, int id, Reply reply) throws IOException {
        if (session.account != null) {
            for (Role role : zoneRoles(session)) {
                if (role.id == id) {
                    return role;
                }
            }
        }
        reply.cmd = 1;
        reply.writeUTF("角色不存在");
        return null;
    }

    private Role findRole(int zone, String name) {
        for (StubServer.Account account : server.accounts.values()) {
            for (Role role : roles(account)) {
                if (role.zone == zone && role.name.equals(name)) {
                    return role;
                }
            }
        }
        return null;
    }
}
