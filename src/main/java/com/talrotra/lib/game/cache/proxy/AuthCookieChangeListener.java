package com.talrotra.lib.game.cache.proxy;

/**
 * A listener that gets triggered when auth cookie updates.
 *
 */
public interface AuthCookieChangeListener {

    /**
     * Called when auth cookie changes.
     *
     * @param cookieContent new auth cookie value
     * @param fullHeader the value of the whole "set-cookie" header
     */
    void authCookieHasChanged(String cookieContent, String fullHeader);
}
