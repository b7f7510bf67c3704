package com.ea.android.eadroid.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ea.product.tyol240.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.Application2;
import unnamed.MidletException;
import unnamed.Node;
import unnamed.RecordStore2;
import unnamed.SystemServices;
import unnamed.ScriptException;
import unnamed.Scene;
import unnamed.UriListener;

/**
 * The main MIDlet manager for Android.
 *
 */
public final class AppManager {
    /**
     * Set from the loaded application's handler, or by startMidlet when it is given a non-null
     * scene. It stays null until one of these succeeds.
     */
    private Scene currentMidlet;

    /**
     * Java properties
     */
    private Map properties = new LinkedHashMap();

    /**
     * Pause flag
     */
    private boolean paused = false;

    private static final int BUFFER_WORD = 100;

    private static final int[] buffer = new int[BUFFER_WORD];

    /**
     * Whether the current MIDlet has not been started yet.
     */
    private boolean notStarted = true;

    /**
     * The single shared instance, created on first request.
     */
    private static AppManager instance;

    /**
     * The HostContext passed through <code>setHost()</code> for the new
     * AppManager instance.
     */
    private SystemServices host;

    private com.ea.android.eadroid.plugin.gcf.util.GcfHelper gcfHelper;

    /**
     * Used to manage the midlet list found into <code>MANIFEST.MF</code>.
     */
    Map midlets = new LinkedHashMap();

    /**
     * Current midlet name launched.
     */
    String mainClassName;

    private UriListener listener;

    /**
     * Nothing in this class changes it, so a manifest with a single MIDlet entry is loaded
     * straight away.
     */
    private boolean autoStart = true;

    /**
     * Creates a new AppManager instance.
     */
    private AppManager() {
    }

    /**
     * Create or return an instance of this class.
     *
     * @return The AppManager instance.
     */
    public static final AppManager getInstance() {
        if (instance == null)
            instance = new AppManager();

        return instance;
    }

    /**
     * load a MIDlet its name is given by <code>value</code>.
     *
     * @param value
     *            The fully qualified name of the MIDlet we want to run.
     */
    final void loadMidlet(String value) {
        try {
            // Loading, instantiating and casting all throw into the same handler. On any failure
            // notStarted stays true and the host shows its toast.
            Class clazz = Class.forName(value);

            Application2 midletCtx = (Application2) (clazz.newInstance());
            currentMidlet = midletCtx.getHandler();

            DisplayRefresher.refresh();
            // Cleared only after the handler was obtained. destroyMidlet relies on this flag to
            // decide whether to call render().
            notStarted = false;
        } catch (Exception ex) {

            Log.w("JAM", ex.toString());

            // The argument is used as the toast duration by the host.
            host.setKeyMode(Toast.LENGTH_SHORT);
        }

        // This runs whether or not loading succeeded. With a null scene startMidlet only logs and
        // returns false.
        startMidlet(currentMidlet);
    }

    /**
     * Start a MIDlet
     *
     * @return true if successful
     */
    private boolean startMidlet(Scene midlet) {
        try {
            if (midlet != null) {
                currentMidlet = midlet;
                currentMidlet.update();
                DisplayRefresher.refresh();
            } else {
                Log.w("JAM", "Start Null MIDlet.");
                return false;
            }


        } catch (MidletException e) {
            e.printStackTrace();
            Log.w("JAM", "StartApp exception!" + e.toString());
            return false;
        }

        Log.d("JAM", "StartApp " + midlet.context.getClass().getName());
        return true;
    }

    /**
     * Returns the value for the required property.
     *
     * @param value
     *            The String key to the required property.
     * @return The required property.
     */
    public final String getSystemProperty(String value) {
        // This key always comes from the device model, so setProperty cannot override it.
        if ("microedition.platform".equals(value)) {
            return Build.MODEL;
        }
        return (String) properties.get(value);
    }

    public final void setHost(EaActivity activity) {
        this.host = activity;
    }

    public final void setGcfHelper(com.ea.android.eadroid.plugin.gcf.util.GcfHelper gcf) {
        this.gcfHelper = gcf;
    }

    public final void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public final void setListener(UriListener listener) {
        this.listener = listener;
    }

    /**
     * Return the value for the required property stored internally.
     *
     * @param value
     *            The String key to the required property.
     * @return The required property or <code>null</code> if its value is not
     *         initiated for the given key.
     */
    public final String getStoredProperty(String value) {
        return (String) properties.get(value);
    }

    /**
     * Analyze the properties of a <code>MANIFEST.MF</code> and populate the
     * midlet list and the properties with them.
     */
    public final void parseManifest() {

        // Needs setHost() to have run first, because host supplies the activity and its assets.
        AssetManager assets = host.getActivity().getAssets();
        InputStream sourceStream = null;

        try {
            sourceStream = assets.open("META-INF/MANIFEST.MF");

            BufferedReader reader = new BufferedReader(new InputStreamReader(sourceStream, "UTF-8"));

            Log.d("JAM", "Start to analyze META-INF/MANIFEST.MF.");

            String data;

            while ((data = reader.readLine()) != null) {
                data.trim();

                // Lines with no colon are skipped. The split is at the first colon, so "UserAgent:
                // a:b" gives key "UserAgent" and value "a:b".
                int index = data.indexOf(':');

                if (index >= 0) {
                    String key = data.substring(0, index).trim();
                    String value = data.substring(index + 1).trim();

                    // The pattern needs a digit after the hyphen, so "MIDlet-1" lines land here,
                    // while "MIDlet-Version" and "MIDlet-Name" go to properties. It is searched in
                    // the whole line, value included.
                    if (Pattern.compile("\\bMIDlet-\\d").matcher(data).find()) {
                        index = value.indexOf(',');

                        int index2 = value.lastIndexOf(',');

                        // Expects "name, icon, class". For example "Game, /i.png, com.x.Main"
                        // gives n="Game" and cl="com.x.Main". A repeated name replaces the earlier
                        // class.
                        if (index >= 0 && index2 >= 0) {
                            String n = value.substring(0, index).trim();
                            String m = value.substring(index + 1, index2).trim();
                            String cl = value.substring(index2 + 1).trim();

                            midlets.put(n, cl);
                            Log.d("JAM", "The midlet " + data + " has added.");
                        } else
                            Log.w("JAM", "The midlet " + key + ":" + value + " where p1=" + index + " p2=" + index2);
                    } else
                        properties.put(key, value);
                }
            }

            // With no entries a toast is shown. With one entry it is loaded. With more, a chooser
            // lists the names in manifest order, because the map is a LinkedHashMap.
            if (midlets.isEmpty()) {
                Log.w("JAM", "No midlets found in MANIFEST.MF.");
                Toast.makeText(host.getActivity(), R.string.no_midlet_found, Toast.LENGTH_LONG).show();
            } else if (midlets.size() == 1) {
                mainClassName = (String) midlets.values().toArray()[0];

                if (autoStart)
                    loadMidlet(mainClassName);
            } else {
                //Prompt MIDlet Launcher.
                String[] items = new String[midlets.keySet().size()];
                midlets.keySet().toArray(items);

                AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                builder.setTitle(R.string.launcher);
                builder.setItems(items, new ChoiceClickListener(this, items));

                builder.create().show();
            }

        } catch (IOException e) {
            Log.w("JAM", "MANIFEST.MF may not exist or invalid.");
            // 2000 is passed through as the toast duration.
            host.setKeyMode(2000);
        }
    }

    /**
     * Destroys the current MIDlet if it was started, then clears the stored
     * properties and the midlet list.
     */
    public final void destroyMidlet() {
        try {
            // The flag is reset before render(), so a second call skips this block. The maps are
            // cleared even if nothing was started, and parseManifest must run again before stored
            // properties return manifest values.
            if (currentMidlet != null && !notStarted) {
                notStarted = true;
                currentMidlet.render();
                DisplayRefresher.refresh();
                Log.d("JAM", "DestroyApp " + currentMidlet.context.getClass().getName());
            }

            properties.clear();
            midlets.clear();

        } catch (MidletException e) {
            e.printStackTrace();
            Log.w("JAM", e.toString());
        }
    }

    public final boolean dispatchUri(String uri) throws ScriptException {
        // Returns false when no listener is set. Otherwise the listener's result is returned and
        // its ScriptException propagates.
        if (listener != null)
            return listener.launchUri(uri);

        return false;
    }

    public final void exitHost() {
        host.finish2();
    }

    /**
     * Pause the current MIDlet.
     */
    public final void pauseMidlet() {
        // The paused flag makes repeated calls no-ops. The device is paused only once a screen
        // exists.
        if (currentMidlet != null && !paused) {
            paused = true;
            DisplayRefresher.refresh();

            if (DeviceManager.deviceInstance.getScreen() != null) {
                DeviceManager.deviceInstance.pause();
            }

            Log.d("JAM", "PauseApp " + currentMidlet.context.getClass().getName());
        }

    }

    /**
     * Resume a MIDlet.
     */
    public final void resumeMidlet() {
        if (currentMidlet != null && paused) {
            // Only resume it if it is really in paused status
            paused = false;
            DisplayRefresher.refresh();
            Node screen = DeviceManager.deviceInstance.getScreen();
            // paused is cleared even without a screen. Focus and the device resume need a screen
            // with a view.
            if (screen != null && screen.createView() != null) {
                screen.createView().requestFocus();

                DeviceManager.deviceInstance.resume();
            }

            Log.d("JAM", "ResumeApp " + currentMidlet.context.getClass().getName());
        }
    }

    /**
     * Initializes the record store for the given activity.
     *
     * @param activity
     *            The host activity.
     */
    public static void bindActivity(Activity activity) {
        RecordStore2.init(activity);
    }

    public final Scene getCurrentMidlet() {
        return currentMidlet;
    }

    public final boolean isAutoStart() {
        return autoStart;
    }

    public final SystemServices getHost() {
        return host;
    }

    public final com.ea.android.eadroid.plugin.gcf.util.GcfHelper getGcfHelper() {
        return gcfHelper;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean isNotStarted() {
        return notStarted;
    }

}
