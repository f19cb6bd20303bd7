/*
 * Reads and manages the WebView cookie store to tell whether the user is logged in. It looks for
 * the auth cookie first under the game server URL and then under the caching proxy's host name.
 * save() flushes cookies to persistent storage, and drop() clears every cookie in the store, not
 * only the game's. The login name itself comes from preferences, not from the cookie.
 */
package com.talrotra.lib.game;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talrotra.lib.preferences.PreferencesController;

public final class LocalGameState {

    private final CookieSyncManager syncManager;
    private final CookieManager cookieManager;
    private final String gameServerUrl;
    private final PreferencesController preferencesController;
    private final String proxyAddress;

    public LocalGameState(Context context, String gameServerUrl) {

        if (context == null) throw new IllegalArgumentException("'context' must be non-null reference");

        // createInstance must run before CookieSyncManager.getInstance, which throws
        // IllegalStateException otherwise.
        CookieSyncManager.createInstance(context);

        syncManager = CookieSyncManager.getInstance();
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        syncManager.sync();

        preferencesController = new PreferencesController(context);

        this.gameServerUrl = gameServerUrl;
        this.proxyAddress = GameCommons.getCachingProxyAddress().getHostName();
    }

    public void drop() {
        cookieManager.removeAllCookie();
    }

    public void save() {
        syncManager.sync();
    }

    public boolean isLoggedIn() {

        // Falls back to the proxy host not only when the server has no cookies but also when its
        // cookies lack the auth cookie.
        String cookiesRaw = cookieManager.getCookie(gameServerUrl);
        if (loginCookiePresented(cookiesRaw)) {
            return true;
        } else {
            cookiesRaw = cookieManager.getCookie(proxyAddress);
            return loginCookiePresented(cookiesRaw);
        }
    }

    public String getLogin() {
        return preferencesController.getLogin();
    }

    /**
     * Unlike isLoggedIn, this falls back to the proxy host only when the server has no cookies at
     * all, and it returns the raw cookie string, which may be null.
     */
    public static String getLocalState(String gameServerUrl) {
        final CookieManager cookieManager = CookieManager.getInstance();

        String cookieValue;
        if ((cookieValue = cookieManager.getCookie(gameServerUrl)) == null) {
            final String proxyAddress = GameCommons.getCachingProxyAddress().getHostName();
            cookieValue = cookieManager.getCookie(proxyAddress);
        }

        return cookieValue;
    }

    private boolean loginCookiePresented(String cookiesRaw) {

        if (cookiesRaw != null) {
            // Cookies are matched by name prefix, so "login=abc" counts, and so would a cookie
            // named "loginHint".
            for (String c : cookiesRaw.split("; ")) {
                if ((c != null) && (c.startsWith(AuthCookie.AUTH_COOKIE_NAME))) return true;
            }
        }
        return false;
    }
}
