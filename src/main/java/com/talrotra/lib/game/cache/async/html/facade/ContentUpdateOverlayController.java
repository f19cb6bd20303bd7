/*
 * Turns cache-update events into overlay changes: progress goes to the view, failures show errors
 * and a retry screen, and success hides the overlay and releases the touch blocker. A flag in
 * private shared preferences stays true until the first acknowledged success. While it is true,
 * the first success waits for the user to press start on a success screen, unless a subclass opts
 * out. Subclasses provide cleanup, which runs before any finish handling, plus canRunGame and
 * handleFinishedWell, and may override the remaining hooks.
 */
package com.talrotra.lib.game.cache.async.html.facade;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrotra.lib.game.cache.async.html.impl.CachingIssue;
import com.talrotra.lib.ui.elements.TouchInputBlocker;
import com.talrotra.lib.utils.delegate.Code0;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

public abstract class ContentUpdateOverlayController implements HtmlCacheUpdaterListener {

    private static final String LOG_TAG = ContentUpdateOverlayController.class.getName();

    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private final ContentUpdateView contentUpdateOverlay;

    private final TouchInputBlocker userInputBlocker;

    private final SharedPreferences preferences;

    private static final String PREFERENCES_FILE = "com.talrotra.lib.app.update.flags";

    private static final String FINISHED_WELL_FIRST_TIME =
            "com.talrotra.lib.control.update.finished_well_first_time";

    /**
     * Cleared by doNotSelectFirstTimeUpdate; when false, even the first success takes the
     * animation-only path.
     */
    private boolean selectedFirstTimeUpdate = true;

    protected ContentUpdateOverlayController(
            final ContentUpdateView contentUpdateOverlay,
            final TouchInputBlocker userInputBlocker
    ) {
        if (contentUpdateOverlay == null) {
            throw new IllegalArgumentException(
                    "'contentUpdateOverlay' must be non-null reference");
        }
        if (userInputBlocker == null) throw new IllegalArgumentException(
                "'userInputBlocker' must be non-null reference");
        this.contentUpdateOverlay = contentUpdateOverlay;
        this.userInputBlocker = userInputBlocker;
        // The preferences file is opened from the blocker's context, so the first-time flag
        // persists across app restarts.
        this.preferences = this.userInputBlocker.getContext().getSharedPreferences(
                ContentUpdateOverlayController.PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    protected abstract void handleFinishedWell();

    protected void handleFinishedWithIssues() {
    }

    protected void handleFirstTimeUpdateFinished() {
    }

    protected final void doNotSelectFirstTimeUpdate(){
        this.selectedFirstTimeUpdate = false;
    }

    protected void handleFinishedWellButCantRun() {
    }

    protected abstract void cleanup();

    protected abstract boolean canRunGame();

    /**
     * Hides the overlay, unblocks input and records that a success has been acknowledged; commit
     * writes synchronously, so the flag is stored before this method returns.
     */
    public final void handleFinishedWellInternal() {
        this.contentUpdateOverlay.hide();
        this.userInputBlocker.unblock();
        ContentUpdateOverlayController.LOG.fine("content update overlay has been hidden");
        this.preferences.edit().putBoolean(
                ContentUpdateOverlayController.FINISHED_WELL_FIRST_TIME, false).commit();
    }

    @Override
    public final void finishedWell() {
        this.cleanup();
        // Defaults to true when the key has never been written, that is, before the first
        // handleFinishedWellInternal call.
        final boolean firstTimeFinish = this.preferences.getBoolean(
                ContentUpdateOverlayController.FINISHED_WELL_FIRST_TIME, true);
        final Code0 finishedWellDelegate = new Code0() {
            @Override
            public void invoke() {
                handleFinishedWellInternal();
            }
        };
        // In this branch the overlay stays visible, input stays blocked and the first-time flag is
        // left set, so the next success is again treated as first-time.
        if (!canRunGame()) {
            ContentUpdateOverlayController.LOG
                    .fine("update have been finished, but upper level reports can't run");
            this.contentUpdateOverlay.reportError(Collections.singleton(CachingIssue.ISSUE_UNKNOWN));
            this.handleFinishedWellButCantRun();
        } else if (firstTimeFinish && this.selectedFirstTimeUpdate) {
            ContentUpdateOverlayController.LOG.fine(
                    "first-time update have been finished: requesting user confirmation to continue");
            this.contentUpdateOverlay.showSuccessUI(new Code0() {
                @Override
                public void invoke() {
                    finishedWellDelegate.invoke();
                    handleFirstTimeUpdateFinished();
                }
            });
            this.contentUpdateOverlay.showSuccessAnimation(null);
            this.handleFinishedWell();
        } else {
            ContentUpdateOverlayController.LOG
                    .fine("update have been finished: hiding progress UI");
            this.contentUpdateOverlay.showSuccessAnimation(new Code0() {
                @Override
                public void invoke() {
                    finishedWellDelegate.invoke();
                    handleFinishedWell();
                }
            });
        }
    }

    @Override
    public final void finishedWithIssues(final Set<CachingIssue> issues) {
        this.cleanup();
        // A null set is replaced by an empty one, so the view gets an empty set instead of null.
        this.contentUpdateOverlay.reportError((issues == null)
                ? (Collections.<CachingIssue>emptySet())
                : (issues));
        this.contentUpdateOverlay.showUpdateRetryUI();
        this.handleFinishedWithIssues();
    }

    @Override
    public final void progressUpdated(final int total, final int current) {
        this.contentUpdateOverlay.setUpdateProgress(total, current);
    }
}
