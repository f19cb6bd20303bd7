/*
 * Receives, on the UI thread, auth cookie changes and content digest mismatches reported by the
 * proxy.
 */
package com.talrotra.lib.ui.explorer.parts.cache;

import java.util.concurrent.ExecutorService;

public interface GameExplorerController {
    void handleCookieChange(String newAuthCookie, String oldAuthCookie);
    void handleCacheDigestMismatch(ExecutorService threadPool, final String cachePath);
}
