/*
 * Wraps the underlying cause of a failed remote server connection.
 */
package com.talrotra.lib.game.cache.proxy.exception;

public final class RemoteServerConnectionException extends Exception {
	
	public RemoteServerConnectionException(Throwable cause) {
		super(cause);
	}
}
