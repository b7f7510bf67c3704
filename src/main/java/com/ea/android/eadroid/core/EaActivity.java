/*
 * Hosts the game as a single Android activity that also serves the runtime as its system-services
 * provider and URI launcher. onCreate wires the activity into the AppManager singleton and sets up
 * the record store, a full-screen window, the graphics engine and the virtual device. It then
 * reads the manifest when no MIDlet is loaded and starts the update check on a background thread.
 * Activity pause and resume are forwarded to AppManager. View swaps are posted through the shared
 * handler, and finish2 tears down the runtime before ending the process.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ea.product.tyol240.R;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.List;

import unnamed.ScriptException;
import unnamed.SystemServices;
import unnamed.UriListener;

/**
 * Main app Activity
 *
 */
public class EaActivity extends Activity implements SystemServices, Handler.Callback, UriListener {

    private static final String TAG = "GameHost";

    private static EaActivity instance = null;

    /**
     * Records the newest activity in the static instance, so getInstance returns whichever
     * activity was built last, or null before any.
     */
    public EaActivity() {
        instance = this;
    }

    public static EaActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "OnCreate.");

        // Runs before any other setup and kills other processes ranked less important than a
        // service.
        killBackgroundProcesses();
        // setHost must come before parseManifest below, which reaches the activity through the
        // host for its assets, toasts and dialogs.
        appManager.setHost(this);
        Log.d(TAG, "Bind Activity success.");

        appManager.setListener(this);
        AppManager.bindActivity(this);

        Log.d(TAG, "RMS initilized complete.");

        VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);

        getWindow().setBackgroundDrawable(null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window features must be requested before any content is set, which is why this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Registers the exit callback only when none is registered yet, so a recreated activity
        // does not add a second one.
        if (MenuManager.hasNoExitActions()) {
            MenuManager.registerExitAction(new ActivityCallback(this));
        }

        // Loads the graphics engine and then the virtual device, refreshing the display after each
        // step.
        DisplayRefresher.prepare();
        DeviceManager.loadDevice(this);
        DisplayRefresher.refresh();
        VirtualDeviceManager.createVirtualDevice(this);
        DisplayRefresher.refresh();

        // With exactly one MIDlet in the manifest, parseManifest loads it straight away; with
        // several it shows a chooser, and with none it shows a toast.
        if (appManager.getCurrentMidlet() == null) {
            Log.d(TAG, "No current MIDlet load. Start to request MIDlet Launcher.");
            appManager.parseManifest();
        }

        // The check does network I/O, so it runs on its own thread and posts any dialog back
        // through handler.
        new Thread(new UpdateChecker(this)).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "OnDestroy.");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first Back press so it never reaches the default handler, which would
        // finish the activity; repeated key events fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        // Kills other background processes again before the default low-memory handling runs.
        killBackgroundProcesses();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuManager.onMenuItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AppManager ignores a repeated pause or resume through its paused flag, so these calls
        // are safe to repeat.
        appManager.pauseMidlet();
        Log.d(TAG, "OnPause.");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.populateMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        appManager.resumeMidlet();

        // blackOverlay exists only after setContentView has run once, hence the null check.
        if (blackOverlay != null)
            blackOverlay.invalidate();

        Log.d(TAG, "OnResume.");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "OnStart.");
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "OnStop.");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "OnRestart.");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "Configuration changed.");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DisplayRefresher.refresh();
        Log.d(TAG, "onActivityResult:" + requestCode + "|" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void killBackgroundProcesses() {
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<android.app.ActivityManager.RunningAppProcessInfo> procList = am
                .getRunningAppProcesses();

        int selfPid = android.os.Process.myPid();

        // Skips its own pid and kills only processes with a larger importance value than a
        // service, meaning less important ones.
        for (android.app.ActivityManager.RunningAppProcessInfo proc : procList) {
            if (proc.pid == selfPid)
                continue;

            if (proc.importance > android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                android.os.Process.killProcess(proc.pid);
                Log.d(TAG, "Kill background process:" + proc.processName + " pid:" + proc.pid);
            }
        }
    }

    /**
     * The shared AppManager, fetched when the activity is constructed.
     */
    final AppManager appManager = AppManager.getInstance();
    /**
     * While set, showExitDialog builds no further dialog.
     */
    boolean exitDialogShowing = false;
    FrameLayout blackOverlay;
    View contentView;
    ArrayList<EditText> editTexts = new ArrayList<EditText>();

    public final Activity getActivity() {
        return this;
    }

    /**
     * Shows a toast with the no-MIDlet text, passing timeout as the toast duration; AppManager
     * calls it with LENGTH_SHORT or 2000.
     */
    public final void setKeyMode(int timeout) {
        Toast.makeText(this, R.string.no_midlet_found, timeout).show();
    }

    public final void setContentView(View view) {
        // The black full-screen overlay is built only on the first call, and the view swap itself
        // is posted to handler rather than run inline.
        if (blackOverlay == null) {
            blackOverlay = new FrameLayout(this);
            blackOverlay.setBackgroundColor(0xff000000);
            blackOverlay.setId(792998026);
            blackOverlay.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        }
        handler.post(new ActivityViewSwitcher(this, view));
    }

    public final void bindInput(EditText text) {
        // Each EditText is kept once, so adding the same one again has no effect.
        if (!editTexts.contains(text)) {
            editTexts.add(text);
        }
    }

    /**
     * Only http and tel URIs are handled: http opens a viewer and tel opens the dialer. Anything
     * else, including https, throws ScriptException, so a true result always means an activity was
     * started.
     */
    public final boolean launchUri(String uri) throws ScriptException {
        Uri location;

        if (uri.startsWith("http://")) {
            location = Uri.parse(uri);
            startActivity(new Intent(Intent.ACTION_VIEW, location));
        } else if (uri.startsWith("tel:")) {
            location = Uri.parse(uri);
            startActivity(new Intent(Intent.ACTION_DIAL, location));
        } else {
            Log.w(TAG, "Not supported "+uri);
            throw new ScriptException(uri);
        }

        return true;
    }

    public final void finish2() {
        // Teardown runs in order: notifications, display refresher, graphics engine, virtual
        // device, exit actions, then the activity and the process.
        getNotificationManager().cancel(254);
        getNotificationManager().cancel(255);

        DisplayRefresher.reset();
        DeviceManager.deviceInstance.flush();
        VirtualDeviceManager.virtualDevice.dispose();

        MenuManager.clearExitActions();

        System.gc();
        finish();
        // Ending the process, not only the activity, drops static singletons such as AppManager's
        // instance, so a later launch starts fresh.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public final View getView() {
        return contentView;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    public final TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    public final NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Bound to the looper of the thread that constructs the activity; handleMessage declines every
     * message, so only posted Runnables do work.
     */
    private final Handler handler = new Handler(this);

    public boolean handleMessage(Message msg) {
        return false;
    }

    public final void showExitDialog() {
        if (!exitDialogShowing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert);
            builder.setMessage(R.string.exit_dialog);
            builder.setPositiveButton(R.string.yes, new ExitConfirmListener(this));
            builder.setNegativeButton(R.string.no, new ExitCancelListener(this));
            builder.setCancelable(false);
            // The MIDlet stays paused while the dialog shows, and the dialog cannot be dismissed
            // without a button, so one of the two listeners decides what happens next.
            appManager.pauseMidlet();
            builder.create().show();
            exitDialogShowing = true;
        }
    }
}
