/*
 * Starts the app from its manifest through AppRun.device with no game server running. It checks
 * the application class, its thread pool, the single bound service connection, and the logged
 * failure to load the screens config.
 */
package com.talrotra.mf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.talrotra.lib.game.cache.async.optional.ContentCachingService;
import com.talrotra.run.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DroidFarmApplicationTest {

    /** With no game server, the bound caching service tries the config and schedules a retry. */
    @Test
    public void startsFromManifestAndConnectsContentCachingService() {
        Application app = AppRun.device();
        assertTrue(app instanceof DroidFarmApplication);
        assertNotNull(((DroidFarmApplication) app).getThreadPool());
        // Exactly one bound service connection is expected at start. Any further bound service
        // would change this count.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        boolean retried = AppRun.driveUntil(10000, () -> ShadowLog.getLogsForTag(ContentCachingService.class.getName())
                .stream().anyMatch(log -> log.msg.startsWith("failed to load actual game screens config")));
        assertTrue(retried);
    }
}
