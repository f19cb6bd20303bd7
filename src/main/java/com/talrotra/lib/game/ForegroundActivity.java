/*
 * Runs a resume callback only once the activity is both resumed and focused, while a pause runs
 * its callback at once. If onResume arrives while the window lacks focus, the resume is deferred
 * and fired on the next focus gain, unless onPause cancels it first.
 */
package com.talrotra.lib.game;

import com.talrotra.lib.utils.delegate.Code0;

public final class ForegroundActivity {

    private final Code0 pauseActivity;
    private final Code0 resumeActivity;

    /**
     * Starts true, so an onResume that comes before any focus event resumes at once.
     */
    private boolean windowHasFocus = true;
    private boolean resumeScheduled = false;

    public ForegroundActivity(final Code0 resumeActivity, final Code0 pauseActivity) {
        if (pauseActivity == null) throw new IllegalArgumentException("'pauseActivity' must be non-null reference");
        if (resumeActivity == null) throw new IllegalArgumentException("'resumeActivity' must be non-null reference");

        this.pauseActivity = pauseActivity;
        this.resumeActivity = resumeActivity;
    }

    public void onWindowFocusChanged(final boolean hasFocus) {
        windowHasFocus = hasFocus;
        if (hasFocus && resumeScheduled) {
            resumeActivity.invoke();
            resumeScheduled = false;
        }
    }

    public void onResume() {
        if (windowHasFocus) {
            resumeActivity.invoke();
        } else {
            resumeScheduled = true;
        }
    }

    public void onPause() {
        pauseActivity.invoke();
        resumeScheduled = false;
    }
}
