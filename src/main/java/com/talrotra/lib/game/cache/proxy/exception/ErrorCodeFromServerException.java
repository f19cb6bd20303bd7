/*
 * Server error; the message prefixes the given status text with a fixed phrase.
 */
package com.talrotra.lib.game.cache.proxy.exception;

public final class ErrorCodeFromServerException extends Exception {

	public ErrorCodeFromServerException() {
	}

	public ErrorCodeFromServerException(String serverStatus) {
		super("server reported an error: "+serverStatus);
	}
}
