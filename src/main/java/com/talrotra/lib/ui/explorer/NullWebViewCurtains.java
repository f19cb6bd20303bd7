/*
 * Do-nothing curtains used through the shared INSTANCE: drawing is never muted or covered, and any
 * mute, resume or snapshot request is ignored, so callers can skip null checks.
 */
package com.talrotra.lib.ui.explorer;

import android.webkit.WebView;

import com.talrotra.lib.utils.delegate.Code0;

final class NullWebViewCurtains
implements WebViewCurtains {

    static final NullWebViewCurtains INSTANCE = new NullWebViewCurtains();

    @Override
    public void invokeAfterRaise(final Code0 preparationsAfterRender,
                                 final Code0 pendingTasksBeforeProceeding) {
        // With nothing to raise, both callbacks run at once on the calling thread, preparations
        // first; either may be null and is then skipped.
        if (preparationsAfterRender != null)
            preparationsAfterRender.invoke();

        if (pendingTasksBeforeProceeding != null)
            pendingTasksBeforeProceeding.invoke();
    }

    @Override
    public boolean wasDrawingMuted() {
        // Always false, because forceQuitDrawing never mutes anything.
        return false;
    }

    @Override
    public boolean curtainsAreLowered() {
        return false;
    }

    @Override
    public void forceQuitDrawing(final WebView view,
                                 final MuteKind mode) {
        // Do nothing
    }

    @Override
    public void resumeDrawing(final WebView view) {
        // Do nothing
    }

    @Override
    public void renderLastSnapshot(final boolean forceUpdate) {
        // Do nothing
    }
}
