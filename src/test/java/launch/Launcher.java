package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import carrier.SmsCarrier;

import game.MainMIDlet;
import harness.GameHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MapService;
import stubserver.PayService;
import stubserver.Records;
import stubserver.RoleService;
import stubserver.Session;
import stubserver.TradeService;

/**
 * The start: runs EaActivity under Robolectric against the stand-in game server and plays a key
 * script, one step a line (# starts a comment):
 *   seed N        seeds the game's random numbers (the role drawn, random battles): a run repeats
 *   key FIRE|UP|DOWN|LEFT|RIGHT|SOFT1|SOFT2|0..9|STAR|POUND
 *   text abc      typed into the text field that has focus
 *   tap X Y       a touch at (X, Y) of the 240x320 game screen
 *   wait MS       the game runs while the main looper is idled
 *   shot NAME     writes target/shots/NAME.png: the game screen, or the Android view shown
 *   server NAME args   the stand-in queues a push for the game's next poll, as its operator would
 * The app's log goes to the terminal, and at the end the activities the app started. Not part of
 * mvn test (surefire's patterns skip the name):
 *   mvn -q test -Dtest=Launcher -Dscript=examples/start.keys
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SmsCarrier.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String script = System.getProperty("script", "examples/start.keys");
        List<String> lines = Files.readAllLines(Paths.get(script));
        GameHarness game = new GameHarness();
        game.start();
        System.out.println("launcher: stand-in server on port " + game.server.getPort() + ", script " + script);
        try {
            // After the app calls System.exit the run stops, and the remaining lines are not
            // played.
            for (int i = 0; i < lines.size() && game.exitStatus == null; i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("launcher: " + line);
                // Splits at the first run of whitespace only, so text keeps its spaces in arg. A
                // step with nothing after it gets "".
                String[] step = line.split("\\s+", 2);
                String arg = step.length > 1 ? step[1] : "";
                switch (step[0]) {
                    case "seed": seed(Long.parseLong(arg)); break;
                    case "key": game.key(arg); break;
                    case "text":
                        try {
                            game.text(arg);
                        } catch (IllegalStateException noField) {
                            System.out.println("launcher: not typed, " + noField.getMessage());
                        }
                        break;
                    case "tap":
                        String[] xy = arg.split("\\s+");
                        // tap needs two numbers; a missing one ends the run with an exception.
                        game.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                        break;
                    case "wait": game.waitFor(Long.parseLong(arg)); break;
                    case "shot": shot(game, arg); break;
                    // Server arguments are split on whitespace, so none of them can hold a space,
                    // and a missing one throws.
                    case "server": server(game, arg.split("\\s+")); break;
                    // The script line is counted from 1, as an editor shows it.
                    default: throw new IllegalArgumentException(script + ":" + (i + 1) + ": unknown step " + line);
                }
            }
        } catch (SecurityException exit) {
            if (game.exitStatus == null) {
                throw exit;
            }
        } finally {
            // Lists every activity the app started, even after a failed step, before the harness
            // is stopped.
            for (Intent started; (started = shadowOf(game.activity).getNextStartedActivity()) != null; ) {
                System.out.println("launcher: the app started " + started.getAction() + " " + started.getDataString());
            }
            game.stop();
        }
        if (game.exitStatus != null) {
            System.out.println("launcher: the app ended with System.exit(" + game.exitStatus + ")");
        }
    }

    private static void seed(long seed) throws ReflectiveOperationException {
        // random is static (read with get(null)); reseeding that one Random makes every later draw
        // repeat from run to run.
        java.lang.reflect.Field random = MainMIDlet.class.getDeclaredField("random");
        random.setAccessible(true);
        ((java.util.Random) random.get(null)).setSeed(seed);
    }

    private static void shot(GameHarness game, String name) throws Exception {
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = game.shot();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            // The game's messages are Android dialogs over the screen: drawn over the shot, within its width.
            View panel = alert.getWindow().getDecorView();
            // A Canvas needs a mutable bitmap, and drawing on the copy leaves the bitmap game.shot
            // returned as it was.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            // The scale only shrinks: a 480-wide panel over the 240-wide screen gives 0.5, a
            // narrower one keeps 1. The max(…, 1) keeps a panel that has no width yet from
            // dividing by zero.
            float scale = Math.min(1f, (float) bitmap.getWidth() / Math.max(panel.getWidth(), 1));
            // Centres the scaled panel: with a 480x200 panel at 0.5 over 240x320, the offset is
            // (0, 110).
            canvas.translate((bitmap.getWidth() - panel.getWidth() * scale) / 2, (bitmap.getHeight() - panel.getHeight() * scale) / 2);
            canvas.scale(scale, scale);
            panel.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launcher: wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + (game.canvasShown() ? ", game screen)" : ", Android view)")
                + (ShadowToast.getLatestToast() != null ? " last toast: " + ShadowToast.getTextOfLatestToast() : ""));
    }

    /** Calls the stand-in method that queues the push named for the game's session. */
    private static void server(GameHarness game, String[] a) throws Exception {
        Session session = game.session();
        synchronized (game.server) {
            switch (a[0]) {
                case "asks":
                    // "asks 10" goes to the trade service and needs no second number; any other
                    // value needs a[2] as well.
                    if (a[1].equals("10")) {
                        TradeService.botAsks(session);
                    } else {
                        MapService.botAsks(session, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    }
                    break;
                case "fireworks": MapService.fireworks(session, a[1], Integer.parseInt(a[2])); break;
                case "quiz": MapService.quiz(session); break;
                case "mount":
                    // false means nothing was queued, so the script line changed nothing.
                    if (!MapService.mount(session, Integer.parseInt(a[1]), a[2])) {
                        System.out.println("launcher: no room for the horse, nothing sent");
                    }
                    break;
                case "form": RoleService.offerForm(session, a[1], a[2], a[3]); break;
                case "sms": PayService.offerSms(session, a[1], a[2], a[3]); break;
                case "renewal":
                    PayService.promptRenewal(session, Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                            Integer.parseInt(a[3]), Integer.parseInt(a[4]), a[5]);
                    break;
                // a[1] is the command the notice's left key runs and a[2] its text; the split
                // means the text has no spaces.
                case "notice": Records.notice(session.push(1, -10), "通知", a[2], "1", a[1], "24", "!back"); break;
                default: throw new IllegalArgumentException("unknown server step " + a[0]);
            }
        }
    }
}
