/*
 * Adapts an Android activity to the platform and graphics interfaces that the rest of the program
 * calls. configure must run first: it reads device properties into static screen, key-code and
 * font settings, creates the off-screen RGB_565 frame buffer shared with SurfaceUpdater, and may
 * start a repaint thread. A key press goes from mapKeyCode to a configured code, then through
 * getGameAction into two bit masks, and on to the current screen held by the SceneManager
 * repainter. setScreen switches the Android content view according to the screen's order or shows
 * a timed dialog, while flush restores the volume saved in configure and stops the repaint thread.
 */
package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DisplayRefresher;
import com.ea.android.eadroid.core.SurfaceUpdater;
import com.ea.android.eadroid.plugin.gcf.AndroidMessageConnection;
import com.ea.android.eadroid.plugin.gcf.FileConnection;
import com.ea.android.eadroid.plugin.gcf.HttpConnection;
import com.ea.android.eadroid.plugin.gcf.SocketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import unnamed.BaseScreen;
import unnamed.BitmapGraphics;
import unnamed.BitmapImage;
import unnamed.Command;
import unnamed.ConnectionBase;
import unnamed.DialogType;
import unnamed.GraphicsBase;
import unnamed.GraphicsEngine;
import unnamed.Image;
import unnamed.IndexedItem;
import unnamed.InfoPanel;
import unnamed.MutableImage;
import unnamed.Node;
import unnamed.Platform;
import unnamed.RenderHints;
import unnamed.Renderable;
import unnamed.SceneManager;
import unnamed.SystemServices;
import unnamed.TextMetrics;

public class MIDPDevice implements Platform, GraphicsEngine, Runnable {
    private static final String TAG = "MIDPDevice";
    private static final String KEY_PREFIX = "key.";

    /**
     * Key names are read from properties as "key.<NAME>", and code elsewhere indexes this array by
     * position (0-4 for directions and FIRE, 5-8 for GAME_A to GAME_D, 9 for SOFT1, 10 for SOFT2),
     * so reordering the entries changes key handling.
     */
    private static final String[] keyNames = new String[]{
            "UP", "DOWN", "LEFT", "RIGHT",
            "FIRE",
            "GAME_A", "GAME_B", "GAME_C", "GAME_D",
            "SOFT1", "SOFT2",
            "ZERO", "ONE", "TWO", "THREE", "FOUR", "FIVE",
            "SIX", "SEVEN", "EIGHT", "ETH", "STAR", "POUND",
            "BACKSPACE", "SETTING", "HOMEPAGE", "BOOKMARK", "SEARCH"
    };

    /**
     * Extra key names that configure reads as "key.<NAME>" into keyCodeMap alongside keyNames.
     */
    private static final String[] altKeyNames = {
            "SELECTION", "DELETE", "AFFIRMATIVE", "NEGATIVE"
    };

    /**
     * One shared hints instance, handed to the surface updater each time the repaint thread forces
     * a redraw.
     */
    private static final RenderHints repaintRequest = new RenderHints();
    /**
     * Maps key names, plus NUM_0 to NUM_9, to the integer codes given in the properties; only
     * configure fills it, and because it is static every instance sees the same table.
     */
    private static final HashMap keyCodeMap = new HashMap(keyNames.length);
    private int keyRepeatCount = 0;
    private int pendingKey = 0;
    /**
     * Bits indexed by game action value, set by updateSoftKeys and passed to order-1 screens
     * through setIndex.
     */
    private int softKeyMask;
    /**
     * Bit slots from updateKeyState: 0-9 for codes 48-57, 10 and 11 for codes 42 and 35, 12-16 for
     * the direction and fire actions, 17 and 18 for the two soft keys.
     */
    private int keyStateMask;
    private AppManager appCore;
    /**
     * Music-stream volume read in configure and written back by flush.
     */
    private int savedVolume;

    private boolean touchScreenEnabled = false;
    private Renderable surfaceUpdater;
    private boolean colorEnabled = true;
    private int alphaLevelCount = 256;
    private int colorCount = 256;
    private boolean keyRepeatEvents = false;
    private boolean fullscreen = true;
    private boolean touchDrag = true;
    private int keyInterval = 200;
    private boolean volumeControl = true;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Off-screen frame that bufferGraphics draws into; it is static, created by configure and also
     * handed to SurfaceUpdater.frame.
     */
    private static Bitmap screenBuffer;
    private static GraphicsBase bufferGraphics;
    /**
     * When true, configure starts the repaint thread; flush clears it, which ends the run loop.
     */
    private boolean forceRepaint = false;
    /**
     * Counts the repaint thread's 100 ms sleeps since the last update; run forces a redraw once
     * the count passes 10.
     */
    private int repaintTicks = 0;
    private int initialVolume;

    // Sets (keysCount == 0) or toggles the bit of the pressed key in keyStateMask.
    private void updateKeyState(int keyCode, int keysCount, int keys) {
        // -1 means the key has no slot, and the mask is then left untouched.
        int bitmask = -1;

        // The two soft keys are matched by their configured codes before the game action is looked
        // at.
        if (keyCode == keyCodeFor(1)) {
            bitmask = 17;
        } else if (keyCode == keyCodeFor(2)) {
            bitmask = 18;
        } else {
            // keys is the value from getGameAction: UP gives 1, which selects bit 12, so a press
            // sets 1 << 12 = 4096 in keyStateMask.
            switch (keys) {
                case 1:
                    bitmask = 12;
                    break;
                case 2:
                    bitmask = 13;
                    break;
                case 5:
                    bitmask = 14;
                    break;
                case 6:
                    bitmask = 15;
                    break;
                case 8:
                    bitmask = 16;
                    break;
                case 35:
                    bitmask = 11;
                    break;
                case 42:
                    bitmask = 10;
                    break;
                case 48:
                    bitmask = 0;
                    break;
                case 49:
                    bitmask = 1;
                    break;
                case 50:
                    bitmask = 2;
                    break;
                case 51:
                    bitmask = 3;
                    break;
                case 52:
                    bitmask = 4;
                    break;
                case 53:
                    bitmask = 5;
                    break;
                case 54:
                    bitmask = 6;
                    break;
                case 55:
                    bitmask = 7;
                    break;
                case 56:
                    bitmask = 8;
                    break;
                case 57:
                    bitmask = 9;
                    break;
            }
        }

        if (bitmask != -1) {
            if (keysCount == 0) {
                keyStateMask |= 1 << bitmask;
            } else {
                // A release flips the bit, so a release after a press clears it, but a release
                // with no earlier press sets it.
                keyStateMask ^= 1 << bitmask;
            }
        }
    }

    // Normalizes the name to an absolute resource path before loading it.
    private InputStream openResource(String name) throws IOException {
        String fileName = name;
        // Each pass collapses one round of doubled slashes and adds a leading slash. For example,
        // "img//a.png" becomes "img/a.png", then "/img/a.png", and the next pass loads that as an
        // absolute classpath resource. The stream is null when no resource matches, and loadImage
        // handles that case.
        while (fileName != null) {
            Log.d(TAG, "Load assert " + fileName + ".");
            fileName = fileName.replace("//", "/");
            if (fileName.startsWith("/")) {
                return getClass().getResourceAsStream(fileName);
            } else {
                fileName = "/" + fileName;
            }
        }

        // Reached only for a null name.
        throw new IOException("Can't load resource with null name.");
    }

    /**
     * Returns the configured code of SOFT1 for 1 and of SOFT2 for 2; any other argument gives 0.
     */
    private static int keyCodeFor(int keyCode) {
        return ((keyCode == 1) ? ((Integer) keyCodeMap.get(keyNames[9])).intValue() : ((keyCode == 2) ? ((Integer) keyCodeMap.get(keyNames[10])).intValue() : 0));
    }

    private int updateSoftKeys(int mask, int type) {
        // Type 0 (press) sets the action's bit and type 1 (release) flips it; for example, FIRE is
        // action 8 and adds 1 << 8 = 256. Any other type leaves the mask as it is.
        if (type == 0) {
            // Only the action values produced by getGameAction are tracked; for any other value the
            // mask is returned unchanged.
            if ((mask == 6) || (mask == 1) || (mask == 2) || (mask == 5) || (mask == 8) || (mask == 9) || (mask == 10) || (mask == 11) || (mask == 12)) {
                softKeyMask |= 1 << mask;
            }
        } else if (type == 1) {
            if ((mask == 6) || (mask == 1) || (mask == 2) || (mask == 5) || (mask == 8) || (mask == 9) || (mask == 10) || (mask == 11) || (mask == 12)) {
                softKeyMask ^= 1 << mask;
            }
        }

        return softKeyMask;
    }

    // Maps an Android key code to the device key code.
    @Override
    public final int mapKeyCode(int keyCode) {
        int getKey;

        // Digit, star and pound keys become their character codes ('0' is 48, '*' is 42, '#' is
        // 35). The pad keys, Back and Enter take the codes configured for UP to FIRE, SOFT2 and
        // SOFT1. Keys not listed give 0.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                getKey = ((Integer) keyCodeMap.get(keyNames[10])).intValue();
                break;
            case KeyEvent.KEYCODE_0:
                getKey = 48;
                break;
            case KeyEvent.KEYCODE_1:
                getKey = 49;
                break;
            case KeyEvent.KEYCODE_2:
                getKey = 50;
                break;
            case KeyEvent.KEYCODE_3:
                getKey = 51;
                break;
            case KeyEvent.KEYCODE_4:
                getKey = 52;
                break;
            case KeyEvent.KEYCODE_5:
                getKey = 53;
                break;
            case KeyEvent.KEYCODE_6:
                getKey = 54;
                break;
            case KeyEvent.KEYCODE_7:
                getKey = 55;
                break;
            case KeyEvent.KEYCODE_8:
                getKey = 56;
                break;
            case KeyEvent.KEYCODE_9:
                getKey = 57;
                break;
            case KeyEvent.KEYCODE_STAR:
                getKey = 42;
                break;
            case KeyEvent.KEYCODE_POUND:
                getKey = 35;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                getKey = ((Integer) keyCodeMap.get(keyNames[0])).intValue();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                getKey = ((Integer) keyCodeMap.get(keyNames[1])).intValue();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                getKey = ((Integer) keyCodeMap.get(keyNames[2])).intValue();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                getKey = ((Integer) keyCodeMap.get(keyNames[3])).intValue();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                getKey = ((Integer) keyCodeMap.get(keyNames[4])).intValue();
                break;
            case KeyEvent.KEYCODE_ENTER:
                getKey = ((Integer) keyCodeMap.get(keyNames[9])).intValue();
                break;
            default:
                getKey = 0;
        }

        return getKey;
    }

    @Override
    public final Image createImage(int width, int height) {
        // Zero or negative sizes are rejected before any allocation.
        if ((width <= 0) || (height <= 0)) {
            throw new IllegalArgumentException();
        }

        return new MutableImage(width, height);
    }

    @Override
    public final Image copyImage(Image sIm) {
        // A mutable image is wrapped in a new BitmapImage built from it; any other image is
        // returned itself, so callers share that object.
        return (sIm.isMutable()) ? new BitmapImage((MutableImage) sIm) : sIm;
    }

    @Override
    public final Image cropImage(Image sIm, int x, int y, int width, int height) {
        Log.d(TAG, "createImage part");
        if (sIm == null) {
            throw new NullPointerException();
        } else if (((x + width > sIm.getWidth()) || (y + height > sIm.getHeight()) || (width <= 0) || (height <= 0) || (x < 0) || (y < 0))) {
            throw new IllegalArgumentException("Area out of Image");
        }

        // Only MutableImage and BitmapImage are handled, and the image's isMutable flag picks the
        // cast.
        Bitmap sourceBitmap = (sIm.isMutable()) ? ((MutableImage) sIm).getBitmap() : ((BitmapImage) sIm).getBitmap();
        Matrix matrix = new Matrix();
        matrix.setTranslate(x, y);
        Bitmap newImg = Bitmap.createBitmap(sourceBitmap, x, y, width, height, matrix, true);

        if (newImg == null) {
            throw new NullPointerException();
        }

        return new BitmapImage(newImg);
    }

    @Override
    public final Image loadImage(String path) throws IOException {
        if (path == null)
            throw new NullPointerException();

        InputStream is = openResource(path);
        // A missing resource yields a 1x1 blank image rather than an error; only data that
        // BitmapFactory cannot decode raises IOException.
        if (is == null) {
            return Image.createBlank(1, 1);
        }

        Bitmap bmp = BitmapFactory.decodeStream(is);
        if (bmp == null) {
            throw new IOException();
        }

        return new BitmapImage(bmp);
    }

    @Override
    public final Image decodeImage(byte[] byteArray, int length) {
        if (byteArray == null) {
            throw new NullPointerException();
        }

        if ((length < 0) || (byteArray.length < 0)) {
            throw new IllegalArgumentException();
        } else if (0 + length > byteArray.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, length);

        // Undecodable data is not treated as an error here: a 1x1 image filled with one color is
        // returned instead.
        if (bmp == null) {
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(-16777216);
        }

        return new BitmapImage(bmp);
    }

    @Override
    public final void update() {
        // Ignored before start and while paused. Otherwise it asks for a plain redraw and resets
        // repaintTicks, which holds off the repaint thread's forced redraw.
        if ((!appCore.isNotStarted()) && (!appCore.isPaused())) {
            surfaceUpdater.setOptions(null);
            repaintTicks = 0;
        }
    }

    @Override
    public final void setStyle(Command cmd) {
        SceneManager.getRepainter().applyStyle(cmd);
    }

    @Override
    public final void setScreen(Node s) {
        if (s != null) {
            SystemServices host = AppManager.getInstance().getHost();
            // The order value decides how the screen is shown. Orders 0 and 1 draw onto the shared
            // surface view (they are logged as Canvas and GameCanvas), orders 2 to 4 supply their
            // own Android view, and order 5 is shown as a dialog; any other value changes nothing
            // here.
            switch (s.getOrder()) {
                case 0:
                    s.draw(surfaceUpdater.getView());
                    if (host.getView() != surfaceUpdater) {
                        host.setContentView(surfaceUpdater.getView());
                    }
                    // The buffer graphics are flushed after drawing and before the refresh below.
                    bufferGraphics.flush();

                    SceneManager.getRepainter().refresh();
                    Log.d(TAG, s.getClass().getName() + ":Canvas is set current.");
                    break;
                case 1:
                    s.draw(surfaceUpdater.getView());
                    if (host.getView() != surfaceUpdater) {
                        host.setContentView(surfaceUpdater.getView());
                    }
                    bufferGraphics.flush();
                    // Order 1 redraws through update, which does nothing before start or while
                    // paused.
                    update();

                    Log.d(TAG, s.getClass().getName() + ":GameCanvas is set current.");
                    break;
                case 2:
                case 3:
                case 4:
                    host.setContentView(s.createView());

                    Log.d(TAG, s.getClass().getName() + " is set current.");
                    break;
                case 5:
                    InfoPanel alert =  (InfoPanel) s;
                    View v = alert.getContentView();
                    String title = alert.getTitle();
                    DialogType alertType = alert.getPayload();
                    int timeout = alert.getCount();
                    // A one-slot array shared by the show and dismiss tasks. The dialog is created
                    // later on the handler's thread, and the dismiss task reads it from this same
                    // slot.
                    AlertDialog[] holder = new AlertDialog[1];

                    host.getHandler().post(new DialogShowTask(holder, host, title, v));

                    // A timeout of -2 keeps the dialog open
                    if (timeout != -2) {
                        // Error, info and warning dialogs stay open when the count is 0, while
                        // every other type is dismissed even then. The delay is at least 2000 ms:
                        // a count of 500 waits 2000 ms and a count of 5000 waits 5000 ms.
                        if ((alertType == DialogType.ERROR)
                                || (alertType == DialogType.INFO)
                                || (alertType == DialogType.WARNING)) {
                            if (alert.getCount() != 0) {
                                host.getHandler().postDelayed(new DialogDismissTask(holder), (alert.getCount() > 2000) ? alert.getCount() : 2000);
                            }
                        } else {
                            host.getHandler().postDelayed(new DialogDismissTask(holder), (alert.getCount() > 2000) ? alert.getCount() : 2000);
                        }
                    }

                    Log.d(TAG, s.getClass().getName() + " is set current.");
                    break;
            }
        }

        // Runs even when s is null.
        DisplayRefresher.refresh();
    }

    @Override
    public final void configure(Properties p) {
        // Must be called before the other methods. It creates surfaceUpdater, screenBuffer and
        // bufferGraphics, which the rendering, screen-size and setScreen methods read.
        appCore = AppManager.getInstance();
        // The music volume at this point is the one that flush later restores.
        savedVolume = appCore.getHost().getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        initialVolume = savedVolume;

        surfaceUpdater = new SurfaceUpdater(AppManager.getInstance().getHost().getActivity());
        Log.d(TAG, "SurfaceUpdater is created .");

        // All parsing shares one try block, so a malformed number stops every later key from being
        // read. Settings applied before it stay in place, and the buffer below is still created.
        try {
            if (p.containsKey("screen.fullscreen")) {
                fullscreen = Boolean.parseBoolean(p.getProperty("screen.fullscreen"));
                Log.d(TAG, "Set fullscreen " + fullscreen);
            }

            // Without a screen.width or screen.height property, the display's current size is
            // used.
            if (p.containsKey("screen.width")) {
                screenWidth = Integer.parseInt(p.getProperty("screen.width"));
                Log.d(TAG, "Set screen width " + screenWidth);
            } else {
                screenWidth = AppManager.getInstance().getHost().getActivity().getWindowManager().getDefaultDisplay().getWidth();
            }

            if (p.containsKey("screen.height")) {
                screenHeight = Integer.parseInt(p.getProperty("screen.height"));
                Log.d(TAG, "Set screen height " + screenHeight);
            } else {
                screenHeight = AppManager.getInstance().getHost().getActivity().getWindowManager().getDefaultDisplay().getHeight();
            }

            if (p.containsKey("colorCount")) {
                colorCount = Integer.parseInt(p.getProperty("colorCount"));
                Log.d(TAG, "Set colorCount " + colorCount);
            }

            if (p.containsKey("isColor")) {
                colorEnabled = Boolean.parseBoolean(p.getProperty("isColor"));
                Log.d(TAG, "Set isColor " + colorEnabled);
            }

            // touch_screen.drag is read only when touch_screen is present.
            if (p.containsKey("touch_screen")) {
                touchScreenEnabled = Boolean.parseBoolean(p.getProperty("touch_screen"));
                Log.d(TAG, "Set touch_screen " + touchScreenEnabled);

                if (p.containsKey("touch_screen.drag")) {
                    touchDrag = Boolean.parseBoolean(p.getProperty("touch_screen.drag"));
                    Log.d(TAG, "Set touch_screen drag" + touchDrag);
                }
            }

            if (p.containsKey("keyRepeatEvents")) {
                keyRepeatEvents = Boolean.parseBoolean(p.getProperty("keyRepeatEvents"));
                Log.d(TAG, "Set keyRepeatEvents " + keyRepeatEvents);
            }

            if (p.containsKey("alphaLevelCount")) {
                alphaLevelCount = Integer.parseInt(p.getProperty("alphaLevelCount"));
                Log.d(TAG, "Set alphaLevelCount " + alphaLevelCount);
            }

            if (p.containsKey("key.interval")) {
                keyInterval = Integer.parseInt(p.getProperty("key.interval"));
                Log.d(TAG, "Set key.interval " + keyInterval);
            }

            if (p.containsKey("forceRepaint")) {
                forceRepaint = Boolean.parseBoolean(p.getProperty("forceRepaint"));
                Log.d(TAG, "Set forceRepaint " + forceRepaint);
            }

            // Font sizes are written into static TextMetrics fields, so they apply across the
            // whole program.
            if (p.containsKey("font.size.large")) {
                TextMetrics.LARGE_SIZE = Integer.parseInt(p.getProperty("font.size.large"));
                Log.d(TAG, "Set font.size.large " + TextMetrics.LARGE_SIZE);
            }

            if (p.containsKey("font.size.medium")) {
                TextMetrics.MEDIUM_SIZE = Integer.parseInt(p.getProperty("font.size.medium"));
                Log.d(TAG, "Set font.size.medium " + TextMetrics.MEDIUM_SIZE);
            }

            if (p.containsKey("font.size.small")) {
                TextMetrics.SMALL_SIZE = Integer.parseInt(p.getProperty("font.size.small"));
                Log.d(TAG, "Set font.size.small " + TextMetrics.SMALL_SIZE);
            }

            if (p.containsKey("volumecontrol.enable")) {
                volumeControl = Boolean.parseBoolean(p.getProperty("volumecontrol.enable"));
                Log.d(TAG, "Set volumecontrol.enable " + volumeControl);
            }

            // Every property, including those already handled above, is also copied into the Java
            // system properties.
            for (Iterator localIterator = p.keySet().iterator(); localIterator.hasNext(); ) {
                String property = (String) localIterator.next();
                String value = p.getProperty(property);
                System.setProperty(property, value);
            }

            // key.0 to key.9 are stored under NUM_0 to NUM_9. Values are trimmed, so "key.5=53 "
            // with a trailing space still parses.
            for (int i = 0; i < 10; i++) {
                if (p.containsKey(KEY_PREFIX + i)) {
                    int keyValue = Integer.parseInt(p.getProperty("key." + i).trim());
                    keyCodeMap.put("NUM_" + i, keyValue);
                }
            }

            // For example, key.UP=-1 stores -1 under UP, and mapKeyCode and getGameAction then use
            // that code for the up direction.
            for (int i = 0; i < keyNames.length; i++) {
                if (p.containsKey(KEY_PREFIX + keyNames[i])) {
                    int keyValue = Integer.parseInt(p.getProperty("key." + keyNames[i]).trim());
                    keyCodeMap.put(keyNames[i], keyValue);
                }
            }

            for (int i = 0; i < altKeyNames.length; i++) {
                if (p.containsKey("key." + altKeyNames[i])) {
                    int keyValue = Integer.parseInt(p.getProperty("key." + altKeyNames[i]).trim());
                    keyCodeMap.put(altKeyNames[i], keyValue);
                }
            }
        } catch (Exception pe) {
            Log.w(TAG, "Device property exception. " + pe.getMessage());
        }

        // Created with whatever width and height were set above; RGB_565 has no alpha channel.
        screenBuffer = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        Log.d(TAG, "Screen buffer created .");
        bufferGraphics = new BitmapGraphics(screenBuffer);
        Log.d(TAG, "Buffer graphics created .");

        TelephonyManager tm = AppManager.getInstance().getHost().getTelephonyManager();
        // 5 is TelephonyManager.SIM_STATE_READY; when no SIM is ready, no SMS center is set.
        if (tm.getSimState() == 5) {
            Log.d(TAG, "Sim state ready.");
            String imsi = tm.getSubscriberId();
            String smsc = null;
            // The SMS service center is chosen by the operator prefix of the IMSI
            if (imsi != null) {
                if ((imsi.startsWith("46000")) || (imsi.startsWith("46002"))) {
                    Log.d(TAG, "Operator is CMCC.");
                    smsc = "+8613800100500";
                } else if (imsi.startsWith("46001")) {
                    Log.d(TAG, "Operator is CHINA UNICOM.");
                    smsc = "+8613010112500";
                } else if (imsi.startsWith("46003")) {
                    Log.d(TAG, "Operator is CHINA TELECOM.");
                }
            }

            // The 46003 branch only logs, so smsc stays null and no property is set for that
            // prefix.
            if (smsc != null) {
                Log.d(TAG, "Setting SMSC to " + smsc);
                AppManager.getInstance().setProperty("wireless.messaging.sms.smsc", smsc);
            }
        }

        // Hands the buffer to SurfaceUpdater through its static frame field.
        SurfaceUpdater.frame = screenBuffer;
        // The repaint thread runs this object's run method until flush clears forceRepaint.
        if (forceRepaint) {
            new Thread(this).start();
        }
        System.gc();
    }

    // Maps a device key code to its game action, or 0 if none.
    @Override
    public final int getGameAction(int index) {
        // Names are checked in a fixed order: UP gives 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8, and
        // GAME_A to GAME_D give 9 to 12. Names with no configured code are skipped, and if two
        // names share a code the first one wins. For example, with key.FIRE=-5, index -5 gives 8.
        return (keyCodeMap.containsKey(keyNames[0])) && (index == ((Integer) keyCodeMap.get(keyNames[0])).intValue()) ? 1
                : (keyCodeMap.containsKey(keyNames[1])) && (index == ((Integer) keyCodeMap.get(keyNames[1])).intValue()) ? 6
                : (keyCodeMap.containsKey(keyNames[2])) && (index == ((Integer) keyCodeMap.get(keyNames[2])).intValue()) ? 2
                : (keyCodeMap.containsKey(keyNames[3])) && (index == ((Integer) keyCodeMap.get(keyNames[3])).intValue()) ? 5
                : (keyCodeMap.containsKey(keyNames[4])) && (index == ((Integer) keyCodeMap.get(keyNames[4])).intValue()) ? 8
                : (keyCodeMap.containsKey(keyNames[5])) && (index == ((Integer) keyCodeMap.get(keyNames[5])).intValue()) ? 9
                : (keyCodeMap.containsKey(keyNames[6])) && (index == ((Integer) keyCodeMap.get(keyNames[6])).intValue()) ? 10
                : (keyCodeMap.containsKey(keyNames[7])) && (index == ((Integer) keyCodeMap.get(keyNames[7])).intValue()) ? 11
                : (keyCodeMap.containsKey(keyNames[8])) && (index == ((Integer) keyCodeMap.get(keyNames[8])).intValue()) ? 12 : 0;
    }

    @Override
    public final ConnectionBase loadResource(String url) throws IOException {
        Log.d(TAG, "Connector open " + url + ".");
        url = url.trim();
        ConnectionBase conn = null;
        if (url.startsWith("http://")) {
            conn = new HttpConnection(url);
        } else if (url.startsWith("sms:")) {
            conn = new AndroidMessageConnection(url);
        } else if (url.startsWith("socket://")) {
            conn = new SocketConnection(url);
        } else if (url.startsWith("file:")) {
            conn = new FileConnection(url);
        } else {
            throw new IOException("Unkown protocol:" + url);
        }
        return conn;
    }

    @Override
    public final void flush() {
        // Restores the music volume saved by configure.
        int level = savedVolume;
        Log.d(TAG, "Set volume to " + level);
        AppManager.getInstance().getHost().getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, level,
                AudioManager.FLAG_VIBRATE);
        AppManager.getInstance().getHost().getNotificationManager().cancel(254);
        // Clearing the flag ends the repaint thread's loop after its current sleep.
        forceRepaint = false;
    }

    @Override
    public final void setBounds(int width, int height) {
        // Forwarded only when the current screen has order 0 or 1; for other screens the call does
        // nothing.
        if ((getScreen() != null) && ((getScreen().getOrder() == 1) || (getScreen().getOrder() == 0)))
            SceneManager.getRepainter().setBounds(width, height);
    }

    @Override
    public final Renderable getRenderer() {
        return surfaceUpdater;
    }

    @Override
    public final void pressKey(int keyCode) {
        if (getScreen() != null) {
            // keyCode is the device code from mapKeyCode. It is turned into a game action for the
            // two masks, while the raw code goes to the repainter.
            int mappedKey = getGameAction(keyCode);
            updateKeyState(keyCode, 0, mappedKey);

            // Order-1 screens receive the whole soft-key mask after each press.
            if (getScreen().getOrder() == 1) {
                ((IndexedItem) getScreen()).setIndex(updateSoftKeys(mappedKey, 0));
            }
            if ((getScreen().getOrder() == 1) || (getScreen().getOrder() == 0))
                SceneManager.getRepainter().keyPressed(keyCode);
        }
    }

    @Override
    public final void setViewport(int x, int y) {
        // Same order 0 or 1 gate as setBounds.
        if ((getScreen() != null) && ((getScreen().getOrder() == 1) || (getScreen().getOrder() == 0)))
            SceneManager.getRepainter().setViewport(x, y);
    }

    @Override
    public final int getScreenHeight() {
        // Reports the buffer size chosen in configure, not the display size, so configure must
        // have run first.
        return screenBuffer.getHeight();
    }

    @Override
    public final void releaseKey(int keyCode) {
        if (getScreen() != null) {
            int mappedKey = getGameAction(keyCode);
            // Mirror of pressKey with release handling, so both masks flip the key's bit.
            updateKeyState(keyCode, 1, mappedKey);
            if (getScreen().getOrder() == 1) {
                ((IndexedItem) getScreen()).setIndex(updateSoftKeys(mappedKey, 1));
            }
            if ((getScreen().getOrder() == 1) || (getScreen().getOrder() == 0))
                SceneManager.getRepainter().keyReleased(keyCode);
        }
    }

    @Override
    public final void setDimensions(int width, int height) {
        // Same order 0 or 1 gate as setBounds.
        if ((getScreen() != null) && ((getScreen().getOrder() == 1) || (getScreen().getOrder() == 0)))
            SceneManager.getRepainter().setDimensions(width, height);
    }

    @Override
    public final int getScreenWidth() {
        return screenBuffer.getWidth();
    }

    @Override
    public final boolean hasTouchScreen() {
        return touchScreenEnabled;
    }

    @Override
    public final boolean hasKeyRepeatEvents() {
        return keyRepeatEvents;
    }

    @Override
    public final GraphicsBase getGraphics() {
        // Drawing through this object goes into screenBuffer.
        return bufferGraphics;
    }

    @Override
    public final Node getScreen() {
        // The current screen lives in the SceneManager repainter, not in this class, so every key
        // and size method reads it from there.
        return SceneManager.getRepainter().getCurrent();
    }

    @Override
    public final void pause() {
        if (getScreen() != null)
            SceneManager.getRepainter().pause();
    }

    @Override
    public final void resume() {
        if (getScreen() != null)
            SceneManager.getRepainter().resume();
    }

    @Override
    public void run() {
        Log.d(TAG, "Repaint Daemon thread start...");
        // Each 100 ms sleep adds a tick. Starting from 0, the check passes on the 12th pass, about
        // 1.1 s after the last reset, unless update resets the count first.
        while (forceRepaint) {
            if (repaintTicks > 10) {
                surfaceUpdater.setOptions(repaintRequest);
                repaintTicks = 0;
            }
            repaintTicks += 1;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
