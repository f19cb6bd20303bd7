package com.talrotra.lib.game.cache.async.html.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.async.html.impl.CachingIssue;
import com.talrotra.lib.game.cache.proxy.CachedFilesProvider;
import com.talrotra.mf.DroidFarmApplication;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

/** The incremental (digest list) and the whole (zip + meta) HTML cache updates against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HtmlCacheUpdatersTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private GameServerStandIn server;
    private File served;
    private File html;
    private Activity activity;
    private UsageTracker tracker;

    @Before
    public void setUp() throws Exception {
        File data = temporary.newFolder("server-data");
        // A copy, so tests can change and delete served files without touching stubs/server-data.
        AppRun.copy(new File("stubs/server-data"), data);
        served = new File(data, "html");
        // Serves html under the copied data on port 80.
        server = new GameServerStandIn(80, data);
        server.start();
        // Set up before the activity is built and before the cache path is read.
        AppRun.device();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker = new UsageTracker(activity, "UA-0", "test");
        // The cache directory both updaters write into and the tests read back.
        html = GameUtils.getHtmlCachePath();
    }

    @After
    public void stopServer() {
        // Stopped after every test, so port 80 is free for the next setUp.
        server.stop();
    }

    /** Changed and new files are fetched, files the server no longer lists are deleted, unchanged ones are left alone. */
    @Test
    public void incrementalFetchesChangedAndNewAndDeletesUnlisted() throws Exception {
        // Served first, so the first update brings it into the cache as kept.
        write(served, "/rich-client-stuff/keep.txt", "kept");
        assertEquals("finished well", update(incremental()));
        assertEquals("kept", read(html, "/rich-client-stuff/keep.txt"));

        // Changed locally but not on the server, so its served entry is unchanged and the second
        // update must not fetch it again.
        write(html, "/rich-client-stuff/keep.txt", "local copy");
        write(served, "/rich-client-stuff/css/game.css", "body { color: red; }");
        write(served, "/rich-client-stuff/img/new.txt", "new");
        // Gone from the server, so the second update must delete the cached copy too.
        assertTrue(new File(served, "/rich-client-stuff/js/game.js").delete());
        assertEquals("finished well", update(incremental()));

        assertEquals("body { color: red; }", read(html, "/rich-client-stuff/css/game.css"));
        assertEquals("new", read(html, "/rich-client-stuff/img/new.txt"));
        assertFalse(new File(html, "/rich-client-stuff/js/game.js").exists());
        assertEquals("local copy", read(html, "/rich-client-stuff/keep.txt"));
    }

    /** The whole update unpacks the server's zip and stores its digest, so the next incremental update reads no list. */
    @Test
    public void wholeUnpacksZipAndStoresDigest() throws Exception {
        // The whole updater gets the same activity, tracker and pool as the incremental one, plus
        // null and 1.
        assertEquals("finished well", update(new WholeHtmlCacheUpdater(activity, tracker, DroidFarmApplication.getAppWideThreadPool(activity), null, 1)));
        assertEquals(read(served, "/rich-client-stuff/js/game.js"), read(html, "/rich-client-stuff/js/game.js"));
        assertEquals(read(served, "/rich-client-stuff/css/game.css"), read(html, "/rich-client-stuff/css/game.css"));
        // A stored digest is what lets the next incremental update skip reading a list.
        assertTrue(CachedFilesProvider.doGetCachedFilesDigest(activity) != null);

        // The local edit survives only if the incremental update fetches nothing.
        write(html, "/rich-client-stuff/css/game.css", "local copy");
        assertEquals("finished well", update(incremental()));
        assertEquals("local copy", read(html, "/rich-client-stuff/css/game.css"));
    }

    private IncrementalHtmlCacheUpdater incremental() {
        return new IncrementalHtmlCacheUpdater(activity, tracker, DroidFarmApplication.getAppWideThreadPool(activity), 1);
    }

    /** Runs the update to its end; "finished well" or the issues. */
    private String update(HtmlCacheUpdater updater) {
        // A one-element array, because the anonymous listener can only write to an effectively
        // final local.
        final String[] outcome = {null};
        updater.run(GameUtils.getHtmlCacheConfig(activity), new HtmlCacheUpdaterListener() {
            public void finishedWell() {
                outcome[0] = "finished well";
            }

            public void progressUpdated(int total, int current) {
            }

            public void finishedWithIssues(Set<CachingIssue> issues) {
                // The issues set's text becomes the outcome, so a failing assertEquals prints the
                // issues.
                outcome[0] = issues.toString();
            }
        }, null);
        // Drives AppRun for up to 60 seconds. If neither callback fires, outcome[0] stays null and
        // the comparison fails.
        AppRun.driveUntil(60000, () -> outcome[0] != null);
        return outcome[0];
    }

    private static void write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        // Creates missing folders such as css or img before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File folder, String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
    }

}
