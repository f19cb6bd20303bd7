/*
 * Callbacks reporting progress counts and completion, either with a set of issues or with a start
 * page.
 */
package com.talrotra.lib.game.cache.async.html.impl;

import java.util.Set;

public interface HtmlContentCachingListener {
	void progressUpdated(int maxProgress, int currentProgress);
	void finishedWithIssues(Set<CachingIssue> issues);
	void finishedWell(final String startPage);
}
