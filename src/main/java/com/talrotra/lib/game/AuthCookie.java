/*
 * Names the login cookie that LocalGameState searches for, as a mutable static defaulting to
 * "login".
 */
package com.talrotra.lib.game;

public final class AuthCookie {

    private AuthCookie() {
    }

    public static final String DEFAULT_AUTH_COOKIE_NAME = "login";

    public static String AUTH_COOKIE_NAME = DEFAULT_AUTH_COOKIE_NAME;
    /**
     * Computed once when the class initialises, so a later change to AUTH_COOKIE_NAME does not
     * update it.
     */
    public static String AUTH_COOKIE_PREFIX = AUTH_COOKIE_NAME + "=";
}
