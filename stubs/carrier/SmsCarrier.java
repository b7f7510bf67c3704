package carrier;

import android.app.PendingIntent;
import android.telephony.gsm.SmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the carrier that carries the game's text messages (pay by SMS), which is not
 * rebuilt. Under Robolectric it takes the place of the SmsManager the game sends with
 * (android.telephony.gsm.SmsManager; register it with {@code @Config(shadows = SmsCarrier.class)}):
 * each message is kept, and its sent result is answered at once through the message's sent
 * intent, as the phone's SMS service answers. The answer is "failed"
 * (SmsManager.RESULT_ERROR_GENERIC_FAILURE: nothing is sent, nothing is paid) unless a test's own
 * call, answerNext, sets the result of the next message: Activity.RESULT_OK (sent) or SILENT (no
 * result ever comes).
 */
@Implements(SmsManager.class)
public class SmsCarrier {
    /** No sent result at all. */
    public static final int SILENT = Integer.MIN_VALUE;
    /** Each message given to the carrier, as "number: text". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    private static volatile int next = SmsManager.RESULT_ERROR_GENERIC_FAILURE;

    /** The result of the next message only; later ones fail again. */
    public static void answerNext(int result) {
        next = result;
    }

    /** Parts of at most 160 characters, or 70 when the text needs UCS-2 (any non-ASCII character). */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        int size = text.chars().allMatch(c -> c < 128) ? 160 : 70;
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }

    @Implementation
    protected void sendTextMessage(String destination, String center, String text, PendingIntent sent,
            PendingIntent delivered) {
        // Unlike SmsManager, which throws IllegalArgumentException on an empty destination or
        // text, this stub keeps any message and never sends the delivered intent.
        messages.add(destination + ": " + text);
        int result = next;
        next = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        if (sent != null && result != SILENT) {
            try {
                sent.send(RuntimeEnvironment.getApplication(), result, null);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
