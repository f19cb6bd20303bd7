/*
 * Signals that content is being saved or is ready for use.
 */
package com.talrotra.lib.game.cache.async.optional;

public interface ContentLoadingListener {
	public void dataIsSaving();
	public void dataIsReady();
}
