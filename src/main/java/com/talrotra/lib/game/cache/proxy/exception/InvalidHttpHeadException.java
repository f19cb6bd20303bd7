/*
 * Checked exception carrying a message about an invalid HTTP head.
 */
package com.talrotra.lib.game.cache.proxy.exception;

public final class InvalidHttpHeadException extends Exception {

	public InvalidHttpHeadException(String detailMessage) {
		super(detailMessage);
	}
}
