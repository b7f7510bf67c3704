package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment of the stand-in server. Billing is not rebuilt: nothing is ever paid here. It offers
 * pay-by-SMS (a notice whose left key runs the script message sSMSsend(number,text,price)) and
 * keeps the client's reports of SMS it sent (100/18) without crediting anything; it pushes the
 * renewal prompt (2/-53) and answers its reply (2/53) as unpaid.
 */
public final class PayService implements Service {
    /** What 2/53 answers when the player agreed to pay: the stand-in never sees a payment. */
    public static final String UNPAID = "续费未成功：没有收到付费";

    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.on(100, 18, this::smsReport);
        server.on(2, 53, this::renewal);
    }

    /** The 100/18 reports naming the account, as "player address body price". */
    @SuppressWarnings("unchecked")
    public static List<String> smsReports(StubServer.Account account) {
        return (List<String>) account.data.computeIfAbsent("smsReports", k -> new ArrayList<String>());
    }

    /** The account's answers to the renewal prompt (2/53), as "a b d c choice". */
    @SuppressWarnings("unchecked")
    public static List<String> renewals(StubServer.Account account) {
        return (List<String>) account.data.computeIfAbsent("renewals", k -> new ArrayList<String>());
    }

    /**
     * Queues a notice (1/-10) whose left key pays by SMS: the client sends text to number and, once
     * sent, reports price (100/18). The script message's arguments are split at commas.
     */
    public static void offerSms(Session session, String number, String text, String price) throws IOException {
        Records.notice(session.push(1, -10), "充值", "发送短信" + text + "到" + number + "，资费" + price + "元。",
                "1", "sSMSsend(" + number + "," + text + "," + price + ")", "24", "!back");
    }

    /** Queues the renewal prompt (2/-53): i32 a, b, c, d, utf notice; the client answers 2/53. */
    public static void promptRenewal(Session session, int a, int b, int c, int d, String notice) throws IOException {
        Reply push = session.push(2, -53);
        push.writeInt(a);
        push.writeInt(b);
        push.writeInt(c);
        push.writeInt(d);
        push.writeUTF(notice);
    }

    /** utf username, i32 player id, utf address, utf body, utf price → kept for that account; no answer. */
    private void smsReport(Session session, Request request, Reply reply) throws IOException {
        String user = request.readUTF();
        String line = request.readInt() + " " + request.readUTF() + " " + request.readUTF() + " " + request.readUTF();
        StubServer.Account account = server.accounts.get(user);
        if (account != null) {
            smsReports(account).add(line);
        }
        reply.silent = true;
    }

    /**
     * i32 a, i32 b, i32 d, i32 c, i32 choice (0 pay, 1 decline) → utf text shown unless "": unpaid
     * for 0, "" for 1.
     */
    private void renewal(Session session, Request request, Reply reply) throws IOException {
        StringBuilder answer = new StringBuilder();
        int choice = 0;
        for (int i = 0; i < 5; i++) {
            choice = request.readInt();
            answer.append(i == 0 ? "" : " ").append(choice);
        }
        if (session.account != null) {
            renewals(session.account).add(answer.toString());
        }
        reply.writeUTF(choice == 0 ? UNPAID : "");
    }
}
