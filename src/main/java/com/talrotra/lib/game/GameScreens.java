/*
 * Assembles the presentation helpers of a game: a sound player, vibrations and a screen events
 * logger, all exposed as events listeners. The ambient sound settings are fed to the sound player
 * during construction. The host activity forwards onResume, onPause and onWindowFocusChanged here.
 * They go through ForegroundActivity, which turns sounds and vibrations on according to the user's
 * preferences only when the activity is resumed and focused, and turns them off on pause. The
 * current screen is looked up in the config by the name the logger reports.
 */
package com.talrotra.lib.game;

import android.content.Context;

import com.talrotra.lib.core.audio.SoundsPlayer;
import com.talrotra.lib.game.presentation.GameScreenEventsLogger;
import com.talrotra.lib.game.presentation.OnActionVibrations;
import com.talrotra.lib.game.presentation.OnScreenEventsSoundsPlayer;
import com.talrotra.lib.game.presentation.SoundsProducer;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.game.screen.Screen;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsListener;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.file.FileSource;

import java.util.ArrayList;

public final class GameScreens {

    private final OnActionVibrations onActionVibrations;
    private final Config gameScreensConfig;
    private final PreferencesController preferencesController;
    private final OnScreenEventsSoundsPlayer onScreenEventsSoundsPlayer;
    private final GameScreenEventsLogger gameScreenEventsLogger;
    /**
     * Gate that decides when the resume and pause callbacks built in the constructor run.
     */
    private final ForegroundActivity backgroundSounds;
    /**
     * Filled once in the constructor in the order sound player, vibrations, logger;
     * getEventsListeners hands out this same list.
     */
    private final ArrayList<GameScreenEventsListener> eventsListeners = new ArrayList<GameScreenEventsListener>();

    public GameScreens(final Context context,
                       final Config config,
                       final int defaultMusicTrack,
                       final AmbientSoundsConfig ambientSoundsConfig) {

        if (context == null) throw new IllegalArgumentException("'context' must be non-null reference");
        if (config == null) throw new IllegalArgumentException("'config' must be non-null reference");
        if (ambientSoundsConfig == null) throw new IllegalArgumentException("'ambientSoundsConfig' must be non-null reference");

        // These callbacks read fields that are assigned further down. This works because they run
        // only on later lifecycle calls, after the constructor has finished, and
        // ForegroundActivity's constructor does not invoke them.
        backgroundSounds = new ForegroundActivity(
                new Code0() {
                    @Override
                    public void invoke() {
                        onScreenEventsSoundsPlayer.resumeBackgroundWork();
                        // Preferences are read on every resume, so a setting changed while paused
                        // takes effect when the activity returns to the foreground.
                        if (preferencesController.areEffectsEnabled()) {
                            onScreenEventsSoundsPlayer.enable();
                        } else {
                            onScreenEventsSoundsPlayer.disable();
                        }
                        if (preferencesController.isVibrationEnabled()) {
                            onActionVibrations.enable();
                        } else {
                            onActionVibrations.disable();
                        }
                    }
                },
                new Code0() {
                    @Override
                    public void invoke() {
                        // Pausing turns both off whatever the preferences say; the resume callback
                        // restores them from preferences.
                        onScreenEventsSoundsPlayer.pauseBackgroundWork();
                        onScreenEventsSoundsPlayer.disable();
                        onActionVibrations.disable();
                    }
                }
        );

        preferencesController = new PreferencesController(context);

        gameScreensConfig = config;

        onActionVibrations = new OnActionVibrations(context, gameScreensConfig);

        gameScreenEventsLogger = new GameScreenEventsLogger();
        onScreenEventsSoundsPlayer =
                new OnScreenEventsSoundsPlayer(
                        context,
                        SoundsPlayer.getInstance(),
                        gameScreensConfig,
                        new FileSource(defaultMusicTrack));

        eventsListeners.add(onScreenEventsSoundsPlayer);
        eventsListeners.add(onActionVibrations);
        eventsListeners.add(gameScreenEventsLogger);

        setupAmbientSoundsFrequency(context, ambientSoundsConfig);

    }

    /**
     * Returns the internal list itself, so changes made by the caller change this object's
     * listeners.
     */
    public ArrayList<GameScreenEventsListener> getEventsListeners() {
        return eventsListeners;
    }

    public Screen getCurrentScreen() {
        final String currentScreenName = gameScreenEventsLogger.getCurrentScreenName();
        return gameScreensConfig.getScreenByNameOrNull(currentScreenName);
    }

    public SoundsProducer getSounds() {
        return onScreenEventsSoundsPlayer;
    }

    public void onDestroy() {
        onScreenEventsSoundsPlayer.freeSoundsResources();
    }

    public void onPause() {
        backgroundSounds.onPause();
    }

    public void onWindowFocusChanged(final boolean hasFocus) {
        backgroundSounds.onWindowFocusChanged(hasFocus);
    }

    public void onResume() {
        backgroundSounds.onResume();
    }

    private void setupAmbientSoundsFrequency(final Context context,
                                             final AmbientSoundsConfig ambientSoundsConfig) {

        // From internal game config, may has higher priority
        if ((gameScreensConfig.getDefaultAmbientsSources() != null) &&
            (gameScreensConfig.getDefaultAmbientsMaxDelay() != null) &&
            (gameScreensConfig.getDefaultAmbientsMinDelay() != null)) {

            // The config values are used only when all three are present. If any one is null, all
            // three come from the resource ids instead; for example, a config with sources and a
            // max delay but no min delay has both of those ignored.
            onScreenEventsSoundsPlayer.metaDataFound("ambient-min-delay", gameScreensConfig.getDefaultAmbientsMinDelay());
            onScreenEventsSoundsPlayer.metaDataFound("ambient-max-delay", gameScreensConfig.getDefaultAmbientsMaxDelay());
            onScreenEventsSoundsPlayer.metaDataFound("ambient-sources", gameScreensConfig.getDefaultAmbientsSources());

        } else {

            // A resource id of 0 means that setting is not configured and it is skipped; Android
            // does not assign 0 as a resource id.
            final int stringIdAmbientMinDelay = ambientSoundsConfig.getStringIdAmbientMinDelay();
            if (stringIdAmbientMinDelay != 0) {
                onScreenEventsSoundsPlayer.metaDataFound("ambient-min-delay", context.getString(stringIdAmbientMinDelay));
            }

            final int stringIdAmbientMaxDelay = ambientSoundsConfig.getStringIdAmbientMaxDelay();
            if (stringIdAmbientMaxDelay != 0) {
                onScreenEventsSoundsPlayer.metaDataFound("ambient-max-delay", context.getString(stringIdAmbientMaxDelay));
            }

            final int stringIdAmbientSources = ambientSoundsConfig.getStringIdAmbientSources();
            if (stringIdAmbientSources != 0) {
                onScreenEventsSoundsPlayer.metaDataFound("ambient-sources", context.getString(stringIdAmbientSources));
            }
        }
    }
}
