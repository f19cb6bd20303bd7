/*
 * Premature close on the server side, raised without a message.
 */
package com.talrotra.lib.game.cache.proxy.exception;

public final class ServerClosedConnectionPrematurely extends ConnectionClosedPrematurely {

}
