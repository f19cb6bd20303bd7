/*
 * Writes server_api.ver under a temporary cache root and checks it against client version 2. With
 * 3 the server is greater, and with 1 it is less. Contents of 2, a non-number, or no file at all
 * give null, meaning no issue.
 */
package com.talrotra.lib.game.cache.async.html.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrotra.lib.game.UsageTracker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

/** The server API version in the HTML cache against the client's (client_api_version). */
@RunWith(RobolectricTestRunner.class)
public class ClientServerVersionCheckerTest {

    @Rule
    public TemporaryFolder cache = new TemporaryFolder();

    @Test
    public void outcomes() throws Exception {
        // 3 against client 2 is greater, so the set holds exactly that one issue.
        assertEquals(Collections.singleton(CachingIssue.ISSUE_SERVER_API_VERSION_GREATER_THAN_CLIENT), check("3\n"));
        assertEquals(Collections.singleton(CachingIssue.ISSUE_SERVER_API_VERSION_LESS_THAN_CLIENT), check("1\n"));
        assertNull(check("2\n"));
        // Unparsable contents give null, the same as equal versions.
        assertNull(check("two\n"));
    }

    @Test
    public void missingFileIsNoIssue() {
        // The file was never written, yet null comes back rather than an issue.
        assertNull(new ClientServerVersionChecker(2, tracker()).checkServerApiVersion(cache.getRoot(), "rich-client-stuff/server_api.ver"));
    }

    private Set<CachingIssue> check(String serverApiVer) throws Exception {
        File file = new File(cache.getRoot(), "rich-client-stuff/server_api.ver");
        file.getParentFile().mkdirs();
        // Each value is written with a trailing newline, which the checker must accept, as 2
        // shows.
        Files.write(file.toPath(), serverApiVer.getBytes(StandardCharsets.UTF_8));
        // The same relative path is passed to the checker, so it reads the file just written.
        return new ClientServerVersionChecker(2, tracker()).checkServerApiVersion(cache.getRoot(), "rich-client-stuff/server_api.ver");
    }

    private static UsageTracker tracker() {
        return new UsageTracker(RuntimeEnvironment.getApplication(), "UA-0", "test");
    }
}
