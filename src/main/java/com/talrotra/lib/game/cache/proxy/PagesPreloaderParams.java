package com.talrotra.lib.game.cache.proxy;

import com.talrotra.lib.utils.file.FileSource;

/**
 * Configuration for the pages preloader.
 */
public interface PagesPreloaderParams {

	/**
	 * @return the maxPageBytes
	 */
	int getMaxPageBytes();

	/**
	 * @return the maxPagesBytes
	 */
	int getMaxPagesBytes();

	/**
	 * @return the page expiration time in milliseconds
	 */
	int getPageExpirationMilliseconds();
	
	/**
	 * @return the transitionsProbabilityFile
	 */
	FileSource getTransitionsProbabilityFile();
}
