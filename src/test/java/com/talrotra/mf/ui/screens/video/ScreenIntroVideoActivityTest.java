package com.talrotra.mf.ui.screens.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.talrotra.lib.ui.explorer.GameExplorer;
import com.talrotra.mf.R;
import com.talrotra.mf.ui.screens.game.ScreenGameExplorerActivity;
import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** New game the first time plays the intro video full screen with a Skip button, then the game. */
@RunWith(RobolectricTestRunner.class)
public class ScreenIntroVideoActivityTest {

    /**
     * Gets every MediaPlayer created once the create listener is set; the test later picks the one
     * whose data source is the intro file.
     */
    private final List<MediaPlayer> videoPlayers = new CopyOnWriteArrayList<>();

    @Test
    public void firstNewGamePlaysTheVideoUntilSkipThenOpensStart() throws Exception {
        // Serves files from stubs/server-data on port 80; the finally block stops it, so a failed
        // assertion still frees the port.
        GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
        server.start();
        try {
            ActivityController<? extends Activity> homeController = AppRun.launch();
            Activity home = homeController.get();
            Application app = home.getApplication();
            // the content update brings the video from the server
            assertTrue(AppRun.driveUntil(20000, () -> home.findViewById(R.screen_home.splash).getVisibility() == View.GONE
                    && GameUtils.getAppFlagsStorage(app).getBoolean(GameUtils.APP_FLAG_VIDEO_DOWNLOADED, false)));
            File video = GameUtils.getIntroVideoPath(app);
            // Comparing bytes proves the stored file is the server's intro.mp4, not just some file
            // at that path.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/content/video/intro.mp4").toPath()), Files.readAllBytes(video.toPath()));
            // Android's player would find a playable 5 s video in that file
            DataSource videoSource = DataSource.toDataSource(app, Uri.fromFile(video));
            // MediaInfo(5000, 0) is a 5000 ms duration with no preparation delay; the shadow
            // player only knows data sources registered this way.
            ShadowMediaPlayer.addMediaInfo(videoSource, new ShadowMediaPlayer.MediaInfo(5000, 0));
            // Set before New game is pressed, so the player the video activity creates is caught.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> videoPlayers.add(player));

            home.findViewById(R.screen_home.button_new_game).performClick();
            // Robolectric does not run the activity that home starts; it only records the intent,
            // which play then starts by hand.
            Intent playback = shadowOf(app).getNextStartedActivity();
            assertEquals(ScreenIntroVideoActivity.class.getName(), playback.getComponent().getClassName());
            ActivityController<? extends Activity> controller = play(playback);
            Activity activity = controller.get();
            // full screen: the video and its Skip button only
            assertEquals(Arrays.asList(app.getString(R.string.screen_intro_skip_button_text)), AppRun.visibleTexts(activity));

            // get() throws if no created player was opened on the intro file.
            MediaPlayer player = videoPlayers.stream().filter(p -> videoSource.equals(shadowOf(p).getDataSource())).findFirst().get();
            assertTrue(player.isPlaying());
            viewWithText(activity, app.getString(R.string.screen_intro_skip_button_text)).performClick();
            assertTrue(activity.isFinishing());
            // Robolectric does not run the lifecycle of a finishing activity; once destroyed, the
            // player must be in END, that is, released.
            controller.pause().stop().destroy(); // as Android does with a finishing activity, then the result goes back
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            // A cancelled result with no data must still lead home on to the game.
            shadowOf(home).receiveResult(playback, Activity.RESULT_CANCELED, null);
            assertGameOnStart(app, shadowOf(app).getNextStartedActivity());

            // the second time New game goes straight to the game
            home.findViewById(R.screen_home.button_new_game).performClick();
            assertGameOnStart(app, shadowOf(app).getNextStartedActivity());
            homeController.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void missingVideoSaysItCanNotPlayAndMovesOn() throws Exception {
        Application app = AppRun.device();
        // the intent the home screen's New game builds (ScreenHomeActivity.showIntroVideo)
        Intent intent = new Intent(app, ScreenIntroVideoActivity.class);
        // The extra's key is spelled out in full as the home screen puts it.
        intent.putExtra("com.talrotra.mf.ui.screens.video.extras.launched_by_user", true);

        Activity activity = play(intent).get();

        // The device from AppRun.device() has no downloaded video, so the activity can only show
        // this toast and finish.
        assertEquals(app.getString(R.string.can_not_play_video), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Sets the activity up, fires surfaceCreated on its shown SurfaceViews so playback has a
     * surface, then runs the main looper for 100 ms so posted work runs.
     */
    private ActivityController<? extends Activity> play(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = AppRun.start(intent);
        AppRun.createSurfaces(controller.get());
        AppRun.drive(100);
        return controller;
    }

    private static void assertGameOnStart(Application app, Intent next) {
        assertEquals(ScreenGameExplorerActivity.class.getName(), next.getComponent().getClassName());
        // The page key is the package name followed by GameExplorer's suffix.
        assertEquals("/start", next.getStringExtra(app.getPackageName() + GameExplorer.EXTRA_SUFFIX_PAGE_TO_SHOW));
    }

    private static View viewWithText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text as a case-insensitive substring; get(0) throws if nothing
        // matches.
        return views.get(0);
    }
}
