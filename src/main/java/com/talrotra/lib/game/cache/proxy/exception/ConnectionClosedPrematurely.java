/*
 * Base checked exception for a connection that closed before its exchange finished.
 */
package com.talrotra.lib.game.cache.proxy.exception;

public class ConnectionClosedPrematurely extends Exception {

	public ConnectionClosedPrematurely() {
	}

	public ConnectionClosedPrematurely(String detailMessage) {
		super(detailMessage);
	}
}
