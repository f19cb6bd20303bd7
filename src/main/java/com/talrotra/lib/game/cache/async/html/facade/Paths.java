/*
 * Cache-relative path of the server API version file checked after updates.
 */
package com.talrotra.lib.game.cache.async.html.facade;

public final class Paths {

    public static final String SERVER_API_VERSION_PATH = "rich-client-stuff/server_api.ver";

    private Paths() {}

}
