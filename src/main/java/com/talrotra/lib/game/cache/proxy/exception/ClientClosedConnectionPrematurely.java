/*
 * Premature close on the client side; it can be caught as ConnectionClosedPrematurely.
 */
package com.talrotra.lib.game.cache.proxy.exception;

public final class ClientClosedConnectionPrematurely extends ConnectionClosedPrematurely {

	public ClientClosedConnectionPrematurely() {
	}

	public ClientClosedConnectionPrematurely(String detailMessage) {
		super(detailMessage);
	}
}
