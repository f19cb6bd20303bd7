package com.talrotra.lib.ui;

import android.app.Activity;
import android.media.AudioManager;

import com.talrotra.lib.core.audio.SoundsPlayer;
import com.talrotra.lib.game.ForegroundActivity;
import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.delegate.Code0;

import java.util.logging.Logger;

/**
 * A helper class for various purposes and over various activities:
 * <UL>
 *     <LI>Allows play sound tracks without collisions with activities life cycle</LI>
 *     <LI>Wraps {@link UsageTracker} initialization etc</LI>
 *     <LI>etc.</LI>
 * </UL>
 *
 */
public final class ActivityCommons
{
    // special value of music track being passed to "onResume" method
    // causes currently  playing music track (if any) to be stopped
    public static final int MUSIC_TRACK_STOP = -1;
    /**
     * Leaves current playback as it is; any value other than this and MUSIC_TRACK_STOP is taken as
     * a track number.
     */
    public static final int MUSIC_TRACK_DO_NOTHING = 0;


    public static final int RESULT_CODE_SERVER_CHANGED = 4;

    private static final String LOG_TAG = ActivityCommons.class.getName();
    private static final Logger LOG = Logger.getLogger( LOG_TAG );

    /**
     * Activity instance this object itself associated with
     */
    private final Activity host;

    /**
     * Capacity of sound pools passed to {@link SoundsPlayer}
     */
    private final int soundPoolsCapacity;

    /**
     * Preferences controller object for host activity
     */
    private PreferencesController preferencesController;

    /**
     * A screen name reported to {@link UsageTracker} on resume.
     * May be null
     */
    private String screenName;

    /**
     * Track number to be issued after host {@link Activity#onResume}
     */
    private int issuedMusicTrack;

    /**
     * A music playing background activity implementation
     */
    private ForegroundActivity musicPlayback = new ForegroundActivity(
            new Code0()
            {
                @Override
                public void invoke()
                {
                    // Every SoundsPlayer call in this class locks the object returned by
                    // getInstance, so these calls do not interleave.
                    synchronized ( SoundsPlayer.getInstance() )
                    {
                        // issuedMusicTrack is read when the delegate runs, so it picks up the
                        // value onResume stored just before.
                        SoundsPlayer.getInstance().playMusicTrack( host, issuedMusicTrack );
                    }
                    LOG.fine( "SoundsPlayer: track playing issued" );
                }
            },
            new Code0()
            {
                @Override
                public void invoke()
                {
                    synchronized ( SoundsPlayer.getInstance() )
                    {
                        SoundsPlayer.getInstance().stopMusicTrack();
                    }
                }
            }
    );


    // usage analytics
    private UsageTracker tracker;


    /**
     * Creates helper bound to the host activity
     * @param host - activity instance this created instance itself belongs to
     * @param soundsPoolCapacity - capacity of sound pools this class will issue
     */
    public ActivityCommons( Activity host, int soundsPoolCapacity )
    {
        if ( host == null )
            throw new IllegalArgumentException( "'host' must be non-null reference" );
        if ( soundsPoolCapacity <= 0 )
            throw new IllegalArgumentException(
                    soundsPoolCapacity + " is invalid number for sound pools capacity"
            );
        this.host = host;
        this.soundPoolsCapacity = soundsPoolCapacity;
    }


    public void onWindowFocusChanged( boolean hasFocus )
    {
        LOG.finest( "onWindowFocusChanged: " + hasFocus );

        // Focus changes go to the playback helper along with pause and resume.
        musicPlayback.onWindowFocusChanged( hasFocus );
    }

    public void onCreate( String googleAnalyticsKey, String version )
    {
        onCreate( googleAnalyticsKey, null, version );
    }


    public void onCreate( String googleAnalyticsKey, String enteredScreenName, String version )
    {
        LOG.finest( "onCreate" );

        screenName = enteredScreenName;

        // Also done in onResume, so the player is set up again whenever the host comes back.
        SoundsPlayer.setup( host, soundPoolsCapacity  );
        LOG.fine( "SoundsPlayer set up" );

        // Hardware volume keys adjust the music stream while this activity is shown.
        host.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Without a key the tracker stays null, and every tracker use below checks for that.
        if ( googleAnalyticsKey != null )
        {
            tracker = new UsageTracker( host, googleAnalyticsKey, version );
        }

        // May already exist if getPreferencesController was called before onCreate.
        if ( preferencesController == null )
        {
            preferencesController = new PreferencesController( host );
        }

        // Needs the preferences controller, hence created just above.
        AndroidSystemUtils.enableStatusBar( host, preferencesController.isStatusBarEnabled() );
    }

    public void onDestroy()
    {
        LOG.finest( "onDestroy" );
    }

    public void onPause()
    {
        LOG.finest( "onPause" );

        musicPlayback.onPause();

        if ( tracker != null )
            tracker.onHostActivityPause();
    }


    public void onBackPressed( boolean willContinuePlayMusic )
    {
        LOG.finest( "onBackPressed" );
        if ( willContinuePlayMusic )
        {
            synchronized( SoundsPlayer.getInstance() )
            {
                // Lets music keep playing across the next stop request, for example when leaving
                // to another activity that uses the same track.
                SoundsPlayer.getInstance().ignoreNextMusicStop();
            }
        }
    }


    public void onResume( int musicTrackNeeded )
    {
        LOG.finest( "onResume" );

        SoundsPlayer.setup( host, soundPoolsCapacity  );
        LOG.fine( "SoundsPlayer set up" );

        if ( MUSIC_TRACK_STOP == musicTrackNeeded /* stop */ )
        {
            synchronized ( SoundsPlayer.getInstance() )
            {
                SoundsPlayer.getInstance().stopMusicTrack();
            }
        }
        else if ( MUSIC_TRACK_DO_NOTHING == musicTrackNeeded /* nothing */ )
        {
            // do nothing
        }
        else
        {
            // Must be stored before musicPlayback.onResume, since the start delegate reads it.
            issuedMusicTrack = musicTrackNeeded;
            musicPlayback.onResume();
        }

        // Runs for every music option, including stop and do nothing.
        manualResumeAnalyticsTracking();
    }


    /**
     * Public so tracking can be resumed apart from onResume; does nothing when no analytics key
     * was given.
     */
    public void manualResumeAnalyticsTracking()
    {
        if ( tracker != null )
        {
            tracker.onHostActivityResume();
            if ( screenName != null )
                tracker.trackScreen( screenName );
        }
    }

    public void dispatchAnalytics()
    {
        if ( tracker != null )
            tracker.dispatch();

    }

    /**
     * Null when onCreate got no analytics key.
     */
    public UsageTracker getUsageTracker()
    {
        return tracker;
    }

    public PreferencesController getPreferencesController()
    {
        if ( preferencesController == null )
        {
            preferencesController = new PreferencesController( host );
        }
        return preferencesController;
    }





}
