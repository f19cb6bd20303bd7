package com.talrotra.mf.ui.screens.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Logger;

/** The intro video comes from the game server in at most three tries. */
@RunWith(RobolectricTestRunner.class)
public class IntroVideoDownloadTest {

    /**
     * The stub's copy of the video; it is the source of the bytes put on the server and the
     * expected content of the download.
     */
    private static final File SERVED_VIDEO = new File("stubs/server-data/content/video/intro.mp4");

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final Logger log = Logger.getLogger(IntroVideoDownload.class.getName());
    /**
     * Atomic because it is incremented from the threads that log the failures, not from the test
     * thread.
     */
    private final AtomicInteger failedTries = new AtomicInteger();
    /**
     * Released by the first callback; download() waits on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Stays 0 until a callback sets 1, 2 or 3.
     */
    private final AtomicInteger outcome = new AtomicInteger();
    private Handler onFailedTry;
    private File serverData;
    private GameServerStandIn server;

    @Before
    public void startServerWithoutVideo() throws IOException {
        // Left empty, so the server has no video until a test copies one in.
        serverData = temporary.newFolder("server-data");
        server = new GameServerStandIn(80, serverData);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        log.removeHandler(onFailedTry);
    }

    @Test
    public void secondTryLoadsTheVideoAfterAFailedOne() throws Exception {
        // the video appears on the server once the first try has failed
        File video = new File(serverData, "content/video/intro.mp4");
        // The copy runs inside the log handler on the first failure, so the video is only there
        // for the second try onward.
        countFailedTries(() -> {
            try {
                video.getParentFile().mkdirs();
                Files.copy(SERVED_VIDEO.toPath(), video.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        Activity activity = download();

        // Completed (1) after exactly one failed try, so the second try is the one that succeeded.
        assertEquals(1, outcome.get());
        assertEquals(1, failedTries.get());
        assertArrayEquals(Files.readAllBytes(SERVED_VIDEO.toPath()), Files.readAllBytes(GameUtils.getIntroVideoPath(activity).toPath()));
    }

    @Test
    public void failsAfterThreeTries() throws Exception {
        countFailedTries(() -> { });

        Activity activity = download();

        // Failed (2) after three logged failures, and no partial file is left at the video path.
        assertEquals(2, outcome.get());
        assertEquals(3, failedTries.get());
        assertFalse(GameUtils.getIntroVideoPath(activity).exists());
    }

    /** Runs the download; outcome 1 = completed, 2 = failed, 3 = cancelled. */
    private Activity download() throws InterruptedException {
        AppRun.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A single-thread executor runs the tries one after another, off the test thread.
        new IntroVideoDownload(activity, Executors.newSingleThreadExecutor()).download(
                () -> finish(1), () -> finish(2), () -> finish(3));
        // If no callback fires within 20 seconds, the assertion fails instead of hanging the test.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return activity;
    }

    private void finish(int result) {
        outcome.set(result);
        done.countDown();
    }

    /** Counts the tries the download logs as failed; the first one also runs the given action. */
    private void countFailedTries(Runnable afterFirst) {
        onFailedTry = AppRun.onLog(log, message -> {
            // incrementAndGet returns 1 only on the first failure, so the action runs once and
            // later failures are only counted.
            if (message.startsWith("failed to download the intro video") && failedTries.incrementAndGet() == 1) {
                afterFirst.run();
            }
        });
    }
}
