/*
 * Plays the intro video through a shared playback helper, styled with this app's skip button,
 * failure text and colours. The helper is configured differently depending on whether the user
 * asked for the video. The screen closes itself whenever it is paused.
 */
package com.talrotra.mf.ui.screens.video;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.ui.elements.VideoPlaybackActivityImpl;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.mf.R;
import com.talrotra.mf.ui.screens.home.ScreenHomeActivity;
import com.talrotra.mf.util.GameUtils;

public final class ScreenIntroVideoActivity extends Activity
{
    public static final String EXTRA_LAUNCHED_BY_USER_REQUEST = "com.talrotra.mf.ui.screens.video.extras.launched_by_user";

    private VideoPlaybackActivityImpl impl = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Activity activity = this;
        final PreferencesController preferences = new PreferencesController(this);

        // Applies the user's status bar preference before any content is created.
        AndroidSystemUtils.enableStatusBar(activity, preferences.isStatusBarEnabled());

        // The extra defaults to false, so a launch without it takes the second branch and hands
        // the helper ScreenHomeActivity as its follow-up screen.
        final boolean launchedByUser = getIntent().getBooleanExtra(EXTRA_LAUNCHED_BY_USER_REQUEST, false);
        if (launchedByUser)
        {
            // A user-requested replay passes no follow-up activity and false for the last flag,
            // unlike the automatic launch below.
            impl = new VideoPlaybackActivityImpl(this, null, new FileSource(GameUtils.getIntroVideoPath(this)), false);
        }
        else
        {
            impl = new VideoPlaybackActivityImpl(this, ScreenHomeActivity.class, new FileSource(GameUtils.getIntroVideoPath(this)), true);
        }

        VideoPlaybackActivityImpl.Resources resources = new VideoPlaybackActivityImpl.Resources();
        resources.setFailTextMessage(R.string.can_not_play_video);
        resources.setSkipButtonMarginsHorizontal(R.dimen.screen_intro_skip_button_margin_horizontal);
        resources.setSkipButtonMarginsVertical(R.dimen.screen_intro_skip_button_margin_vertical);
        resources.setSkipButtonText(R.string.screen_intro_skip_button_text);
        resources.setSkipButtonTextColor(Color.WHITE);
        resources.setSkipButtonImageResource(R.drawable.screen_intro_video_skip_button);
        resources.setBackgroundColor(Color.BLACK);

        impl.onCreate(resources, 0);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The helper is paused before finish(), so leaving the screen for any reason ends it
        // rather than keeping a half-played video around.
        impl.onPause();
        finish();
    }
}
