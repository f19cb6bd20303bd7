/*
 * A cache provider that finds nothing: every lookup returns null, so every resource counts as
 * uncached.
 */
package com.talrotra.lib.game.cache.proxy;

import android.content.Context;

import java.io.File;

public final class NullCache extends CachedFilesProvider {

    public NullCache(Context context, File cacheBase, String remoteBase) {
        super(context, cacheBase, remoteBase);
    }

    @Override
    public CachedFile getResourceOrNull(String resource_url) {
        return null;
    }
}
