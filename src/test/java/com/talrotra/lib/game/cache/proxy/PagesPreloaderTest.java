package com.talrotra.lib.game.cache.proxy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talrotra.lib.ui.explorer.GameExplorerResources;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.lib.utils.http.Host;
import com.talrotra.mf.R;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The page preloader fetches, from the game server (the stand-in on port 80), the page most often
 * visited after the current one, starting from the app's default transitions table.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesPreloaderTest {

    private final GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Host game = new Host("localhost");
    private final HttpSessionState request = new HttpSessionState(game, new Host("0.0.0.0:1"), new CookieWildcardDomain(game));
    private PagesPreloader preloader;

    @Before
    public void setUp() throws IOException {
        Application app = AppRun.device();
        server.start();
        request.addRequestHeader("Host", "localhost");
        preloader = new PagesPreloader(null, pool, new GameExplorerResources());
        preloader.loadTransitionsTable(new FileSource(R.xml.default_transitions_table), app.getResources());
    }

    @After
    public void tearDown() {
        pool.shutdownNow();
        server.stop();
    }

    /** The table sends the garden to the barnyard: that page is fetched ahead, and no other. */
    @Test
    public void theMostProbableNextPageIsPreloaded() throws InterruptedException {
        assertNull(preloader.transition("http://localhost/garden", game, request));

        // A relative URL waits for a preload of that page still running.
        Page barnyard = preloader.transition("/barnyard", game, request);
        assertTrue(new String(barnyard.getContent(), StandardCharsets.UTF_8).contains("<h1>Barnyard</h1>"));
        assertTrue(new String(barnyard.getHead(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 200 OK\r\n"));
        // So does the full URL the proxy passes.
        assertTrue(new String(preloader.transition("http://localhost/garden", game, request).getContent(), StandardCharsets.UTF_8).contains("<h1>My garden</h1>"));

        assertNull(preloader.transition("http://localhost/mail", game, request));
    }

    /** Two visits from the garden to the mail outweigh the table's one to the barnyard. */
    @Test
    public void visitsChangeWhichPageIsPreloaded() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            preloader.transition("http://localhost/garden", game, request);
            preloader.transition("http://localhost/mail", game, request);
        }
        preloader.transition("http://localhost/garden", game, request);

        Page mail = preloader.transition("/mail", game, request);
        assertTrue(new String(mail.getContent(), StandardCharsets.UTF_8).contains("<h1>Mail</h1>"));
    }

    /** A transition that waits for a statistics save still queued goes on once it is saved. */
    @Test(timeout = 30000)
    public void aTransitionWaitingForASaveGoesOnAfterIt() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        ExecutorService one = Executors.newSingleThreadExecutor();
        one.submit(() -> { busy.await(); return null; });
        PagesPreloader saving = new PagesPreloader(null, one, new GameExplorerResources());
        saving.saveStatistics(RuntimeEnvironment.getApplication());
        Future<Page> page = pool.submit(() -> saving.transition("http://localhost/garden", game, request));
        Thread.sleep(500);
        busy.countDown();
        assertNull(page.get(10, TimeUnit.SECONDS));
        one.shutdownNow();
    }
}
