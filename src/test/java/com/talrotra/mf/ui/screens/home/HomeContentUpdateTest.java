package com.talrotra.mf.ui.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.talrotra.lib.ui.elements.TouchInputBlocker;
import com.talrotra.mf.DroidFarmApplication;
import com.talrotra.mf.R;
import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The HTML cache install and update from the home screen's start, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeContentUpdateTest {

    /**
     * A fresh folder for each test, deleted after it, so one test's edits to the served data never
     * reach another.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private GameServerStandIn server;
    /**
     * The html folder inside the copied data; tests change files here before the server starts so
     * the first request already sees them.
     */
    private File served;
    /**
     * Stays null until launch(), which tearDown checks before running the lifecycle.
     */
    private ActivityController<? extends Activity> controller;
    private Activity home;
    private final Logger serverLog = Logger.getLogger(GameServerStandIn.class.getName());
    private final Logger videoLog = Logger.getLogger(IntroVideoDownload.class.getName());
    /**
     * Count 3 is one per logged failure of the intro video; the digest request is held until all
     * three are counted or 20 seconds pass.
     */
    private final CountDownLatch videoFailed = new CountDownLatch(3);
    /**
     * Set only by the video test; in the other tests tearDown passes null to removeHandler, which
     * java.util.logging ignores.
     */
    private Handler holdDigestUntilVideoFailed;
    private Handler videoHandler;

    @Before
    public void setUp() throws Exception {
        File data = temporary.newFolder("server-data");
        // Copying keeps edits inside the temporary folder, so the shared stubs stay as they are
        // for other tests.
        AppRun.copy(new File("stubs/server-data"), data);
        served = new File(data, "html");
        // Built but not started, so a test can prepare files, or leave the server down, before the
        // first request.
        server = new GameServerStandIn(80, data);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Steps through pause and stop before destroy, the order the framework would use.
            controller.pause().stop().destroy();
        }
        server.stop();
        serverLog.removeHandler(holdDigestUntilVideoFailed);
        videoLog.removeHandler(videoHandler);
        // A null level makes the logger inherit its parent's level again, undoing the FINE level
        // set by the video test.
        serverLog.setLevel(null);
    }

    /** The server's changed file is fetched into the HTML folder, and the overlay ends done (start pressed, or hidden after its animation). */
    @Test
    public void firstStartInstallsAndUpdatesTheHtmlCache() throws Exception {
        // Making the served game.css differ from the bundled one is what gives the update
        // something to fetch.
        Files.write(new File(served, "rich-client-stuff/css/game.css").toPath(), "body { color: red; }".getBytes(StandardCharsets.UTF_8));
        server.start();
        launch();
        // Checked before any driving, so the overlay must be up as soon as the activity starts.
        assertTrue(overlayVisible());

        // Either end state passes: the overlay hid itself after its animation, or it still shows
        // the start button.
        assertTrue(AppRun.driveUntil(20000, () -> !overlayVisible() || view(R.html_content_update_overlay.button_start).isShown()));
        if (overlayVisible()) {
            view(R.html_content_update_overlay.button_start).performClick();
        }

        File html = GameUtils.getHtmlCachePath();
        assertEquals("body { color: red; }", read(new File(html, "rich-client-stuff/css/game.css")));
        // Both must hold: the overlay is gone and the home screen's input blocker has stopped
        // swallowing touches.
        assertTrue(!overlayVisible() && !((TouchInputBlocker) view(R.screen_home.user_input_blocker)).isBlocking());
    }

    /** With the server down the bundled cache is in place and the overlay shows the error and retry; retry after the server is back finishes. */
    @Test
    public void serverDownShowsErrorThenRetryFinishes() throws Exception {
        // The server is never started, so every request of the update fails.
        launch();
        View retry = view(R.html_content_update_overlay.retry);
        assertTrue(AppRun.driveUntil(20000, () -> retry.isShown()));
        assertTrue(view(R.html_content_update_overlay.error_description).isShown());
        File html = GameUtils.getHtmlCachePath();
        // Expected files come from assets/cache/vip and assets/cache/common, so the installed
        // cache draws on both folders.
        assertEquals(read(new File("assets/cache/vip/rich-client-stuff/js/game.js")), read(new File(html, "rich-client-stuff/js/game.js")));
        assertEquals(read(new File("assets/cache/common/rich-client-stuff/server_api.ver")), read(new File(html, "rich-client-stuff/server_api.ver")));

        // The server has to be up before the click, or the retry fails the same way again.
        server.start();
        retry.performClick();

        assertTrue(AppRun.driveUntil(20000, () -> !overlayVisible() || view(R.html_content_update_overlay.button_start).isShown()));
    }

    /** A server API newer than client_api_version turns retry into "download new APK", which opens apk_download_url. */
    @Test
    public void newerServerApiOffersApkDownload() throws Exception {
        // Version 2 is written before start, so the first version check of the update already sees
        // the newer server API.
        Files.write(new File(served, "rich-client-stuff/server_api.ver").toPath(), "2\n".getBytes(StandardCharsets.UTF_8));
        server.start();
        launch();
        TextView download = (TextView) view(R.html_content_update_overlay.retry);
        assertTrue(AppRun.driveUntil(20000, () -> download.isShown()));
        assertEquals(home.getString(R.string.download_html_content_update), download.getText().toString());
        assertEquals(home.getString(R.string.html_cache_update_error_server_api_version_greater_than_client),
                ((TextView) view(R.html_content_update_overlay.error_description)).getText().toString());

        download.performClick();
        // The click starts no activity inside Robolectric; the shadow application records the
        // intent, which is read here.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(home.getString(R.string.apk_download_url)), view.getData());
    }

    /** A video that fails while the HTML update runs leaves Retry; once the video is back, retry downloads it and the overlay ends with Start. */
    @Test
    public void videoFailedDuringTheUpdateOffersRetry() throws Exception {
        // The video lives under content/video next to the html folder; its bytes are kept so the
        // test can put it back later.
        File video = new File(served.getParentFile(), "content/video/intro.mp4");
        byte[] bytes = Files.readAllBytes(video.toPath());
        Files.delete(video.toPath());
        // FINE lets the server's lower-level records through, so the handler below can see the
        // digest request message.
        serverLog.setLevel(Level.FINE);
        // Only this app's downloads count (they run on its thread pool), not those of an earlier test's app.
        String pool = ((DroidFarmApplication) RuntimeEnvironment.getApplication()).getThreadPool()
                .submit(() -> Thread.currentThread().getName().replaceAll("thread-\\d+$", "")).get();
        // One action serves both loggers: a failure message logged on this app's pool counts down,
        // while the digest message blocks the thread logging it until three failures are counted,
        // so the video has failed before the HTML update can finish.
        AppRun.LogAction hold = message -> {
            if (message.startsWith("failed to download the intro video") && Thread.currentThread().getName().startsWith(pool)) {
                videoFailed.countDown();
            } else if (message.contains("/api/staticResourcesDigest")) {
                videoFailed.await(20, TimeUnit.SECONDS);
            }
        };
        // Kept in fields so tearDown can detach them whether or not the test passes.
        holdDigestUntilVideoFailed = AppRun.onLog(serverLog, hold);
        videoHandler = AppRun.onLog(videoLog, hold);
        server.start();
        launch();
        View retry = view(R.html_content_update_overlay.retry);
        // 30 seconds, not 20, leaves room for the digest request waiting up to 20 seconds on the
        // latch.
        assertTrue(AppRun.driveUntil(30000, () -> retry.isShown()));
        // A count of zero proves that all three failures happened before Retry appeared.
        assertEquals(0, videoFailed.getCount());

        // The video is back on the server before Retry is clicked, so the retried download finds
        // it.
        Files.write(video.toPath(), bytes);
        retry.performClick();

        assertTrue(AppRun.driveUntil(20000, () -> view(R.html_content_update_overlay.button_start).isShown()));
        // The downloaded file must hold exactly the bytes that were served.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(GameUtils.getIntroVideoPath(home).toPath())));
        view(R.html_content_update_overlay.button_start).performClick();
        // Pressing start must leave the overlay and show the new game button within 5 seconds.
        assertTrue(AppRun.driveUntil(5000, () -> !overlayVisible() && view(R.screen_home.button_new_game).isShown()));
    }

    /**
     * Sets both fields that view() and overlayVisible() depend on; each call replaces the previous
     * activity.
     */
    private void launch() throws Exception {
        controller = AppRun.launch();
        home = controller.get();
    }

    /**
     * Looks the view up in the current home activity; before launch() the activity is null and
     * this throws.
     */
    private View view(int id) {
        return home.findViewById(id);
    }

    private boolean overlayVisible() {
        return view(R.html_content_update_overlay.root).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the whole file as UTF-8, the encoding the tests also write with.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

}
