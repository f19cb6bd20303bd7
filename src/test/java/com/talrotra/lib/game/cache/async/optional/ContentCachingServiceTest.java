package com.talrotra.lib.game.cache.async.optional;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** The app's start syncs the optional game content from the game server. */
@RunWith(RobolectricTestRunner.class)
public class ContentCachingServiceTest {

    /**
     * The files sameBytes checks. Each path starts with "/" and still resolves under the parent
     * folder, because File(parent, child) joins the two.
     */
    private static final String[] CONTENT = {"/config.xml", "/music/garden.mp3", "/sounds/cow.mp3", "/sounds/water.mp3"};

    /**
     * Gives each test a fresh folder that is deleted after the test, so the edited server data
     * never touches the shared stubs.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private GameServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void appStartDownloadsConfigAndListedFiles() throws Exception {
        // The server serves the stubs/server-data root, and the files it hands out live under its
        // content subfolder, which is what the download is compared with.
        File served = new File("stubs/server-data/content");
        server = new GameServerStandIn(80, new File("stubs/server-data"));
        server.start();

        AppRun.device();
        File data = GameUtils.getOptionalGameDataPath();
        // sameBytes fails while any file is missing or only partly written, so the condition is
        // retried until it holds or the 10000 limit runs out.
        assertTrue(AppRun.driveUntil(10000, () -> sameBytes(served, data)));
    }

    /** A listed file the server answers 404 for is logged and left missing; the others land. */
    @Test
    public void listedFileMissingOnServerIsLogged() throws Exception {
        // Works on a copy so that deleting a file does not change stubs/server-data for other
        // tests.
        File folder = temporary.newFolder("server-data");
        AppRun.copy(new File("stubs/server-data/content"), new File(folder, "content"));
        // Asserting the delete makes sure the file really existed, so its later absence comes from
        // the 404 and not from a wrong path.
        assertTrue(new File(folder, "content/sounds/cow.mp3").delete());
        server = new GameServerStandIn(80, folder);
        server.start();

        AppRun.device();
        File data = GameUtils.getOptionalGameDataPath();
        // The service logs under its full class name as the tag.
        assertTrue(AppRun.driveUntil(10000, () -> ShadowLog.getLogsForTag(ContentCachingService.class.getName()).stream()
                .anyMatch(log -> log.msg.startsWith("io exception during game content loading"))));
        // The log line can appear before the other downloads finish, so their arrival is waited
        // for separately.
        assertTrue(AppRun.driveUntil(10000, () -> new File(data, "/sounds/water.mp3").exists() && new File(data, "/music/garden.mp3").exists()));
        // Checked only after the other files have landed, so the missing file is not just still on
        // its way.
        assertFalse(new File(data, "/sounds/cow.mp3").exists());
    }

    /** Each content file is on external storage byte for byte as served. */
    private static boolean sameBytes(File served, File data) {
        try {
            for (String path : CONTENT) {
                File file = new File(data, path);
                if (!file.exists() || !Arrays.equals(Files.readAllBytes(new File(served, path).toPath()), Files.readAllBytes(file.toPath()))) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
