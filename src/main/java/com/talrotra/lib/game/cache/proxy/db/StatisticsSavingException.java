/*
 * Checked exception signalling that storing transition statistics failed.
 */
package com.talrotra.lib.game.cache.proxy.db;

public final class StatisticsSavingException extends Exception {

	public StatisticsSavingException() {
		super();
	}

	public StatisticsSavingException(String detailMessage) {
		super(detailMessage);
	}
}
