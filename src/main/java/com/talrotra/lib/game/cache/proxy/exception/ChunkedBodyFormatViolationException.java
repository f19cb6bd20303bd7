/*
 * Checked exception, without a message, for a malformed chunked body.
 */
package com.talrotra.lib.game.cache.proxy.exception;

public final class ChunkedBodyFormatViolationException extends Exception {
}
