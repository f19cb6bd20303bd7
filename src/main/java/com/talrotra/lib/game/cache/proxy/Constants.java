/*
 * Holds the character encoding used to turn proxy header text into bytes.
 */
package com.talrotra.lib.game.cache.proxy;

final class Constants {
    private Constants() {}
    static final String ENCODING = "UTF-8";
}
