package com.talrotra.lib.ui.elements;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.OncePerInstallation;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.file.FileSource;

import java.util.logging.Logger;

/**
 *  Performs logic of playing video in an {@link Activity}.
 *
 *  To use this class, perform the following steps:
 *      - create instance of {@link VideoPlaybackActivityImpl};
 *      - subclass android {@code Activity};
 *      - call {@link #onCreate(int)} in overloaded Activity's {@link Activity#onCreate(android.os.Bundle)};
 *      - call {@link #onPause()} in overloaded Activity's {@link Activity#onPause()} to free up resources.
 */
public final class VideoPlaybackActivityImpl {

    private static final String LOG_TAG = VideoPlaybackActivityImpl.class.getName();

    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     *  Delay (in ms), after which invalidate() call is re-invoked on Skip button.
     */
    private static final int MAGIC_DELAY_CONSTANT = 1000;

    /** {@link Activity}, in the context of which this implementation will be running. */
    private final Activity activity;

    /** Video resource to be played. */
    private final FileSource videoResource;

    /** In case non-null value is specified in this field, this Activity will be created after playback completion. */
    private final Class nextActivity;

    /** Indicates as to whether video playback shown once per application install or not only. */
    private final boolean oncePerInstallation;

    /** Video player instance (null while no playback is running). */
    private MediaPlayer player = null;

    /** Application settings controller (we use it to read vibration settings). */
    private PreferencesController preferences;

    /** Creates implementation for the given activity; {@code nextActivity} may be null. */
    public VideoPlaybackActivityImpl(Activity activity, Class nextActivity, FileSource videoResource, boolean oncePerInstallation) {
        // Only the activity is checked here. videoResource is used later when building the
        // once-per-installation key and when opening the player.
        if (activity == null) {
            throw new IllegalArgumentException("'activity' must be non-null reference");
        }

        this.activity           = activity;
        this.videoResource      = videoResource;
        this.nextActivity       = nextActivity;
        this.oncePerInstallation = oncePerInstallation;
    }

    /**
     * With no Resources there is no background color, no skip button and no failure toast.
     */
    public void onCreate(int forceScreenOrientation) {
        onCreate(null, forceScreenOrientation);
    }

    public void onCreate(final Resources resources, final int forceScreenOrientation) {
        LOG.finest("onCreate");

        // Lets the hardware volume keys control the music stream, which the player uses during
        // playback.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must be set before the skip button can be clicked, because its listener reads the
        // vibration setting.
        preferences = new PreferencesController(activity);

        if (oncePerInstallation) {
            // The once-only key comes from videoResource.toString(), so a different string for the
            // same file counts as a new video.
            final String uniqueName = String.format("file #%s playback", videoResource.toString());
            final OncePerInstallation token = new OncePerInstallation(activity, uniqueName);

            // Code0 might look ugly, but it will work as a delegate).
            if (!token.runSync(new Code0() {
                @Override
                public void invoke() {
                    showVideo(resources, forceScreenOrientation);
                }
            })) {
                // When runSync returns false, the video is not shown and the flow moves straight
                // on.
                moveToNextActivity();
            }
        }
        else {
            showVideo(resources, forceScreenOrientation);
        }
    }

    private void moveToNextActivity() {
        // Skip, completion and failure all end up here. The isFinishing check keeps a second call
        // from starting the next activity twice.
        if (nextActivity != null && !activity.isFinishing()) {
            activity.startActivity(new Intent(activity, nextActivity));
        }

        activity.finish();
    }

    public void onPause() {
        freeResources();
    }

    private void showVideo(final Resources resources, final int forceScreenOrientation) {
        LOG.finest("showVideo");

        activity.setRequestedOrientation(forceScreenOrientation);
        AndroidSystemUtils.keepScreenOn(activity, true);

        final RelativeLayout container = new RelativeLayout(activity);

        // A color of 0 means "not set", so a fully transparent black background cannot be chosen.
        if (resources != null && resources.getBackgroundColor() != 0) {
            container.setBackgroundColor(resources.getBackgroundColor());
        }

        createSurfaceView(resources, container);

        activity.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Re-draw background.
        container.invalidate();
    }

    /**
     *  Creates surface view and prepares it for video playback.
     */
    private void createSurfaceView(final Resources resources, final RelativeLayout container) {
        if (container == null) {
            throw new IllegalArgumentException("'container' must be non-null reference");
        }

        LOG.finest("createSurfaceView");

        // Video view layout.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Video playback view.
        final SurfaceView surface = new SurfaceView(activity);

        LOG.finest("\tcreated surface view");

        // The skip button's ALIGN_RIGHT and ALIGN_BOTTOM rules refer to this id, so both must stay
        // the same.
        surface.setId(1);

        container.addView(surface, layoutParams);

        // Skip button.
        final Button button;

        // A button is created only when it has a background image or text. Every Resources value
        // of 0 means "not set".
        if (resources != null && (resources.getSkipButtonImageResource() != 0 || resources.getSkipButtonText() != 0)) {
            button = new Button(activity);

            if (resources.getSkipButtonText() != 0) {
                button.setText(resources.getSkipButtonText());
            }

            if (resources.getSkipButtonImageResource() != 0) {
                button.setBackgroundResource(resources.getSkipButtonImageResource());
            }

            if (resources.getSkipButtonTextColor() != 0) {
                button.setTextColor(resources.getSkipButtonTextColor());
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preferences.isVibrationEnabled()) {
                        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    moveToNextActivity();
                }
            });

            int hmargin = 0;
            int vmargin = 0;

            if (resources.getSkipButtonMarginsHorizontal() != 0) {
                hmargin = activity.getResources().getDimensionPixelSize(
                        resources.getSkipButtonMarginsHorizontal());
            }

            if (resources.getSkipButtonMarginsVertical() != 0) {
                vmargin = activity.getResources().getDimensionPixelSize(
                        resources.getSkipButtonMarginsVertical());
            }

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_RIGHT, 1);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, 1);

            params.setMargins(hmargin, vmargin, hmargin, vmargin);

            container.addView(button, params);
        }
        else {
            // Assigned on both branches so the final variable can be captured by the click
            // listener and the delayed redraw.
            button = null;
        }

        final SurfaceHolder holder = surface.getHolder();

        // Older platform versions need push buffers for MediaPlayer output to a SurfaceView.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(new SurfaceCallbackAdapter() {

            @Override
            public void surfaceCreated(final SurfaceHolder surfaceHolder) {
                LOG.finest("surfaceCreated");

                // Sizes are read when the surface is created, before layoutParams are changed
                // below.
                final int containerWidth = surface.getWidth();
                final int containerHeight = surface.getHeight();

                try {
                    if (videoResource.isResourceFile()) {
                        // MediaPlayer.create returns null on failure. The exception that follows,
                        // like any other here, lands in the catch below.
                        player = MediaPlayer.create(activity, videoResource.getResourceId());
                    }
                    else if (videoResource.isGeneralFile()) {
                        player = MediaPlayer.create(activity, Uri.fromFile(videoResource.getFile()));
                    }
                    else {
                        throw new IllegalStateException("unsupported video-resource kind");
                    }

                    // A video with a wider aspect ratio than the surface is fitted to width,
                    // otherwise to height. For example, a 1280×720 surface with 640×480 video
                    // is narrower, so height is fitted: scale 1.5, width 960, centered horizontally.
                    if ((long) player.getVideoWidth() * containerHeight > (long) containerWidth * player.getVideoHeight()) {
                        // A zero video size keeps MATCH_PARENT instead of dividing by zero.
                        if (player.getVideoWidth() != 0) {
                            // Fit video to the container width.
                            final float scale = containerWidth / (float) player.getVideoWidth();

                            // layoutParams is the same object that was passed to addView, so
                            // changing it here affects the surface.
                            layoutParams.height = Math.round(player.getVideoHeight() * scale);

                            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        }
                    }
                    else {
                        if (player.getVideoHeight() != 0) {
                            final float scale = containerHeight / (float) player.getVideoHeight();

                            layoutParams.width = Math.round(player.getVideoWidth() * scale);

                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        }
                    }

                    // Force layout with new params, to trigger layouting process for RelativeLayout.LayoutParams.
                    surface.requestLayout();

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // The player is released before leaving, so onPause finds it already
                            // null.
                            freeResources();
                            moveToNextActivity();
                        }
                    });

                    player.setDisplay(holder);
                    player.start();

                    // Posted to the thread running this callback. It is a no-op when there is no
                    // skip button.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (button != null) {
                                button.invalidate();
                            }
                        }
                    }, MAGIC_DELAY_CONSTANT);
                }
               catch (final Throwable e) {
                   if (resources != null && resources.getFailTextMessage() != 0) {
                       // The toast is posted to the UI thread and shown only when a failure
                       // message id is set.
                       activity.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(activity, resources.getFailTextMessage(), Toast.LENGTH_LONG).show();
                           }
                       });
                   }

                   moveToNextActivity();

                   LOG.severe("playback initiation has failed: " + e.getMessage());
               }
            }
        });
    }

    private void freeResources() {
        if (player != null) {
            try {
                // stop() can throw when the player is in a state that does not allow it. The
                // exception is caught so that release() still runs.
                player.stop();
            }
            catch (final Throwable e) {
                LOG.info("failed to stop video playback");
            }

            player.release();

            // Set to null so later calls, for example onPause after completion, do nothing.
            player = null;
        }
    }

    /**
     *  Stores values of resources, that will be used by this Activity implementation.
     */
    public static final class Resources {

        /** Failure message to be displayed in case of a failure. */
        private int failTextMessage;

        /** Resource, that will be used as skip button background. */
        private int skipButtonImageResource;

        /** Margins between Skip button and parent view. */
        private int skipButtonMarginsHorizontal;
        /**
         * Both margins are dimension resource ids, converted to pixels when the button is laid
         * out. Horizontal applies to left and right, vertical to top and bottom.
         */
        private int skipButtonMarginsVertical;

        /** Identifier of a text-resource, that will be used to set skip button text. */
        private int skipButtonText;

        /** Color of skip button text. */
        private int skipButtonTextColor;

        /** Color, that will be used as background, filling video playback area. */
        private int backgroundColor;

        public void setFailTextMessage(int failTextMessage) {
            this.failTextMessage = failTextMessage;
        }

        public void setSkipButtonText(int skipButtonText) {
            this.skipButtonText = skipButtonText;
        }

        public void setSkipButtonImageResource(int skipButtonImageResource) {
            this.skipButtonImageResource = skipButtonImageResource;
        }

        public void setSkipButtonMarginsHorizontal(int skipButtonMarginsHorizontal) {
            this.skipButtonMarginsHorizontal = skipButtonMarginsHorizontal;
        }

        public void setSkipButtonMarginsVertical(int skipButtonMarginsVertical) {
            this.skipButtonMarginsVertical = skipButtonMarginsVertical;
        }

        public void setSkipButtonTextColor(int skipButtonTextColor) {

            this.skipButtonTextColor = skipButtonTextColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        /**
         * Getters are package-private. Only this package reads the values; callers outside it only
         * set them.
         */
        int getFailTextMessage() {
            return failTextMessage;
        }

        int getSkipButtonText() {
            return skipButtonText;
        }

        int getSkipButtonImageResource() {
            return skipButtonImageResource;
        }

        int getSkipButtonMarginsHorizontal() {
            return skipButtonMarginsHorizontal;
        }

        int getSkipButtonMarginsVertical() {
            return skipButtonMarginsVertical;
        }

        int getSkipButtonTextColor() {
            return skipButtonTextColor;
        }

        int getBackgroundColor() {
            return backgroundColor;
        }
    }
}
