package com.talrotra.lib.game.presentation;

/**
 * Navigation callback that sends the presentation to the given URL.
 */
public interface UrlNavigator {
    void goToUrl(final String url);
}
