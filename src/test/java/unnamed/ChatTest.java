package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import carrier.SmsCarrier;

import com.ea.android.eadroid.plugin.gcf.util.SmsReceiverService;

import game.MainMIDlet;

import harness.GameHarness;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ChatService;
import stubserver.PayService;
import stubserver.Role;
import stubserver.RoleService;
import stubserver.StubServer;

/**
 * Chat and notices, pay by SMS, error reports and links, against the stand-in server
 * (ChatService, PayService) and the carrier stand-in (carrier.SmsCarrier). The update check:
 * com.ea.android.eadroid.core.UpdateCheckTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SmsCarrier.class)
public class ChatTest {
    @Rule
    public GameHarness app = new GameHarness();

    /** A field of owner, declared by its class or a superclass. */
    private static Object field(Object owner, String name) {
        // getDeclaredField sees only one class's own fields, hence the walk upward; a subclass
        // field hides a same-named one above it.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    /** The chat log's lines, oldest first. */
    private String log() {
        return Arrays.toString(((BoundedHistory) field(app.game(), "chatLog")).toArray());
    }

    private StubServer.Account account() {
        return app.server.accounts.get("test");
    }

    /** Whether the Android view shown is that form's. */
    private boolean shown(AccountForm form) {
        return form != null && app.activity.getView() == form.createView();
    }

    /** The text fields of the form shown, in order. */
    private List<EditText> fields() {
        List<EditText> found = new ArrayList<>();
        collect(app.activity.getView(), found);
        return found;
    }

    /**
     * Depth first, so fields come in the order the layout holds them.
     */
    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Types s into the shown form's field at index as the player does (focus, then the text). */
    private void typeInto(int index, String s) {
        // app.text types into whatever has focus, so focus comes first.
        fields().get(index).requestFocus();
        app.text(s);
    }

    /** Picks an entry of a form's picker as the player does. */
    private void pick(SpinnerChoice choice, int index) {
        choice.setSelection(index);
        // Lets the form act on the new selection before the next step reads its fields.
        app.waitFor(200);
    }

    /** Taps the form's 确定. */
    private void confirm() {
        // The touch is in the 240x320 screen's coordinates.
        app.tap(60, 305);
    }

    /** A notice dialog (1/-10) from the server whose left key runs command. */
    private void notice(String command) throws IOException {
        stubserver.Records.notice(app.session().push(1, -10), "通知", "按左键", "1", command, "24", "!back");
        waitForNotice(command);
    }

    /** Waits until the dialog on top is the one whose left key runs command. */
    private void waitForNotice(String command) {
        // menuCmd is compared too, so an older dialog still on top does not count.
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget && command.equals(Screen.peek().menuCmd), 10000);
    }

    /**
     * Enters the game on the grassland (no NPC script runs there, so the server's notices show at
     * once) and waits until the map's walking view takes the keys.
     */
    private Role enterMap() {
        RoleService.addRole(account(), 1, "侠" + account().uid, 0, 0, 0, 0).map = "1_101";
        Role role = app.enterGame("test", "123456");
        app.waitUntil(() -> {
            RoomScene page = app.game().pages == null ? null : (RoomScene) app.game().pages[0];
            // Screen.isEmpty: no dialog is left to take the keys.
            return page != null && page.childIndex == 4 && RoomScene.isDataLoaded(page) && Screen.isEmpty();
        }, 15000);
        return role;
    }

    @Test
    public void theChatFormSendsWorldAndPrivateMessagesWhosePushesShowAndKeepsRecentNames() {
        Role role = enterMap();
        app.key("POUND");
        AccountForm form = MainCanvas.getChatForm(app.game());
        app.waitUntil(() -> shown(form), 5000);
        typeInto(0, "大家好");
        confirm();
        app.waitUntil(() -> log().contains("[世界]" + role.name + ":大家好"), 10000);

        // 私聊 adds the recent names and the name field; an unknown name is refused.
        app.key("POUND");
        app.waitUntil(() -> shown(form), 5000);
        pick(MainCanvas.getChatTypeList(app.game()), 2);
        assertEquals(2, fields().size());
        typeInto(0, "在吗");
        typeInto(1, "无名氏");
        confirm();
        app.waitUntil(() -> "无名氏不在线".equals(app.alertText()), 10000);
        // A refused name is not added to the recent names.
        assertTrue(MainCanvas.playerNames.isEmpty());

        // To a player in the game: the echo and the player's push show, the sender is kept.
        app.key("POUND");
        app.waitUntil(() -> shown(form), 5000);
        // The form keeps the name typed last time, so it is cleared first.
        fields().get(1).setText("");
        typeInto(1, role.name);
        typeInto(0, "你好");
        confirm();
        app.waitUntil(() -> log().contains("[私聊]" + role.name + "对您:你好"), 10000);
        assertTrue(log().contains("[私聊]您对" + role.name + ":你好"));
        assertEquals(role.name, MainCanvas.getLastSender(app.game()));
        assertEquals(List.of(role.name), MainCanvas.playerNames);

        // The recent names fill the picker when 私聊 is chosen again; picking one fills the name.
        app.key("POUND");
        app.waitUntil(() -> shown(form), 5000);
        pick(MainCanvas.getChatTypeList(app.game()), 0);
        assertEquals(1, fields().size());
        pick(MainCanvas.getChatTypeList(app.game()), 2);
        fields().get(1).setText("");
        // The names picker is only reachable through the form's listener.
        SpinnerChoice names = (SpinnerChoice) field(field(form, "itemStateListener"), "choice");
        assertEquals(role.name, names.getItem(0));
        pick(names, 0);
        assertEquals(role.name, fields().get(1).getText().toString());
    }

    @Test
    public void theBroadcastFormAndTheGameMasterFormSendWhatThePlayerTyped() throws Exception {
        Role role = enterMap();
        // A script's chatWorld opens the broadcast form; a quick phrase is added only while the
        // text stays within 40 characters.
        notice("crtrunSpt(func bc()\nchatWorld()\nendfunc,bc,0)");
        app.key("SOFT1");
        app.waitUntil(() -> SceneManager.getCurrent() instanceof AccountForm && fields().size() == 1, 10000);
        // 8 * 4 + 6 = 38 characters: one phrase brings it to 40, so the second click adds nothing.
        String text = "这是一条世界广播".repeat(4) + "招募队友快来";
        typeInto(0, text);
        AccountForm form = (AccountForm) SceneManager.getCurrent();
        View phrase = ((ViewGroup) form.options[0].getView()).getChildAt(0);
        phrase.performClick();
        phrase.performClick();
        // Runs the clicks' queued work before the field is read.
        app.idle();
        assertEquals(text + "/1", fields().get(0).getText().toString());
        confirm();
        app.waitUntil(() -> log().contains("[世界]" + role.name + ":" + text + "/1"), 10000);

        // The game master's form (a notice's addForm(cGm,...)): empty text is refused, else 14/1.
        RoleService.offerForm(app.session(), "cGm", "客服", "请留言");
        waitForNotice("addForm(cGm,客服)");
        app.key("SOFT1");
        app.waitUntil(() -> SceneManager.getCurrent() instanceof AccountForm
                && "cGm".equals(((AccountForm) SceneManager.getCurrent()).mode) && fields().size() == 1, 10000);
        AccountForm gm = (AccountForm) SceneManager.getCurrent();
        confirm();
        // After the refusal the same form stays shown.
        app.waitUntil(() -> "请输入内容!".equals(app.alertText()) && shown(gm), 10000);
        typeInto(0, "背包打不开");
        confirm();
        app.waitUntil(() -> "添加成功".equals(app.alertText()), 10000);
        assertEquals(List.of("14/1 " + role.name + ": 背包打不开"), ChatService.gmMessages(account()));
    }

    @Test
    public void payBySmsReportsOnlyWhatTheCarrierSentAndTheRenewalIsAnsweredUnpaid() throws Exception {
        Role role = enterMap();
        // Clears messages from earlier tests so each pass sees only its own.
        SmsCarrier.messages.clear();
        // The carrier answers "failed" unless the test says otherwise: nothing is reported.
        for (int result : new int[] {0, Activity.RESULT_OK, SmsCarrier.SILENT}) {
            if (result != 0) {
                SmsCarrier.answerNext(result);
            }
            PayService.offerSms(app.session(), "10658008", "TY01", "2");
            waitForNotice("sSMSsend(10658008,TY01,2)");
            app.key("SOFT1");
            app.waitUntil(() -> SmsCarrier.messages.size() == 1, 10000);
            // With no result at all the sender gives up after 30 s.
            app.waitUntil(() -> !GameHarness.running(SmsSender.class), 40000);
            assertEquals(List.of("10658008: TY01"), SmsCarrier.messages);
            if (result == Activity.RESULT_OK) {
                app.waitUntil(() -> !PayService.smsReports(account()).isEmpty(), 10000);
            }
            // Only RESULT_OK leads to a report; the other answers leave the list empty.
            assertEquals(result == Activity.RESULT_OK ? List.of(role.id + " 10658008 TY01 2") : List.of(),
                    PayService.smsReports(account()));
            SmsCarrier.messages.clear();
            PayService.smsReports(account()).clear();
            // SOFT2 closes what is left on screen, so the next pass starts with an empty screen.
            app.key("SOFT2");
            app.waitUntil(Screen::isEmpty, 5000);
        }

        PayService.promptRenewal(app.session(), 7, 30, 500, 1, "是否续费月卡？");
        app.waitUntil(() -> Screen.peek() instanceof TaskWidget && Screen.peek().menuCmd.startsWith("sendPt"), 10000);
        app.key("SOFT1");
        app.waitUntil(() -> PayService.UNPAID.equals(app.alertText()), 10000);
        assertEquals(List.of("7 30 1 500 0"), PayService.renewals(account()));
    }

    @Test
    public void anSmsThatArrivesReachesTheOpenMessageConnection() throws Exception {
        // The connection is opened before the SMS arrives, so it is there to take it.
        PacketChannel channel = (PacketChannel) Connector.open("sms://10086");
        // SMS-DELIVER from 10086, GSM 7-bit "hi".
        String hex = "00" + "04" + "058101" + "80F6" + "0000" + "42102121430523" + "02E834";
        // Two hex digits per byte.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The "pdus" extra is an Object[] of byte arrays, one per PDU.
        app.activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu}));
        GameHarness.idle();
        Intent start;
        // Skips other started services. If none is the receiver service, start ends null and the
        // loop throws.
        do {
            start = shadowOf(app.activity.getApplication()).getNextStartedService();
        } while (!SmsReceiverService.class.getName().equals(start.getComponent().getClassName()));
        // Robolectric only records a started service, so the service is built and run here.
        Robolectric.buildService(SmsReceiverService.class, start).create().startCommand(0, 1);
        app.waitUntil(() -> field(channel, "message") != null, 5000);
        android.telephony.gsm.SmsMessage message = (android.telephony.gsm.SmsMessage) field(channel, "message");
        assertEquals("10086", message.getOriginatingAddress());
        assertEquals("hi", message.getMessageBody());
    }

    @Test
    public void errorReportsGoOutOncePerCodeOverTheOpenOrATemporaryLink() throws Exception {
        // While the game loads (the test holds the settings store) no link is open yet.
        app.stop();
        // Holding the store's lock keeps the game from loading, so no link is open when the report
        // goes out.
        synchronized (ResManager.store) {
            app.start();
            app.waitUntil(() -> app.game() != null, 10000);
            assertNull(app.game().connection);
            MainMIDlet.reportError("load:", new IOException("broken"), 9001);
            app.waitUntil(() -> app.server.errorReports.size() == 1, 10000);
            assertNull(app.game().connection);
        }
        assertTrue(app.server.errorReports.get(0), app.server.errorReports.get(0).startsWith(
                "uid=-1 player=-1 code=9001 load:java.io.IOException: brokenbroken [ 001 1.6.8 线下]"));

        Role role = app.enterGame("test", "123456");
        MainMIDlet.reportError("map:", new IllegalStateException("lost"), 9002);
        // 9001 was sent before and 9002 just now, so both repeats are dropped: three reports in
        // all.
        MainMIDlet.reportError("again:", new IllegalStateException("lost"), 9001);
        MainMIDlet.reportError("again:", new IllegalStateException("lost"), 9002);
        MainMIDlet.reportError("battle:", new IllegalStateException("lost"), 9003);
        app.waitUntil(() -> app.server.errorReports.size() == 3, 10000);
        assertTrue(app.server.errorReports.get(1), app.server.errorReports.get(1).startsWith(
                "uid=" + account().uid + " player=" + role.id + " code=9002 map:"));
        assertTrue(app.server.errorReports.get(2).contains("code=9003 battle:"));
        // These reports went over the game's open link.
        assertTrue(app.game().connection != null);
    }

    @Test
    public void theDownloadLinkOpensTheBrowserAndEndsTheGameAPhoneLinkDialsOtherSchemesThrow() throws Exception {
        enterMap();
        // The notice's left key opens the download page, which ends the game with status 0.
        notice("()");
        app.key("SOFT1");
        app.waitUntil(() -> app.exitStatus != null, 10000);
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://games.vendor.example/wap/online/download.jsp?cnl=001", view.getDataString());
        assertEquals(0, (int) app.exitStatus);

        assertTrue(Application2.validate("tel:10086"));
        Intent dial = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Any other scheme throws ScriptException and starts nothing.
        try {
            Application2.validate("mailto:gm@example.com");
            fail();
        } catch (ScriptException expected) {
            assertNull(shadowOf(app.activity).getNextStartedActivity());
        }
    }
}
