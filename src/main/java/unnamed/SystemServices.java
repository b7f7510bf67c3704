/*
 * Contract for the host Android component. It hands out its Activity, view, handler and system
 * managers, and it takes the content view, key mode and text input to bind.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

public interface SystemServices {
    Activity getActivity();

    void setKeyMode(int mode);

    void setContentView(View view);

    void bindInput(EditText input);

    void finish2();

    View getView();

    Handler getHandler();

    AudioManager getAudioManager();

    TelephonyManager getTelephonyManager();

    NotificationManager getNotificationManager();

    ConnectivityManager getConnectivityManager();
}
