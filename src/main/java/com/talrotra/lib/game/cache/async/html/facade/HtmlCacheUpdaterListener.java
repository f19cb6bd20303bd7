/*
 * Callbacks for update progress, given as total then current, and for success or failure with
 * issues.
 */
package com.talrotra.lib.game.cache.async.html.facade;

import com.talrotra.lib.game.cache.async.html.impl.CachingIssue;

import java.util.Set;

public interface HtmlCacheUpdaterListener {

    void finishedWell();

    void progressUpdated(int total, int current);

    void finishedWithIssues(Set<CachingIssue> issues);
}
