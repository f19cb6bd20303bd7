/*
 * Bundles a cache provider and a page preloader into one immutable holder that code in the same
 * package reads through its package-private getters.
 */
package com.talrotra.lib.game.cache.proxy;

/**
 * A set of DTO to store cache boosters.
 *
 */
public final class Boosters {

    private final CachedFilesProvider cache;
    private final PagesPreloader preloader;

    public Boosters(CachedFilesProvider cache, PagesPreloader preloader) {
        // Only the cache is required, and a null preloader is accepted, so getPreloader may return
        // null.
        if (cache == null) {
            throw new IllegalArgumentException(
                    "'cache' must be non-null reference");
        }
        this.cache = cache;
        this.preloader = preloader;
    }

    CachedFilesProvider getCache() {
        return cache;
    }

    PagesPreloader getPreloader() {
        return preloader;
    }
}
