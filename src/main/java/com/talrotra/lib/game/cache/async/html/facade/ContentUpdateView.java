/*
 * UI contract for the update overlay: progress, errors, retry, hiding, and success screens that
 * call back through the given Code0 handlers.
 */
package com.talrotra.lib.game.cache.async.html.facade;

import com.talrotra.lib.game.cache.async.html.impl.CachingIssue;
import com.talrotra.lib.utils.delegate.Code0;

import java.util.Set;

public interface ContentUpdateView {

    void showSuccessUI(Code0 startHandler);

    void setUpdateProgress(int total, int current);

    void reportError(Set<CachingIssue> issues);

    void showUpdateRetryUI();

    void hide();

    void showSuccessAnimation(Code0 completionHandler);

}
