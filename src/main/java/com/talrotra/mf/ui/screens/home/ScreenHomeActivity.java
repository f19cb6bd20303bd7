/*
 * Runs the game's home screen: it shows a splash or loading dialog, copies bundled cache content
 * into storage, then runs an HTML content update and, where supported, an intro video download
 * behind an overlay that blocks input, and finally offers buttons that open game screens. The
 * immediate message from showProgressDialog, the delayed one from showSplashScreen and any
 * messages Animations sends all go to splashScreenRemover, whose Barrier wraps showMainUi.
 * showMainUi builds the online-users panel, the button listeners and the button set, checks
 * internet and SD card, then fades the splash out. Content work chains from runContentDeploy to
 * runContentUpdate and launchVideoDownloadIfNeed. Either of the last two may finish first, so each
 * checks whether the other is done. The flags splashScreenIsOn, contentUpdateScheduled,
 * cantWorkMessageIsOn and showNoDialogs tie lifecycle callbacks to these asynchronous completions.
 */
package com.talrotra.mf.ui.screens.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotra.lib.core.audio.SoundsPlayer;
import com.talrotra.lib.game.ForegroundActivity;
import com.talrotra.lib.game.LocalGameState;
import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.async.html.facade.ContentUpdateOverlayController;
import com.talrotra.lib.game.cache.async.html.facade.HtmlCacheUpdater;
import com.talrotra.lib.game.cache.async.html.facade.IncrementalHtmlCacheUpdater;
import com.talrotra.lib.game.cache.async.html.facade.WholeHtmlCacheUpdater;
import com.talrotra.lib.game.cache.async.html.impl.CachingIssue;
import com.talrotra.lib.game.cache.files.InAppCacheDeploy;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.ui.ActivityCommons;
import com.talrotra.lib.ui.Barrier;
import com.talrotra.lib.ui.elements.TouchInputBlocker;
import com.talrotra.lib.ui.widgets.OnlineUsersCountPanel;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.AndroidUiUtils;
import com.talrotra.lib.utils.AnimationListenerAdapter;
import com.talrotra.lib.utils.MountUnmountListener;
import com.talrotra.lib.utils.OncePerInstallation;
import com.talrotra.lib.utils.SdCardMountUnmountDetector;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.delegate.OnUIThreadCode0Executor;
import com.talrotra.lib.utils.delegate.UIThreadCode0;
import com.talrotra.mf.DroidFarmApplication;
import com.talrotra.mf.R;
import com.talrotra.mf.ui.common.ContentUpdateOverlay;
import com.talrotra.mf.ui.control.ComponentsControl;
import com.talrotra.mf.ui.notifications.Utils;
import com.talrotra.mf.ui.screens.game.ScreenGameExplorerActivity;
import com.talrotra.mf.ui.screens.home.buttons.Button;
import com.talrotra.mf.ui.screens.home.buttons.ButtonDescription;
import com.talrotra.mf.ui.screens.home.buttons.ButtonsSet;
import com.talrotra.mf.ui.screens.preferences.ScreenPreferencesActivity;
import com.talrotra.mf.ui.screens.video.ScreenIntroVideoActivity;
import com.talrotra.mf.util.GameUtils;

import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class ScreenHomeActivity extends Activity {
    private static final String LOG_TAG = ScreenHomeActivity.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * How long the splash stays fully visible before showSplashScreen's delayed message reaches
     * splashScreenRemover.
     */
    private static final int SPLASH_TIME_MILLISECONDS = 2000;

    /**
     * Length of the alpha fade from 1 to 0 that hides the splash once the main UI is built;
     * hideSplash runs when it ends.
     */
    private static final int SPLASH_FADE_TIME_MILLISECONDS = 1000;

    /**
     * Dialog id passed to showDialog and removeDialog, and the only id for which onCreateDialog
     * builds a dialog.
     */
    private static final int LOADING_IS_IN_PROGRESS_MESSAGE = 3;

    /**
     * Request code for the intro video; onActivityResult starts a new game when any result comes
     * back with it.
     */
    private static final int REQUEST_VIDEO_PLAYBACK = 1;

    private static final String EVENTS_LABEL = "ScreenHome";

    /**
     * Delay in milliseconds before animations resume after returning from video playback; it is
     * used only when resumedAfterVideoPlayback is set.
     */
    private static final int VERY_MAGIC_DELAY_FOR_THE_GALAXY_NEXUS = 50;

    /**
     * Preferences file and key recording that the intro video was started from the new game
     * button, so it is offered only once.
     */
    private static final String VIDEO_WAS_PLAYED_FLAG_STORE =
            "com.talrotra.mf.ui.screens.home.video_was_played_store";
    private static final String VIDEO_WAS_PLAYED_FLAG =
            "com.talrotra.mf.ui.screens.home.video_was_played";

    /**
     * Key codes that dispatchKeyEvent swallows while userInputBlocker is blocking, so focus cannot
     * move onto controls under the overlay.
     */
    private static final TIntHashSet UI_FOCUS_CONTROL_KEYS =
            AndroidUiUtils.getUiFocusControlKeys();

    /**
     * Shared helper used for analytics, the usage tracker and the preferences controller;
     * lifecycle events are forwarded to it.
     */
    private final ActivityCommons commons =
            new ActivityCommons(this, 2);

    /**
     * Handles to the running asynchronous operations. A null field means that stage is not
     * running, and cancelContentUpdate cancels only the non-null ones.
     */
    private UsageTracker usageTracker = null;
    private IntroVideoDownload introVideoDownload = null;
    private HtmlCacheUpdater contentUpdater = null;
    private ContentUpdateOverlayController contentUpdateOverlayController = null;
    private InAppCacheDeploy contentDeploy = null;

    /**
     * Created lazily by the first runContentDeploy call, so every use outside the content flow
     * checks it for null first.
     */
    private ContentUpdateOverlay contentUpdateOverlay = null;
    private LocalGameState gameState;
    private OnlineUsersCountPanel usersOnlineCountPanel;
    private ButtonsSet buttons;
    /**
     * Its messages are not inspected; every message is handed to the Barrier that eventually runs
     * showMainUi.
     */
    private Handler splashScreenRemover;
    private Animations animations;
    /**
     * Refreshed from the vibration preference on each resume after the splash and read by
     * performHapticFeedback.
     */
    private boolean hapticFeedbackEnabled = true;
    /**
     * True from showSplashScreen or showProgressDialog until hideSplash; while set, onResume skips
     * the main UI refresh and no options menu is created.
     */
    private boolean splashScreenIsOn = false;
    private boolean progressDialogIsOn = false;
    private boolean cantWorkMessageIsOn = false;
    /**
     * Set when state is saved or the activity pauses, and cleared at the end of onResume. While
     * set, no loading dialog is shown and every key event is dropped.
     */
    private boolean showNoDialogs = false;
    /**
     * Starts true, so code posted before the first onResume treats the activity as paused.
     */
    private boolean paused = true;
    /**
     * Marks that content work must start or be shown again once checkIfGameCanWork finds internet
     * and storage available. It is set when the overlay is hidden for a can't-work state, or when
     * the splash ends while the can't-work message is up.
     */
    private boolean contentUpdateScheduled = false;
    /**
     * Set by runContentDeploy when the deploy has not run before; the event is sent on the next
     * onResume, after analytics tracking has resumed.
     */
    private boolean newInstallationTrackingScheduled = false;
    /**
     * Set in onActivityResult for the video request, which runs before onResume, so that onResume
     * delays the animation restart.
     */
    private boolean resumedAfterVideoPlayback = false;
    private View.OnClickListener showSettingsScreen;
    private TouchInputBlocker userInputBlocker;
    /**
     * Receives focus, pause and resume events; its first callback restarts the main music track
     * and its second does nothing.
     */
    private ForegroundActivity musicPlayback = new ForegroundActivity(new Code0() {
        @Override
        public void invoke() {
            resumeMusic();
        }
    }, new Code0() {
        @Override
        public void invoke() {
        }
    });
    private View rootView;
    private PreferencesController preferencesController;
    private SdCardMountUnmountDetector sdCardMountedReceiver;

    /**
     * Builds the views and helpers, then chooses a startup path. A fresh launch that allows the
     * splash shows it and starts the content deploy. A restored instance, or a launch with the
     * splash extra set to false, shows the loading dialog instead and starts no deploy here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.finest("onCreate");

        commons.onCreate(
                GameUtils.getGoogleAnalyticsUid(this),
                "ScreenHomeActivity",
                GameUtils.getVersionNumbers(this));

        usageTracker = commons.getUsageTracker();
        setContentView(R.layout.screen_home);
        rootView = findViewById(R.screen_home.root_view);
        userInputBlocker = (TouchInputBlocker) findViewById(R.screen_home.user_input_blocker);
        gameState = new LocalGameState(this, GameUtils.getServerUrl(this));
        preferencesController = commons.getPreferencesController();

        // Routes every message on this handler into a Barrier that wraps showMainUi; Animations
        // gets the same handler so it can take part.
        splashScreenRemover = new Handler(new Barrier(showMainUi));
        animations = new Animations(this, splashScreenRemover);
        sdCardMountedReceiver = new SdCardMountUnmountDetector(this);
        // Storage mount changes re-run the availability checks, but only while the content overlay
        // is absent or hidden, so a running update's overlay is not disturbed.
        sdCardMountedReceiver.setListener(new MountUnmountListener() {
            public void sdCardMounted() {
                processMountUnmount();
            }

            public void sdCardUnMounted() {
                processMountUnmount();
            }

            private void processMountUnmount() {
                if (contentUpdateOverlay == null ||
                        !contentUpdateOverlay.visible()) {
                    checkIfGameCanWork();
                }
            }
        });

        // The home screen's settings buttons open preferences without blocking the intro video;
        // the overlay's settings button is built separately with blocking enabled.
        showSettingsScreen = getSettingsScreenLauncher(false);

        // Binds notifications to the server polling service once per installation, synchronously
        // in onCreate.
        final OncePerInstallation notificationsControllerRegistration =
                new OncePerInstallation(this, "notifications_controller_registration");
        notificationsControllerRegistration.runSync(new Code0() {
            public void invoke() {
                Utils.bindNotificationsToServerPollingService(ScreenHomeActivity.this);
            }
        });

        // Missing extra defaults to true, so a plain launch shows the splash.
        final String extraShowSplash = getPackageName() + ".util.extras.show_splash";
        boolean showSplash = getIntent().getBooleanExtra(extraShowSplash, true);

        if (savedInstanceState == null && showSplash) {
            showSplashScreen();
            runContentDeploy(ContentUpdateOverlay.AnimationDelay.DELAYED);
        } else {
            showProgressDialog();
        }

        // Created after the startup branch; this is enough because even the immediate message from
        // showProgressDialog is handled only after onCreate returns.
        buttons = new ButtonsSet(this);
    }

    /**
     * Cancels any deploy, update or video download still running when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.finest("onDestroy");

        commons.onDestroy();
        cancelContentUpdate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LOG.finest("onWindowFocusChanged: " + hasFocus);

        musicPlayback.onWindowFocusChanged(hasFocus);
    }

    /**
     * After state is saved, dialogs must not be shown, so showNoDialogs is raised until the next
     * onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        showNoDialogs = true;
    }

    /**
     * Unregisters the storage receiver, which checkIfGameCanWork registers again. It stops the
     * online-count polling, which is null until showMainUI runs, and pauses animations.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LOG.finest("onPause");

        paused = true;
        sdCardMountedReceiver.unregister();
        musicPlayback.onPause();
        commons.onPause();
        showNoDialogs = true;

        if (usersOnlineCountPanel != null)
            usersOnlineCountPanel.stopPoll();

        if (animations != null)
            animations.onPause();
    }

    /**
     * The two checks are independent. A restart result finishes this activity and starts the app's
     * root activity. Any result for the video request starts a new game, with no view, so no
     * haptic feedback is given.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (GameUtils.ACTIVITY_RESULT_RESTART_ISSUED == resultCode) {
            finish();
            GameUtils.startAppRootActivity(this);
        }

        if (REQUEST_VIDEO_PLAYBACK == requestCode) {
            resumedAfterVideoPlayback = true;
            launchGameScreen(null, ButtonDescription.BUTTON_NEW_GAME.getGameScreenPath());
        }
    }

    /**
     * Skips the UI refresh while the splash is on. splashScreenIsOn only turns false in
     * hideSplash, which follows showMainUI, so usersOnlineCountPanel and the button listeners
     * exist whenever that block runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LOG.finest("onResume");

        paused = false;
        commons.manualResumeAnalyticsTracking();

        if (newInstallationTrackingScheduled) {
            usageTracker.trackEvent(
                    "app.system",
                    "new.installation");
            newInstallationTrackingScheduled = false;
        }

        SoundsPlayer.setup(this, 2);
        SoundsPlayer.getInstance().setMusicDelay(0, 0);

        if (animations != null) {
            if (resumedAfterVideoPlayback) {
                // The delayed task checks paused again, because the activity may have paused
                // during the delay.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!paused)
                            animations.onResume();
                    }
                }, VERY_MAGIC_DELAY_FOR_THE_GALAXY_NEXUS);

                resumedAfterVideoPlayback = false;
            } else {
                animations.onResume();
            }
        }

        // Re-selects the button set on each resume, since login state can change in a game screen
        // or in settings.
        if (!splashScreenIsOn) {
            musicPlayback.onResume();

            usersOnlineCountPanel.beginPoll();
            choseButtonsSet();
            hapticFeedbackEnabled = preferencesController.isVibrationEnabled();
            buttons.setHapticFeedbackEnabled(hapticFeedbackEnabled);
            buttons.dropFocus();
            AndroidUiUtils.dropFocus(rootView);
            checkIfGameCanWork();
        }

        // Cleared last, so key events and dialogs are allowed again only after the resume work is
        // done.
        showNoDialogs = false;
    }

    /**
     * Builds a loading dialog that cannot be cancelled for LOADING_IS_IN_PROGRESS_MESSAGE; any
     * other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (LOADING_IS_IN_PROGRESS_MESSAGE == id) {
            ProgressDialog d = new ProgressDialog(this);
            d.setMessage(getString(R.string.dialog_loading_is_in_progress_message));
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
            dialog = d;
        }

        return dialog;
    }

    /**
     * While the input blocker is active, focus-moving keys are consumed and focus is dropped from
     * the root view. Otherwise an event is dispatched only when showNoDialogs is false; when it is
     * true the method returns false without dispatching.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean result;

        if (null != userInputBlocker &&
                userInputBlocker.isBlocking() &&
                UI_FOCUS_CONTROL_KEYS.contains(keyCode)) {
            AndroidUiUtils.dropFocus(rootView);

            result = true;
        } else
            result = !showNoDialogs && super.dispatchKeyEvent(event);

        return result;
    }

    /**
     * The logout item is enabled only while the local game state reports a login.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.screen_home_menu_logout).setEnabled(gameState.isLoggedIn());
        return true;
    }

    /**
     * No menu is created while the splash is on or while input is blocked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        if (splashScreenIsOn || null != userInputBlocker && userInputBlocker.isBlocking()) {
            result = false;
        } else {
            getMenuInflater().inflate(R.menu.menu_screen_home, menu);
            result = true;
        }

        return result;
    }

    /**
     * Logout drops the local game state, replaces the shown buttons with the logged-off set and
     * shows the need-login state. The legal item opens the "/agreement" game page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final String screenTracker = EVENTS_LABEL;

        switch (item.getItemId()) {
            case R.id.screen_home_menu_logout:
                LOG.fine("logging out");

                usageTracker.trackEvent("click.menu.context", "menu logout", screenTracker);

                gameState.drop();
                buttons.hideAllButtons();
                buttonsSetLoggedOff();
                ComponentsControl.showStateNeedLogin(this, ScreenGameExplorerActivity.class);
                break;
            case R.id.screen_home_menu_legal:
                usageTracker.trackEvent(
                        "click.menu.context",
                        "menu launch 'legal' page",
                        screenTracker);
                launchGameScreen(null, "/agreement");
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The Intent is built once per listener in its instance initializer. Its extras pass the main
     * music track and whether the settings screen must block an intro video launch. Request code 0
     * lets onActivityResult handle a restart result coming back from settings.
     */
    private View.OnClickListener getSettingsScreenLauncher(final boolean blockIntroPlayback) {
        return new View.OnClickListener() {
            private final Intent launchSettingsScreen;

            {
                launchSettingsScreen = new Intent(ScreenHomeActivity.this, ScreenPreferencesActivity.class);
                launchSettingsScreen.putExtra(
                        "com.talrotra.mf.ui.screens.preferences.current_music_track",
                        R.raw.mferma_main_theme
                );
                launchSettingsScreen.putExtra(
                        "com.talrotra.mf.ui.screens.preferences.extras.block_intro_video_launch",
                        blockIntroPlayback
                );
            }

            public void onClick(View view) {
                usageTracker.trackEvent("click.button", "settings", EVENTS_LABEL);

                performHapticFeedback(view);

                // Called before settings start; the same call precedes starting a game screen in
                // launchGameScreen.
                SoundsPlayer.getInstance().ignoreNextMusicStop();
                startActivityForResult(launchSettingsScreen, 0);
            }
        };
    }

    /**
     * Cancels each stage that is present but leaves the fields set; the completion callbacks read
     * cancelled() and clear the fields.
     */
    private void cancelContentUpdate() {
        if (introVideoDownload != null)
            introVideoDownload.cancel();
        if (contentUpdater != null)
            contentUpdater.cancel();
        if (contentDeploy != null)
            contentDeploy.cancel();
    }

    /**
     * The splash itself is already in the layout; this only raises the flag and schedules the
     * remover message after SPLASH_TIME_MILLISECONDS, which is 2000 ms.
     */
    private void showSplashScreen() {
        LOG.fine("showing splash");

        splashScreenIsOn = true;
        splashScreenRemover.sendEmptyMessageDelayed(0, SPLASH_TIME_MILLISECONDS);
    }

    /**
     * Sends the remover message at once, swaps the splash image for the static background with its
     * color, and shows the loading dialog unless dialogs are suppressed.
     */
    private void showProgressDialog() {
        LOG.fine("showing progress dialog");

        splashScreenRemover.sendEmptyMessage(0);
        splashScreenIsOn = true;

        ImageView splashScreen = (ImageView) findViewById(R.screen_home.splash);
        splashScreen.setImageResource(R.drawable.screen_home_static_back);
        splashScreen.setBackgroundColor(getResources().getColor(R.color.screen_home_splash_back_farm));

        if (!showNoDialogs) {
            showDialog(LOADING_IS_IN_PROGRESS_MESSAGE);
            progressDialogIsOn = true;
        }
    }

    /**
     * Registers the storage receiver, since onPause unregisters it, then checks connectivity and
     * writable external storage. If either is missing it shows the can't-work message, blocks
     * input, and hides a visible update overlay after marking the update as scheduled.
     */
    private void checkIfGameCanWork() {
        sdCardMountedReceiver.register();

        final boolean connectedToInternet = AndroidSystemUtils.isConnectedToInternet(this);
        final boolean sdCardAvailable = AndroidSystemUtils.isExternalStorageWritable();

        if (!connectedToInternet || !sdCardAvailable) {
            // With internet present but no SD card, for example, the label reads "game can't work:
            // connectedToInternet=true sdCardAvailable=false".
            usageTracker.trackEvent(
                    "exception.expected",
                    String.format("game can't work: connectedToInternet=%b sdCardAvailable=%b",
                            connectedToInternet,
                            sdCardAvailable),
                    EVENTS_LABEL);

            findViewById(R.screen_home.no_internet_message).setVisibility(View.VISIBLE);
            userInputBlocker.block();
            cantWorkMessageIsOn = true;

            if (contentUpdateOverlay != null && contentUpdateOverlay.visible()) {
                contentUpdateScheduled = true;
                contentUpdateOverlay.hide();
            }

            setupCantWorkOverlayUI(connectedToInternet, sdCardAvailable);
        } else {
            findViewById(R.screen_home.no_internet_message).setVisibility(View.GONE);
            cantWorkMessageIsOn = false;

            // A scheduled update restarts the whole deploy with a delayed overlay animation, unless
            // a stage of the hidden update still runs: that stage gets its overlay back instead.
            // Without a scheduled update, input stays blocked only while the overlay is visible.
            if (contentUpdateScheduled) {
                contentUpdateScheduled = false;
                if (contentUpdater != null || introVideoDownload != null
                        || (contentDeploy != null && !contentDeploy.cancelled()))
                    contentUpdateOverlay.showInDefaultState(ContentUpdateOverlay.AnimationDelay.IMMEDIATE);
                else
                    runContentDeploy(ContentUpdateOverlay.AnimationDelay.DELAYED);
            } else
                userInputBlocker.setBlockingState(
                        null != contentUpdateOverlay &&
                                contentUpdateOverlay.visible());
        }
    }

    /**
     * The wireless-settings and refresh buttons appear only when the internet is missing. With
     * both causes, the text holds the no-internet message, a newline, then the no-SD-card message.
     */
    private void setupCantWorkOverlayUI(
            final boolean connectedToInternet,
            final boolean sdCardAvailable) {
        final TextView causeDescription =
                (TextView) findViewById(R.screen_home.cant_work_message);
        final StringBuilder text = new StringBuilder();

        if (!connectedToInternet) {
            text.append(getString(R.string.no_internet_message));

            findViewById(R.screen_home.open_wireless_settings_button).setVisibility(View.VISIBLE);
            findViewById(R.screen_home.refresh_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.screen_home.open_wireless_settings_button).setVisibility(View.GONE);
            findViewById(R.screen_home.refresh_button).setVisibility(View.GONE);
        }

        if (!sdCardAvailable) {
            if (text.length() > 0)
                text.append('\n');

            text.append(getString(R.string.no_sdcard_message));
        }

        causeDescription.setText(text);
    }

    /**
     * Hides every button first, so nothing from the previous set stays visible after the login
     * state changes.
     */
    private void choseButtonsSet() {
        buttons.hideAllButtons();

        if (gameState.isLoggedIn()) {
            LOG.fine("logged in");
            buttonsSetLoggedIn();
        } else {
            LOG.fine("not authorized");
            buttonsSetLoggedOff();
        }
    }

    private void buttonsSetLoggedOff() {
        buttons.showButton(ButtonDescription.BUTTON_NEW_GAME);
        buttons.showButton(ButtonDescription.BUTTON_LOGIN);
        buttons.showButton(ButtonDescription.BUTTON_SETTINGS_LOGGED_OFF);
    }

    private void buttonsSetLoggedIn() {
        buttons.showButton(ButtonDescription.BUTTON_CONTINUE);
        buttons.showButton(ButtonDescription.BUTTON_MY_PASSPORT);
        buttons.showButton(ButtonDescription.BUTTON_SETTINGS_LOGGED_IN);
        buttons.showButton(ButtonDescription.BUTTON_HELP);

        // the exit button is left out on small-density screens that also show the status bar
        if (!(AndroidSystemUtils.deviceHasSmallDensity(this) &&
                preferencesController.isStatusBarEnabled())) {
            buttons.showButton(ButtonDescription.BUTTON_EXIT_LOGGED_IN);
        }
    }

    /**
     * Marks the game as updating and keeps the screen on; the controller's cleanup clears both. On
     * first use it builds the overlay, with a retry that re-runs this deploy immediately, a
     * settings button that blocks the intro video, and a cancel button that cancels every running
     * stage.
     */
    private void runContentDeploy(final ContentUpdateOverlay.AnimationDelay delay) {
        LOG.fine("launching content update");

        GameUtils.setGameUpdatingFlag(this, true);
        AndroidSystemUtils.keepScreenOn(this, true);

        if (contentUpdateOverlay == null) {
            contentUpdateOverlay = new ContentUpdateOverlay(
                    this,
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            performHapticFeedback(view);
                            runContentDeploy(ContentUpdateOverlay.AnimationDelay.IMMEDIATE);
                        }
                    });
            contentUpdateOverlay.enableFeatureSettingsButton(getSettingsScreenLauncher(true));
            contentUpdateOverlay.showCancelButton(new View.OnClickListener() {
                public void onClick(View view) {
                    performHapticFeedback(view);
                    cancelContentUpdate();
                }
            });
        }

        contentUpdateOverlay.showInDefaultState(delay);

        // Input stays blocked until the overlay controller or checkIfGameCanWork releases it.
        userInputBlocker.block();
        AndroidUiUtils.dropFocus(rootView);

        final File cacheFolder = GameUtils.getHtmlCacheConfig(this).getBaseCacheFolder();
        // Copies the bundled cache folder named in resources and "cache/common" from the app's
        // assets into the HTML cache base folder.
        final String[] assets = new String[]{
                getString(R.string.bundled_cache_folder), "cache/common"};

        contentDeploy = new InAppCacheDeploy(this, assets, cacheFolder);

        if (contentDeploy.hasNotRunYet())
            newInstallationTrackingScheduled = true;

        // The UI-thread callback continues to runContentUpdate unless the deploy was cancelled, in
        // which case it clears the updating flag and shows a cancelled error with a retry. The
        // third callback writes the fresh-installation flag synchronously with commit when the
        // deploy invokes it; runContentUpdate reads that flag.
        contentDeploy.perform(
                DroidFarmApplication.getAppWideThreadPool(this),
                new UIThreadCode0() {
                    public void invoke() {
                        if (!contentDeploy.cancelled()) {
                            contentDeploy = null;
                            runContentUpdate();
                        } else {
                            GameUtils.setGameUpdatingFlag(ScreenHomeActivity.this, false);
                            contentUpdateOverlay.reportError(
                                    Collections.singleton(CachingIssue.ISSUE_CANCELLED));
                            contentUpdateOverlay.showUpdateRetryUI();
                        }
                    }
                },
                new Code0() {
                    public void invoke() {
                        final SharedPreferences preferences =
                                GameUtils.getAppFlagsStorage(ScreenHomeActivity.this);
                        preferences
                                .edit()
                                .putBoolean(
                                        "com.talrotra.mf.app.1-0.fresh.installation",
                                        true)
                                .commit();
                    }
                });
    }

    /**
     * The intro video is used only from API level 9 (Gingerbread) up; below that, canRunGame does
     * not wait for it.
     */
    private boolean canPlayIntroVideo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * A null field counts as failure. The success callback also nulls the field, but it sets the
     * video-downloaded flag first, so canRunGame is already true in that case.
     */
    private boolean introVideoDownloadFailed() {
        return introVideoDownload == null;
    }

    /**
     * Starts the intro video marked as user-launched; its result returns under
     * REQUEST_VIDEO_PLAYBACK.
     */
    private void showIntroVideo() {
        final Intent i = new Intent(this, ScreenIntroVideoActivity.class);
        i.putExtra("com.talrotra.mf.ui.screens.video.extras.launched_by_user", true);
        startActivityForResult(i, REQUEST_VIDEO_PLAYBACK);
    }

    /**
     * Picks the incremental updater when the APK bundles a cache, when an earlier update
     * succeeded, or when the fresh-installation flag is missing. For example, a first install of
     * an APK without a bundled cache has the fresh flag true and no incremental flag, so it
     * downloads the whole cache. handleFinishedWell then sets the incremental flag, so later runs
     * are incremental.
     */
    private void runContentUpdate() {
        final int clientApiVersion = GameUtils.getClientApiVersion(this);
        final ExecutorService threadPool = DroidFarmApplication.getAppWideThreadPool(this);
        final boolean fresh10Installation =
                GameUtils
                        .getAppFlagsStorage(this)
                        .getBoolean("com.talrotra.mf.app.1-0.fresh.installation", false);

        final boolean oldApkAfterUpdate = !fresh10Installation;
        final boolean needIncrementalUpdate =
                GameUtils
                        .getAppFlagsStorage(this)
                        .getBoolean("com.talrotra.mf.app.need_incremental_update", false);

        if (getResources().getBoolean(R.bool.apk_has_bundled_cache) ||
                needIncrementalUpdate ||
                oldApkAfterUpdate) {
            contentUpdater = new IncrementalHtmlCacheUpdater(
                    this,
                    usageTracker,
                    threadPool,
                    clientApiVersion);
            contentUpdateOverlay.showExplanation(R.string.html_content_update_explanation);
        } else {
            contentUpdater = new WholeHtmlCacheUpdater(
                    this,
                    usageTracker,
                    threadPool,
                    null,
                    clientApiVersion);
            contentUpdateOverlay.showExplanation(R.string.html_content_download_explanation);
        }

        // The video download runs alongside the HTML update; each completion handler checks
        // whether the other has finished.
        launchVideoDownloadIfNeed(threadPool);

        // Ties update progress to the overlay and the input blocker; the overrides below supply
        // cleanup, the run condition and the success handling.
        contentUpdateOverlayController = new ContentUpdateOverlayController(
                contentUpdateOverlay,
                userInputBlocker) {
            {
                doNotSelectFirstTimeUpdate();
            }

            // Setting contentUpdater to null is how the video callbacks learn that the HTML update
            // has finished.
            @Override
            protected void cleanup() {
                GameUtils.setGameUpdatingFlag(ScreenHomeActivity.this, false);
                AndroidSystemUtils.keepScreenOn(ScreenHomeActivity.this, false);
                contentUpdater = null;
            }

            // The game may run once the update finishes, unless the device can play the intro
            // video and it has not been downloaded yet.
            @Override
            protected boolean canRunGame() {
                return !canPlayIntroVideo() ||
                        GameUtils
                                .getAppFlagsStorage(ScreenHomeActivity.this)
                                .getBoolean("com.talrotra.mf.app.video_downloaded", false);
            }

            // Records success as usual, then either offers a retry that restarts the video
            // download, or shows the overlay tracking the download that is still running.
            @Override
            protected void handleFinishedWellButCantRun() {
                handleFinishedWell();

                if (introVideoDownloadFailed()) {
                    contentUpdateOverlay.setOnRetryButtonListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            performHapticFeedback(view);
                            launchVideoDownloadIfNeed(threadPool);
                            contentUpdateOverlay
                                    .showInDefaultState(
                                            ContentUpdateOverlay.AnimationDelay.IMMEDIATE);
                        }
                    });
                    contentUpdateOverlay.showUpdateRetryUI();
                } else {
                    contentUpdateOverlay
                            .showInDefaultState(ContentUpdateOverlay.AnimationDelay.IMMEDIATE);
                    contentUpdateOverlay.showExplanation(R.string.video_download_progress_title);
                    introVideoDownload.showProgress(contentUpdateOverlay);
                }
            }

            // Sets the flag that makes later updates incremental, then dispatches pending
            // analytics.
            @Override
            protected void handleFinishedWell() {
                final SharedPreferences preferences =
                        GameUtils.getAppFlagsStorage(ScreenHomeActivity.this);
                preferences
                        .edit()
                        .putBoolean("com.talrotra.mf.app.need_incremental_update", true).commit();
                commons.dispatchAnalytics();
            }
        };

        contentUpdater.run(
                GameUtils.getHtmlCacheConfig(this),
                contentUpdateOverlayController,
                new ContentUpdateNotification(this));
    }

    /**
     * Starts a download only on devices that can play the video and when the downloaded flag is
     * not set; otherwise introVideoDownload keeps its current value.
     */
    private void launchVideoDownloadIfNeed(final ExecutorService threadPool) {
        final boolean videoDownloaded =
                GameUtils
                        .getAppFlagsStorage(this)
                        .getBoolean("com.talrotra.mf.app.video_downloaded", false);

        if (canPlayIntroVideo() && !videoDownloaded) {
            introVideoDownload = new IntroVideoDownload(this, threadPool);
            introVideoDownload.download(
                    new OnUIThreadCode0Executor(this) {
                        // Sets the downloaded flag before clearing the field. If the HTML update
                        // has already finished, it shows success and passes control back to the
                        // controller's finishing path.
                        public void onUIThread() {
                            GameUtils.setIntroVideoDownloadedFlag(ScreenHomeActivity.this, true);
                            introVideoDownload = null;

                            if (null == contentUpdater) {
                                contentUpdateOverlay.showSuccessUI(new Code0() {
                                    public void invoke() {
                                        contentUpdateOverlayController.handleFinishedWellInternal();
                                    }
                                });
                            }
                        }
                    },
                    new OnUIThreadCode0Executor(this) {
                        // On failure the field is cleared. The error and retry UI are shown here
                        // only if the HTML update has finished; otherwise the controller handles
                        // it when the update ends.
                        public void onUIThread() {
                            usageTracker.trackEvent(
                                    "exception.expected",
                                    "video download failure");

                            introVideoDownload = null;

                            if (contentUpdater == null) {
                                contentUpdateOverlay.reportError(
                                        Collections.singleton(CachingIssue.ISSUE_UNKNOWN));
                                contentUpdateOverlay.showUpdateRetryUI();
                            }
                        }
                    },
                    new OnUIThreadCode0Executor(this) {
                        // On cancellation a cancelled error is reported, unless the overlay
                        // already shows an error.
                        public void onUIThread() {
                            if (!contentUpdateOverlay.reportingError()) {
                                contentUpdateOverlay.reportError(
                                        Collections.singleton(CachingIssue.ISSUE_CANCELLED));
                                contentUpdateOverlay.showUpdateRetryUI();
                            }
                        }
                    });
        }
    }

    /**
     * Run through the Barrier on splashScreenRemover. It builds the main UI, which includes the
     * availability check, so cantWorkMessageIsOn is current here. If the game cannot work yet,
     * content work is scheduled to start once checkIfGameCanWork succeeds, then the splash fades
     * out.
     */
    private final Code0 showMainUi = new Code0() {
        public void invoke() {
            showMainUI();

            if (cantWorkMessageIsOn) {
                contentUpdateScheduled = true;
            }

            fadeOutAnimation();
        }

        private void fadeOutAnimation() {
            final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
            fadeOutAnimation.setDuration(SPLASH_FADE_TIME_MILLISECONDS);

            final Animation.AnimationListener animationList = new AnimationListenerAdapter() {
                public void onAnimationEnd(Animation aAnimation) {
                    hideSplash();
                }
            };

            fadeOutAnimation.setAnimationListener(animationList);

            final ImageView splashScreen = (ImageView) findViewById(R.screen_home.splash);
            splashScreen.startAnimation(fadeOutAnimation);
        }
    };

    /**
     * Removes the loading dialog if it was shown and logs any failure from that. The finally block
     * resets the flag either way, and then the panel, the buttons and the availability check are
     * set up in that order.
     */
    private void showMainUI() {
        LOG.fine("showing main UI");

        try {
            if (progressDialogIsOn) {
                removeDialog(LOADING_IS_IN_PROGRESS_MESSAGE);
            }
        } catch (Throwable ignored) {
            LOG.info("failed to show dialog: " + ignored);
        } finally {
            progressDialogIsOn = false;
        }

        initUiDependantStuff();
        prepareButtons();
        checkIfGameCanWork();
    }

    /**
     * Music starts here only if the activity is in the foreground; otherwise onResume starts it
     * through musicPlayback.
     */
    private void hideSplash() {
        findViewById(R.screen_home.splash).setVisibility(View.GONE);
        splashScreenIsOn = false;

        if (!paused)
            resumeMusic();
    }

    /**
     * Listeners must be attached and animations prepared before a set is chosen, because choosing
     * makes buttons visible.
     */
    private void prepareButtons() {
        setupButtonsListeners();
        animations.prepareButtonsAnimation(this, buttons.getButtons());
        choseButtonsSet();
    }

    /**
     * Creates the online-users panel and starts polling; onPause stops it and onResume starts it
     * again.
     */
    private void initUiDependantStuff() {
        final TextView onlineUsersCountView =
                (TextView) findViewById(R.screen_home.users_online_count);
        final TextView onlineUsersCountLabel =
                (TextView) findViewById(R.screen_home.users_online_count_label);
        final String url = GameUtils.getOnlineUsersCountUrl(this);
        usersOnlineCountPanel = new OnlineUsersCountPanel(
                url,
                this,
                onlineUsersCountView,
                onlineUsersCountLabel);
        usersOnlineCountPanel.beginPoll();
    }

    private void resumeMusic() {
        SoundsPlayer
                .getInstance()
                .playMusicTrack(this, R.raw.mferma_main_theme);
    }

    /**
     * Attaches the specific listeners first. The loop at the end then gives every button whose
     * description has a game screen path, except new game, a listener that opens that path,
     * replacing any listener set earlier on that button.
     */
    private void setupButtonsListeners() {
        setupCantWorkOverlayListeners();

        buttons
                .getTouchHandler(ButtonDescription.BUTTON_EXIT_LOGGED_IN)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        usageTracker.trackEvent("click.button", "exit", EVENTS_LABEL);

                        performHapticFeedback(view);
                        finish();
                    }
                });

        buttons
                .getTouchHandler(ButtonDescription.BUTTON_SETTINGS_LOGGED_IN)
                .setOnClickListener(showSettingsScreen);

        buttons
                .getTouchHandler(ButtonDescription.BUTTON_SETTINGS_LOGGED_OFF)
                .setOnClickListener(showSettingsScreen);

        buttons
                .getTouchHandler(ButtonDescription.BUTTON_NEW_GAME)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The first new game on a device that supports video plays the intro; the
                        // played flag is saved as soon as playback starts, and the game opens from
                        // onActivityResult.
                        if (canPlayIntroVideo() && playingVideoFirstTime()) {
                            showIntroVideo();
                            saveVideoPlayed();
                        } else {
                            launchGameScreen(null, ButtonDescription.BUTTON_NEW_GAME.getGameScreenPath());
                        }
                    }

                    private void saveVideoPlayed() {
                        getSharedPreferences(
                                VIDEO_WAS_PLAYED_FLAG_STORE,
                                MODE_PRIVATE)
                                .edit()
                                .putBoolean(VIDEO_WAS_PLAYED_FLAG, true)
                                .commit();
                    }

                    private boolean playingVideoFirstTime() {
                        return !getSharedPreferences(
                                VIDEO_WAS_PLAYED_FLAG_STORE,
                                MODE_PRIVATE)
                                .getBoolean(VIDEO_WAS_PLAYED_FLAG, false);
                    }
                });

        // pathToExplore is final per iteration, so each listener keeps its own button's path.
        for (final Button button : buttons.getButtons()) {
            final ButtonDescription pathToExplore = button.getDescription();

            if (pathToExplore.getGameScreenPath() != null &&
                    pathToExplore != ButtonDescription.BUTTON_NEW_GAME) {
                button
                        .getTouchHandler()
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                launchGameScreen(view, pathToExplore.getGameScreenPath());
                            }
                        });
            }
        }
    }

    /**
     * A null view means the call did not come from a click, so no haptic feedback is given. The
     * Intent marks the launch as coming from the home screen and passes this class, and it is
     * started for a result so a restart request can return here.
     */
    private void launchGameScreen(final View view, final String path) {
        usageTracker.trackEvent("click.button", " -> " + path, EVENTS_LABEL);
        LOG.fine("showing game UI page: " + path);

        if (null != view)
            performHapticFeedback(view);

        SoundsPlayer.getInstance().ignoreNextMusicStop();
        final Intent launchGameExplorer =
                ScreenGameExplorerActivity.createGoToScreenIntent(this, path, true);
        launchGameExplorer.putExtra(
                getPackageName() + ".ui.screens.game.extras.came_from_home_screen_flag",
                true);
        launchGameExplorer.putExtra(
                getPackageName() + ".ui.screens.game.extras.home_screen_class",
                ScreenHomeActivity.class);
        startActivityForResult(launchGameExplorer, 0);
    }

    /**
     * Wires the can't-work overlay: one button opens the system wireless settings, and refresh
     * re-runs checkIfGameCanWork.
     */
    private void setupCantWorkOverlayListeners() {
        findViewById(R.screen_home.open_wireless_settings_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        usageTracker.trackEvent(
                                "click.button",
                                "open wireless settings",
                                EVENTS_LABEL);

                        performHapticFeedback(view);
                        AndroidSystemUtils.openWirelessSettings(ScreenHomeActivity.this);
                    }
                });

        findViewById(R.screen_home.refresh_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        usageTracker.trackEvent(
                                "click.button",
                                "check wireless connection again",
                                EVENTS_LABEL);

                        performHapticFeedback(view);
                        checkIfGameCanWork();
                    }
                });
    }

    /**
     * Vibrates with the virtual-key pattern only while the vibration preference was enabled at the
     * last resume.
     */
    private void performHapticFeedback(final View source) {
        if (hapticFeedbackEnabled)
            source.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
