package harness;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock, except that SystemClock.sleep on a thread other than the main (test) thread
 * waits in real time, as on a device, instead of moving the clock. Robolectric's own sleep moves
 * the clock and returns at once, so a thread that polls with it (the host's KeyReleaseThread) spins
 * and runs the clock days ahead, and every delayed main-thread task fires at the next idle. Only
 * the test moves the clock, by idling the main looper. Set for all tests in robolectric.properties.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ThreadSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        // On the main thread, Robolectric's own sleep still runs and moves the clock; idling the
        // main looper remains the only way the test advances time.
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag, so it is set again for the
            // sleeping thread's caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
