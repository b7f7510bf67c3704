/*
 * Starts the game and holds settings and helpers that the rest of the client shares. The
 * constructor reads application properties through Application2.translate. Each property that is
 * present replaces a built-in default, such as the platform name, channel, server host, mc-id, RID
 * or AID. onStart creates the MainCanvas once and runs its loop on a new thread, and onStop clears
 * the instance. The static helpers cover number and date formatting, text and image drawing,
 * string splitting, random tips and codes, and error reports sent to the server. They share one
 * Random, one GMT+8 Calendar and Date pair, the tip list and the list of error codes already
 * reported.
 */
package game;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import unnamed.Application2;
import unnamed.BoundedHistory;
import unnamed.FontAttributes;
import unnamed.GraphicsBase;
import unnamed.Image;
import unnamed.MainCanvas;
import unnamed.Node;
import unnamed.NetworkConnection;
import unnamed.Packet;
import unnamed.PacketBuffer;
import unnamed.SceneManager;

/**
 * Runnable lets run() carry the canvas loop on the thread that onStart starts.
 */
public class MainMIDlet extends Application2 implements Runnable {
    /**
     * Set by the constructor and cleared by onStop.
     */
    public static MainMIDlet instance;
    /**
     * Created only on the first onStart; later starts reuse it.
     */
    public static MainCanvas gameEngine;
    /** The same canvas under the name the player screens use; set with gameEngine. */
    public static MainCanvas canvas;

    /**
     * The first row holds the one built-in address; the second row is empty.
     */
    public static String[][] serverAddresses = {{"203.0.113.78:29999"}, {}};
    /**
     * Both entries start as the built-in address; the constructor can replace both with the
     * ServerAddress property.
     */
    public static String[] hosts = {serverAddresses[0][0], serverAddresses[0][0]};

    /**
     * Together with protocolSubtype, this fills the first and third bytes of the data given to a
     * temporary connection in reportError.
     */
    public static byte protocolType = 1;
    public static byte protocolSubtype = 1;

    /**
     * Stays "0" unless the RID property is present and non-empty; aid follows the same rule.
     */
    public static String rid = "0";
    public static String aid = "0";
    public static String channel = "001";
    public static String mcId = "100";
    /** The client build number sent when a role is created (the server does not check it). */
    public static String versionCode = "168";

    private static boolean initialized = true;

    public static int defaultLimit = 50;
    public static String platformName = "VM_J2ME";
    public static String userAgent = "";
    private static String microPlatform = "";
    /**
     * Read at class load; it is null when the device does not define the property.
     */
    private static String deviceModel = System.getProperty("device.model");

    public static final FontAttributes font = FontAttributes.getInstance(0, 0, 8);
    public static final int charWidth;
    public static final int fontHeight;
    private static String separator;
    public static int lastIndex = -1;
    /**
     * Counts how many wide characters fit in 180 pixels, computed in the static block.
     */
    public static final int rowCount;

    public static int counter;

    /**
     * Holds Integer error codes that have already been reported; reportError checks it so each
     * code is sent once.
     */
    private static Vector reportedErrors;
    private static Vector tips;

    private static final Random random;

    /**
     * Fixed to GMT+8, so formatDate output does not depend on the device time zone.
     */
    private static Calendar calendar;
    private static Date currentDate;

    static {
        FontAttributes.getInstance(0, 0, 0);
        FontAttributes.getInstance(0, 0, 16);
        // average width of one wide (CJK) character
        charWidth = font.measureString("\u554a\u554a\u554a\u554a") >> 2;
        fontHeight = font.getHeight();
        separator = "&";
        // For example, four characters measuring 48 pixels give charWidth 12 (48 >> 2), so
        // rowCount is 180 / 12 = 15.
        rowCount = 180 / charWidth;
        new BoundedHistory(32);
        counter = 0;

        reportedErrors = new Vector();
        tips = new Vector();

        random = new Random();
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        currentDate = new Date();
    }

    /** fontHeight under the name the map view uses. */
    public static final int lineHeight = fontHeight;

    public MainMIDlet() {
        instance = this;

        userAgent = Application2.translate("UserAgent");

        // The application property takes precedence; the system property is used only when
        // translate returns null.
        if ((microPlatform = Application2.translate("microedition.platform")) == null) {
            microPlatform = System.getProperty("microedition.platform");
        }

        // When microPlatform is a real value (not "j2me" and not blank), it is used only if there
        // is no device model; otherwise the user agent wins. In the other branch a known device
        // model gives "Moto" plus the model. If every check fails, the default "VM_J2ME" stays.
        if (!"j2me".equals(microPlatform.toLowerCase()) && !"".equals(microPlatform.trim())) {
            if (deviceModel == null) {
                platformName = microPlatform;
            } else if (userAgent != null) {
                platformName = userAgent;
            }
        } else if (deviceModel != null) {
            platformName = new StringBuffer().append("Moto").append(deviceModel).toString();
        } else if (userAgent != null) {
            platformName = userAgent;
        }

        // The channel decides isSpecialChannel and which default text randomTip returns.
        if (Application2.translate("Channel") != null) {
            channel = Application2.translate("Channel");
        }

        // "host:port" of the game server, for a server other than the built-in address.
        if (Application2.translate("ServerAddress") != null) {
            // Both entries receive the same value, so after this hosts[1] always equals hosts[0].
            hosts[0] = hosts[1] = Application2.translate("ServerAddress");
        }

        if (Application2.translate("mc-id") != null) {
            mcId = Application2.translate("mc-id");
        }

        // An empty RID is treated like a missing one, so the default "0" is kept.
        if (Application2.translate("RID") != null && !Application2.translate("RID").equals("")) {
            rid = Application2.translate("RID");
        }

        if (Application2.translate("AID") != null && !Application2.translate("AID").equals("")) {
            aid = Application2.translate("AID");
        }

    }

    /**
     * Masking the sign bit makes the value non-negative, so the result is in 0..max-1; for example
     * -5 masks to 2147483643, and % 10 gives 3. max must be positive, or the modulo throws
     * ArithmeticException.
     */
    public static final int nextRandom(int max) {
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }

    /** nextRandom under the name the map view and the player screens use. */
    public static final int random(int max) {
        return nextRandom(max);
    }

    /**
     * Writes the integer quotient and then two truncated decimal digits. For 7/4, "1." comes
     * first, then 70/4 = 17 gives digit 7 and 700/4 = 175 gives digit 5, making "1.75". For 2/3
     * the result is "0.66" with no rounding. % 10 keeps just the last digit, so starting the
     * remainder at num rather than num % denom does not change the result.
     */
    public static final String formatRatio(int num, int denom) {
        StringBuffer result = new StringBuffer("");
        result.append(num / denom).append(".");

        long remainder = num;

        for (int i = 0; i < 2; i++) {
            remainder *= 10L;
            result.append((int)(remainder / denom) % 10);
        }

        return result.toString();
    }

    /**
     * Reuses the shared Date and Calendar, so each call overwrites their state. The fields read
     * are 1 year, 2 zero-based month (hence +1), 5 day, 11 hour of day and 12 minute. Only the
     * year in format 0 and the month in format 4 get zero padding: hour 9, minute 5 prints "9:5".
     * Any other format value returns null.
     */
    public static final String formatDate(long timestamp, int format) {
        currentDate.setTime(timestamp);
        calendar.setTime(currentDate);

        String dateStr = null;

        switch (format) {
            case 0: {
                // Keeps the last two digits of the year; a value below 10 gets a leading zero in
                // the next line.
                int year = calendar.get(1) % 0x64;
                String yearStr = (year < 10) ? new StringBuffer().append("0").append(year).toString() : String.valueOf(year);
                dateStr = new StringBuffer().append(yearStr).append("-").append(calendar.get(2) + 1).append("-").append(calendar.get(5)).toString();
                break;
            }

            case 1: {
                dateStr = new StringBuffer().append(calendar.get(1)).append("-").append(calendar.get(2) + 1).append("-").append(calendar.get(5)).append(" ").append(calendar.get(11)).append(":").append(calendar.get(12)).toString();
                break;
            }

            case 2: {
                dateStr = new StringBuffer().append(calendar.get(11)).append(":").append(calendar.get(12)).toString();
                break;
            }

            case 3: {
                dateStr = new StringBuffer().append(calendar.get(2) + 1).append("-").append(calendar.get(5)).toString();
                break;
            }

            case 4: {
                // Appends the month to the full year, always as two digits, so month index 2 gives
                // "03" after the year.
                dateStr = new StringBuffer().append(calendar.get(1)).append((calendar.get(2) + 1 < 10) ? new StringBuffer().append("0").append(calendar.get(2) + 1).toString() : String.valueOf(calendar.get(2) + 1)).toString();
            }
        }

        return dateStr;
    }

    /**
     * Each pass selects a one-pixel-high strip at row y + i + offset, starting at drawX, the left
     * edge of a width-w image centred at x. It then draws the whole image at (x, y) with anchor
     * 17. i steps by 2, and afterwards the region is reset to the full 240x320 area.
     */
    public static void drawImageCentered(GraphicsBase canvas, Image image, int x, int y, int offset) {
        int w = image.getWidth();
        int h = image.getHeight();
        int drawX = x - (w >> 1);
        int i = 0;

        // draws the image only on every second row
        while (i < h) {
            canvas.clearRegion(drawX, y + i + offset * 1, w, 1);
            canvas.drawImage(image, x, y, 17);
            i += 2;
        }

        canvas.clearRegion(0, 0, 240, 320);
    }

    /**
     * Draws the text four times one pixel up, right, down and left in the shadow layer, then once
     * in the main layer. That last draw must come after the others so the main text sits on top of
     * the outline.
     */
    public static void drawOutlinedText(GraphicsBase canvas, String text, int x, int y, int anchor, int shadowLayer, int mainLayer) {
        canvas.setLayer(shadowLayer);
        canvas.drawString(text, x, y - 1, anchor);
        canvas.drawString(text, x + 1, y, anchor);
        canvas.drawString(text, x, y + 1, anchor);
        canvas.drawString(text, x - 1, y, anchor);
        canvas.setLayer(mainLayer);
        canvas.drawString(text, x, y, anchor);
    }

    /**
     * Shows a window of the text inside a clip of width pixels. scrollPos[0] is the pixel offset,
     * and each call advances it by speed. It wraps to 0 once it reaches textWidth + gap. When the
     * window runs past the end of the text, a second copy is drawn textWidth + gap further right,
     * so the loop looks seamless. For example, with width 100, text 300 wide and gap 20, the
     * second copy appears once the offset passes 220, and the offset wraps at 320.
     */
    public static void drawScrollingText(GraphicsBase canvas, String text, int x, int y, int width, int speed, int gap, int[] scrollPos, int shadowLayer, int mainLayer) {
        canvas.clipRect(x, y, width, fontHeight);

        // Never narrower than the clip, so short text scrolls across the whole width.
        int textWidth = (width >= font.measureString(text)) ? width : font.measureString(text);

        // scrollPos[1], if present, counts the remaining scroll passes
        if (scrollPos.length > 1) {
            if (scrollPos[1] <= 0) {
                return;
            }
            // True only in the call where the offset first reaches textWidth - 120, so each full
            // cycle takes away one pass. Once the count is 0, the method returns before drawing or
            // advancing.
            if (scrollPos[0] >= textWidth - 120 && scrollPos[0] - speed < textWidth - 120) {
                --scrollPos[1];
            }
        }

        canvas.setLayer(shadowLayer);

        // Shadow copies are drawn at (+1, 0) and (0, +1) only when the two layers differ.
        if (shadowLayer != mainLayer) {
            canvas.drawString(text, x - scrollPos[0] + 1, y, 20);
            canvas.drawString(text, x - scrollPos[0], y + 1, 20);
            canvas.setLayer(mainLayer);
        }

        canvas.drawString(text, x - scrollPos[0], y, 20);

        if (scrollPos[0] + width > textWidth + gap) {
            if (shadowLayer != mainLayer) {
                canvas.setLayer(shadowLayer);
                canvas.drawString(text, x - scrollPos[0] + textWidth + gap, y + 1, 20);
                canvas.drawString(text, x - scrollPos[0] + textWidth + gap + 1, y, 20);
                canvas.setLayer(mainLayer);
            }

            canvas.drawString(text, x - scrollPos[0] + textWidth + gap, y, 20);
        }

        canvas.clearRegion(0, 0, 240, 320);
        scrollPos[0] += speed;
        scrollPos[0] = (scrollPos[0] >= textWidth + gap) ? 0 : scrollPos[0];
    }

    /**
     * Error codes are recorded before sending, so a code whose send fails is never tried again.
     * The packet body holds the user agent, channel, client version text, user type, player id (-1
     * without a player), error code, a message built from context, exception text and exception
     * message, and a fixed label.
     */
    public static void reportError(String context, Exception exception, int errorCode) {
        int i = 0;

        // each error code is reported only once
        while (i < reportedErrors.size()) {
            if (((Integer)reportedErrors.elementAt(i)).intValue() == errorCode) {
                return;
            }

            ++i;
        }

        reportedErrors.addElement(new Integer(errorCode));

        try {
            PacketBuffer buffer = new PacketBuffer();
            buffer.output.writeUTF((userAgent == null) ? "" : userAgent);
            buffer.output.writeUTF(channel);
            buffer.output.writeUTF("1.6.8");
            buffer.output.writeInt(MainCanvas.userType);
            new StringBuffer().append("rid = ").append(gameEngine.player == null ? -1 : gameEngine.player.id).toString();
            buffer.output.writeInt(gameEngine.player == null ? -1 : gameEngine.player.id);
            buffer.output.writeInt(errorCode);
            buffer.output.writeUTF(new StringBuffer().append(context).append(exception.toString()).append(exception.getMessage() == null ? "" : exception.getMessage()).toString());
            buffer.output.writeUTF("\u7ebf\u4e0b");
            new StringBuffer().append("MainCanvas.uid = ").append(MainCanvas.userType).append("tid = ").append(0).toString();
            Packet packet = new Packet((byte) 1, (byte) 100, MainCanvas.userType, buffer);
            packet.ready = false;
            packet.handler = gameEngine;

            boolean usedExisting = false;

            // opens a temporary connection when none is active
            if (gameEngine.connection == null) {
                // The new connection points at hosts[0], with the canvas as listener, and is reset
                // with a five-byte data block made from the protocol fields.
                gameEngine.connection = NetworkConnection.create(MainCanvas.flags[1][0]);
                gameEngine.connection.setAddress(hosts[0]);
                gameEngine.connection.setListener(gameEngine);
                Packet.lastReceivedId = -1;
                gameEngine.connection.setData(new byte[] { protocolType, 0, protocolSubtype, (byte) -1, (byte) -1 });
                usedExisting = false;
            } else {
                usedExisting = true;
            }

            gameEngine.connection.enqueue(packet);

            // A temporary connection is closed and cleared right after the packet is queued, while
            // an existing connection stays open.
            if (!usedExisting) {
                gameEngine.connection.disconnect();
                gameEngine.connection = null;
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Uses strict comparisons, so the edges are outside: with x = 10 and w = 20, only px from 11
     * to 29 counts.
     */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return (x < px) && (px < x + w) && (y < py) && (py < y + h);
    }

    /**
     * start moves one character past each match, so the whole delimiter is skipped only when it is
     * one character long. Empty parts are removed afterwards, so "a&&b" split on "&" gives ["a",
     * "b"], and an empty input gives an empty array.
     */
    public static final String[] split(String str, String delim) {
        boolean done = false;
        Vector parts = new Vector();

        for (int start = 0; !done;) {
            int pos = str.indexOf(delim, start);

            if (pos == -1) {
                pos = str.length();
                done = true;
            }

            parts.addElement(str.substring(start, pos));
            start = pos + 1;
        }

        int lastIdx = parts.size();

        // empty parts are dropped
        while (--lastIdx >= 0) {
            if (((String)parts.elementAt(lastIdx)).length() == 0) {
                parts.removeElementAt(lastIdx);
            }
        }

        String[] arr = new String[parts.size()];
        parts.copyInto(arr);
        System.gc();
        return arr;
    }

    /**
     * Counts matches that do not overlap, because each search resumes after the previous match:
     * "aaaa" with "aa" gives 2. substr must not be empty, since indexOf would keep returning 0 and
     * the loop would never end.
     */
    public static final int countOccurrences(String str, String substr) {
        int pos = str.indexOf(substr);
        String remaining = str;

        int count = 0;

        while (pos != -1) {
            ++count;
            remaining = remaining.substring(pos + substr.length());
            pos = remaining.indexOf(substr);
        }

        return count;
    }

    /**
     * Despite their names, both offset arguments are passed to setLayer. The shadow is one copy at
     * (+1, +1), drawn before the main text.
     */
    public static void drawShadowText(GraphicsBase canvas, String text, int x, int y, int anchor, int shadowOffset, int mainOffset) {
        canvas.setLayer(shadowOffset);
        canvas.drawString(text, x + 1, y + 1, anchor);
        canvas.setLayer(mainOffset);
        canvas.drawString(text, x, y, anchor);
    }

    /**
     * Duplicates are kept, which raises that tip's chance in randomTip.
     */
    public static final void addTip(String tip) {
        tips.addElement(tip);
    }

    public static void cleanUp() {
        System.gc();
        Thread.yield();
    }

    /**
     * Joins platformName, lastIndex, userAgent and 0 with "&", for example "VM_J2ME&-1&&0" when
     * the user agent is empty.
     */
    public static String buildUserTag() {
        return new StringBuffer().append(platformName).append(separator).append(lastIndex).append(separator).append(userAgent).append(separator).append(0).toString();
    }

    /**
     * With no tips added, returns one of two fixed texts, depending on whether the channel starts
     * with "027"; otherwise it picks a tip uniformly through nextRandom.
     */
    public static final String randomTip() {
        return (tips.size() <= 0) ?
            (channel.startsWith("027") ? "\u6b22\u8fce\u6765\u5230\u98ce\u4e91Online\u7684\u4e16\u754c" : "\u6b22\u8fce\u6765\u5230\u5929\u57dfOnline\u7684\u4e16\u754c") :
            (String)tips.elementAt(nextRandom(tips.size()));
    }

    public static final void clearTips() {
        tips.removeAllElements();
    }

    /**
     * Builds four characters from 36 letters and digits, giving 36^4 = 1,679,616 possible codes.
     */
    public static String randomCode() {
        char[] chars = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

        StringBuffer result = new StringBuffer();
        int length = 4;
        int i = 0;

        while (i < length) {
            result.append(chars[nextRandom(chars.length)]);
            ++i;
        }

        return result.toString();
    }

    public static final boolean isSpecialChannel() {
        return "002".equals(channel);
    }

    @Override
    public final void onStart() {
        try {
            SceneManager.install(this);
            // The current scene is read before any setCurrent call, so a restart can show it
            // again.
            Node previousScene = SceneManager.getCurrent();

            // On the first start the canvas is created, published as both gameEngine and canvas,
            // made current, and its loop is started on a new thread. Later starts only restore the
            // previous scene.
            if (gameEngine == null) {
                gameEngine = new MainCanvas();
                canvas = gameEngine;
                SceneManager.install(this).setCurrent(gameEngine);
                (new Thread(this)).start();
            } else {
                SceneManager.install(this).setCurrent(previousScene);
            }
        } catch (Exception e) {
            // onStop also reports with code -2, so only the first failure from either method is
            // sent.
            reportError("MainMIDlet.startApp", e, -2);
        }

    }

    @Override
    public final void onStop() {
        try {
            // gameEngine is left set, so a later onStart in the same process reuses the existing
            // canvas and does not start a second loop thread.
            instance = null;
            Application2.reset();
        } catch (Exception e) {
            reportError("MainMIDlet.destroyApp", e, -2);
        }

    }

    @Override
    public void run() {
        try {
            // Any exception from the loop is swallowed, which ends the thread without a report.
            gameEngine.loop();
        } catch (Exception e) {
            ;
        }
    }

    // The guild purchase log's name for the date text (format 4: year and two-digit month).
    public static final String formatTime(long timestamp, int format) {
        return formatDate(timestamp, format);
    }
}
