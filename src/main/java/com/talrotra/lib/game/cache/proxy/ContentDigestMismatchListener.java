package com.talrotra.lib.game.cache.proxy;

/**
 * A listener that gets triggered when cache digest in HTTP request doesn't
 * match digest of a known cache.
 *
 */
public interface ContentDigestMismatchListener {
    /**
     * Receives the digest that differs from the known cache, together with the etag value.
     */
    void contentDigestChanged(String digest, String etag);       
}
