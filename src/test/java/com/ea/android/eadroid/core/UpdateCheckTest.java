/*
 * Robolectric tests of the update check against a local UpdateServer that offers one version and
 * serves a package for it. Each test starts that server, points the system property UpdateURL at
 * it and starts the app, then waits until a check request has arrived and no thread is running
 * UpdateChecker any more. A newer version brings up an offer; accepting it downloads the package
 * and starts an install intent for the saved file. A download that breaks closes the progress
 * dialog and shows a failure toast, and the same version offers nothing.
 */
package com.ea.android.eadroid.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import harness.GameHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/** The update check against the stand-in update server (updateserver.UpdateServer). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateCheckTest {
    /**
     * A plain field rather than a rule, so the app starts only once start() has set UpdateURL.
     */
    private final GameHarness app = new GameHarness();
    private UpdateServer updates;

    /** Starts the app with UpdateURL pointing at a stand-in that offers version. */
    private void start(String version) throws Exception {
        // The file name and contents follow the version: "1.7.0" gives game-1.7.0.apk holding the
        // bytes of "package 1.7.0", which the install test compares.
        updates = new UpdateServer(version, "game-" + version + ".apk", ("package " + version).getBytes(StandardCharsets.UTF_8));
        updates.start(0);
        System.setProperty("UpdateURL", updates.updateUrl());
        app.start();
        // Waiting for the checker to leave every stack as well means its answer has been handled
        // before any assertion runs.
        app.waitUntil(() -> !updates.checks.isEmpty() && !GameHarness.running(UpdateChecker.class), 10000);
        // The query carries the app's own version, 1.6.8, the one compared with the offered
        // version.
        assertEquals("UserAgent=null&Channel=001&Version=1.6.8", updates.checks.get(0));
    }

    @After
    public void stop() {
        // Cleared so that later tests in the same JVM do not inherit this server's address.
        System.clearProperty("UpdateURL");
        app.stop();
        updates.stop();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        start("1.7.0");
        app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本1.7.0，是否下载更新？", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in place; the getNextStartedActivity call below consumes it.
        app.waitUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 10000);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data URI points at the downloaded file, whose name and bytes must match
        // what the server offered.
        File apk = new File(Uri.parse(install.getDataString()).getPath());
        assertEquals("game-1.7.0.apk", apk.getName());
        assertArrayEquals("package 1.7.0".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(apk.toPath()));
    }

    /** Offers 1.7.0 and breaks its download before 确定: the progress closes, 下载失败 shows, nothing installs. */
    private void downloadFailsAfter(Runnable breakDownload) throws Exception {
        start("1.7.0");
        app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        // This runs after the offer appears but before it is accepted, so the check has succeeded
        // and only the download fails.
        breakDownload.run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app.activity).peekNextStartedActivity());
    }

    @Test
    public void aDownloadThatFailsClosesTheProgressAndSaysSo() throws Exception {
        downloadFailsAfter(() -> updates.stop());
    }

    @Test
    public void aPackageTheServerLacksIsAFailedDownloadNotAnInstall() throws Exception {
        // The server keeps running but no longer serves the package path, so the request reaches
        // it and fails.
        downloadFailsAfter(() -> ((HttpServer) GameHarness.field(updates, "http")).removeContext("/game-1.7.0.apk"));
    }

    @Test
    public void theSameVersionOffersNothing() throws Exception {
        start("1.6.8");
        GameHarness.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // One request only: equal versions lead to no offer and no further request.
        assertTrue(updates.checks.size() == 1);
    }
}
