package com.talrotra.lib.ui.explorer;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.talrotra.lib.game.cache.async.optional.ContentLoadingListener;
import com.talrotra.lib.utils.AnimationListenerAdapter;

/**
 * Simple helper class that performs hide/show operations of progress panel.
 *
 */
final class ProgressPanel
implements ContentLoadingListener {

    /** This is a guard object for manipulations with the panel's state flags. */
    private final Object lock = new Object();

    /** Explorer's parent activity. */
    private final Activity context;

    /** Panel that appears upon the page request. Must be non-null reference. */
    private final View progressView;

    /** Panel that indicates data saving in progress view. Optional. */
    private final View dataSavingIndicator;

    /** Panel that indicates progress of page loading in progress view. Optional. */
    private final View progressIndicator;

    /** Image view that contains animation frames of data saving indicator. Optional. */
    private final ImageView dataSavingIndicatorIcon;

    /** Image view that contains animation frames of page loading indicator. Optional. */
    private final ImageView progressIndicatorIcon;

    /** Just duration for progress panel animation. */
    private static final int PROGRESS_BAR_PANEL_ANIMATION_LENGTH = 500;

    /** Is progress panel visible? */
    private boolean progressViewVisible = false;

    /** Is there any data that's being saved at the moment? */
    private boolean dataSavingIsInProgress = false;

    /** Is there any page that's being loaded at the moment? */
    private boolean pageLoadingIsInProgress = false;


    /**
     * Creates a new instance, that will be attached to given progress view. Note that there
     * are two sources of activity:
     * - page loading (new content);
     * - data saving.
     * Each one has its own representation icon. Also, it is possible to change statuses of representers
     * in progress view (data saving or page loading can be either active or not).
     *
     * @param context The parent activity. Mandatory.
     * @param progressView Overlay view, that needs to show/hide itself. Mandatory.
     * @param dataSavingIndicator Panel that indicates data saving in progress view. Optional.
     * @param dataSavingIndicatorIcon Image view that contains animation frames of data saving indicator. Optional.
     * @param progressIndicator Panel that indicates progress of page loading in progress view. Optional.
     * @param progressIndicatorIcon Image view that contains animation frames of page loading indicator. Optional.
     */
    ProgressPanel(final Activity context,
                  final View progressView,
                  final View dataSavingIndicator,
                  final ImageView dataSavingIndicatorIcon,
                  final View progressIndicator,
                  final ImageView progressIndicatorIcon) {
        // Only context and progressView are mandatory. Indicator panels and icons may be null and
        // are then skipped.
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (progressView == null) {
            throw new IllegalArgumentException("'progressView' must be non-null reference");
        }

        this.context = context;
        this.progressView = progressView;
        this.dataSavingIndicator = dataSavingIndicator;
        this.progressIndicator = progressIndicator;
        this.dataSavingIndicatorIcon = dataSavingIndicatorIcon;
        this.progressIndicatorIcon = progressIndicatorIcon;
    }


    @Override
    public void dataIsSaving() {
        // The lock guards the three state flags. UI changes are posted to the UI thread, so these
        // methods may be called from any thread.
        synchronized (lock) {
            dataSavingIsInProgress = true;

            // It will affect the panel's state, probably.
            showProgressView();
        }
    }

    @Override
    public void dataIsReady() {
        synchronized (lock) {
            dataSavingIsInProgress = false;

            // The panel hides only when neither page loading nor data saving is active.
            if (!pageLoadingIsInProgress) {
                // It will affect the panel's state, probably.
                hideProgressView();
            }
        }
    }

    /**
     * Used to notify panel about page loading activities.
     */
    void pageIsLoading() {
        synchronized (lock) {
            pageLoadingIsInProgress = true;

            // It will affect the panel's state, probably.
            showProgressView();
        }
    }

    void pageWasLoaded() {
        synchronized (lock) {
            pageLoadingIsInProgress = false;

            // Data saving is still running, so the panel stays up and only switches from the
            // loading icon to the saving icon.
            if (!dataSavingIsInProgress) {
                // It will affect the panel's state, probably.
                hideProgressView();
            } else {
                // Make objects consistent with the new state of pageLoadingIsInProgress.
                final boolean pageLoadingIsInProgress = this.pageLoadingIsInProgress;
                // A local copy taken under the lock is used, so the posted task sees the value at
                // this moment rather than a later one.
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        setupProgressViewIcon(pageLoadingIsInProgress);
                    }
                });
            }
        }
    }

    /** Performs restoring of animation and making visible corresponding UI parts. */
    private void showProgressView() {
        // Read under the caller's lock for the same reason. The Runnable must not read the field
        // later off the lock.
        final boolean pageLoadingIsInProgress = this.pageLoadingIsInProgress;
        // When the panel is already visible, only the icons change. The slide-in animation is not
        // replayed.
        if (!progressViewVisible) {
            progressViewVisible = true;

            context.runOnUiThread(new Runnable() {
                public void run() {
                    setupProgressViewIcon(pageLoadingIsInProgress);

                    progressView.setVisibility(View.VISIBLE);
                    // Slides up from one panel height below its place to its resting position.
                    // fillAfter keeps the final position.
                    final TranslateAnimation animation = new TranslateAnimation(0, 0,
                            progressView.getHeight(), 0
                    );
                    animation.setDuration(PROGRESS_BAR_PANEL_ANIMATION_LENGTH);
                    animation.setFillAfter(true);

                    // Cancels a slide-out that may still be running before the slide-in starts.
                    progressView.clearAnimation();
                    progressView.startAnimation(animation);
                }
            });
        } else {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    setupProgressViewIcon(pageLoadingIsInProgress);
                }
            });
        }
    }

    /** Performs stopping of animation and making invisible corresponding UI parts. */
    private void hideProgressView() {
        // Nothing happens when the panel is already hidden, so repeated completions are harmless.
        if (progressViewVisible) {
            progressViewVisible = false;

            context.runOnUiThread(new Runnable() {
                public void run() {
                    final TranslateAnimation anim = new TranslateAnimation(0, 0, 0, progressView.getHeight());
                    anim.setDuration(PROGRESS_BAR_PANEL_ANIMATION_LENGTH);
                    anim.setFillAfter(true);

                    progressView.clearAnimation();
                    progressView.startAnimation(anim);

                    // The view becomes invisible, and the icons stop, only after the slide-out
                    // ends, and only if the panel has not been shown again meanwhile.
                    anim.setAnimationListener(new AnimationListenerAdapter() {
                        @Override public void onAnimationEnd(final Animation animation) {
                            synchronized (lock) {
                                if (progressViewVisible) {
                                    return;
                                }
                            }
                            progressView.setVisibility(View.INVISIBLE);
                            stopAnimation(dataSavingIndicatorIcon);
                            stopAnimation(progressIndicatorIcon);
                        }
                    });
                }
            });
        }
    }

    /**
     * Depending on flags' values, sets up visibility and animation state of icons.
     */
    private void setupProgressViewIcon(final boolean pageLoadingIsInProgress) {
        // NB! It must run on UI thread only.
        if (pageLoadingIsInProgress) {
            // Loading of some page.
            if (dataSavingIndicator != null) {
                // Page loading takes precedence: when both activities run, only the loading
                // indicator is shown.
                dataSavingIndicator.setVisibility(View.INVISIBLE);
                stopAnimation(dataSavingIndicatorIcon);
            }

            if (progressIndicator != null) {
                progressIndicator.setVisibility(View.VISIBLE);
                startAnimation(progressIndicatorIcon);
            }
        } else {
            // Saving loaded stuff.
            if (dataSavingIndicator != null) {
                dataSavingIndicator.setVisibility(View.VISIBLE);
                startAnimation(dataSavingIndicatorIcon);
            }

            if (progressIndicator != null) {
                progressIndicator.setVisibility(View.INVISIBLE);
                stopAnimation(progressIndicatorIcon);
            }
        }
    }

    /** Starts animation, if the specified 'icon' holds an AnimationDrawable. */
    private void startAnimation(final ImageView icon) {
        // A null icon, or a drawable that is not an AnimationDrawable, is ignored.
        if (icon != null) {
            final Drawable drawable = icon.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                // Start animation at the end of current queue for UI thread.
                icon.post(new Runnable() {
                    public void run() {
                        ((AnimationDrawable) drawable).start();
                    }
                });
            }
        }
    }

    /** Stops animation, if the specified 'icon' holds an AnimationDrawable. */
    private void stopAnimation(final ImageView icon) {
        // Unlike start, this stops immediately, because callers already run on the UI thread.
        if (icon != null) {
            final Drawable drawable = icon.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
        }
    }
}
