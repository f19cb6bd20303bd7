/*
 * Classifies a URL on each update call: hasQuery is set when it contains '?', and isFile only when
 * it has no query and its last '.' comes after its last '/', so "/a/b.png" is a file and "/a.b/c"
 * is not.
 */
package com.talrotra.lib.game.cache.proxy;

/**
 * Requested url parser.
 */
final class TinyUrlParser {

	private boolean isFile = false;
	private boolean hasQuery = false;
	
	void update(String url) {
		if (null == url) {
			throw new IllegalArgumentException("'url' must be non-null reference");
		}
		isFile = false;
		final int querySeparatorIndex = url.indexOf('?');
		if (0 > querySeparatorIndex) {
			final int slashIndex = url.lastIndexOf('/');
			if (0 <= slashIndex) {
				final int dotIndex = url.lastIndexOf('.');
				isFile = dotIndex > slashIndex;
			}
		}
		hasQuery = !(0 > querySeparatorIndex);
	}
	
	public boolean isFile() {
		return isFile;
	}
	
	public boolean hasQuery() {
		return hasQuery;
	}
}
