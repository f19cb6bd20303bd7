/*
 * Custom HTTP header names, plus lowercase forms of two of them.
 */
package com.talrotra.lib.game.cache;

public final class CustomHttpConstants {

    /**
     * Qualified access permits this forward reference, and as a compile-time constant the
     * referenced field already holds its value here.
     */
    public static final String HTTP_HEADER_RESOURCES_DIGEST_LC =
            CustomHttpConstants.HTTP_HEADER_RESOURCES_DIGEST.toLowerCase();

    public static final String HTTP_HEADER_SET_COOKIE_LC = CustomHttpConstants.HTTP_HEADER_SET_COOKIE.toLowerCase();

    public static final String HTTP_HEADER_CAN_USE_PRELOADER = "Preloader";

    public static final String HTTP_HEADER_SET_COOKIE = "Set-Cookie";

    public static final String HTTP_HEADER_RESOURCES_DIGEST = "Resources-Digest";

    private CustomHttpConstants() {}

}
