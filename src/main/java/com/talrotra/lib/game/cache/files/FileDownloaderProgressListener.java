/*
 * Receives the expected total size, -1 when unknown, and bytes written so far.
 */
package com.talrotra.lib.game.cache.files;

public interface FileDownloaderProgressListener {
	public void progressUpdated(int maxLoadedSize, int loadedSize);
}
