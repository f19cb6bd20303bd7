/*
 * Builds the game's settings screen from an XML preference resource and attaches listeners to its
 * entries. Sound entries push their changes into the shared SoundsPlayer; other entries open the
 * notifications sub-screen or the intro video, ask for a restart, or forward poll-period changes
 * to CommonStuff. onCreate must run first, since it sets preferencesController and
 * maxServerPollPeriodPreference, which the listeners, focus and pause code read later. The current
 * music track comes from the launching intent and is passed to the sub-screen and to commons on
 * resume. On pause the current setting values are sent to the usage tracker, and the restart
 * dialog returns a result code before finishing.
 */
package com.talrotra.mf.ui.screens.preferences;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.talrotra.lib.core.audio.SoundsPlayer;
import com.talrotra.lib.preferences.PreferenceNotifications;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.ui.ActivityCommons;
import com.talrotra.mf.R;
import com.talrotra.mf.ui.screens.video.ScreenIntroVideoActivity;
import com.talrotra.mf.util.GameUtils;

import java.util.logging.Logger;

public class ScreenPreferencesActivity extends PreferenceActivity {

	private static final String LOG_TAG = ScreenPreferencesActivity.class.getName();
	
	private static final Logger LOG = Logger.getLogger(LOG_TAG);
	
	/**
	 * Dialog id passed to showDialog by the status bar entry and matched in onCreateDialog.
	 */
	private static final int RESTART_DIALOG = 1;

	public static final String PREFERENCE_MUSIC_ENABLED = "com.talrotra.preferences.music_enabled";
	
	public static final String PREFERENCE_EFFECTS_ENABLED = "com.talrotra.preferences.effects_enabled";
	
	public static final String PREFERENCE_STATUS_BAR_ENABLED = "com.talrotra.preferences.status_bar_enabled";
	
	public static final String PREFERENCE_MUSIC_VOLUME = "com.talrotra.preferences.music_volume";
	
	public static final String PREFERENCE_EFFECTS_VOLUME = "com.talrotra.preferences.effects_volume";
	
	/**
	 * Read from the launching intent by getCurrentMusicTrack and put again on the intent that
	 * opens the notifications screen, so the same track carries over.
	 */
	public static final String EXTRA_CURRENT_MUSIC_TRACK = "com.talrotra.mf.ui.screens.preferences.current_music_track";
		
	/**
	 * Key of the entry whose click opens the notifications preferences screen; no change listener
	 * is attached to it.
	 */
	private static final String FAKE_PREFERENCE_GO_TO_NOTIFICATIONS_PREFERENCES = "com.talrotra.mf.preferences.go_to_notifications_preferences";

	/**
	 * When the launching intent sets this to true, the intro video entry is shown disabled and
	 * gets no click listener.
	 */
	public static final String EXTRA_BLOCK_INTRO_VIDEO_LAUNCH = "com.talrotra.mf.ui.screens.preferences.extras.block_intro_video_launch";

	/**
	 * Kept as a field so the change listener and onWindowFocusChanged can refresh its summary
	 * after onCreate has looked it up.
	 */
	private Preference maxServerPollPeriodPreference;
	
	private PreferencesController preferencesController;
    
	/**
	 * Created during field initialisation with this activity; every lifecycle callback below
	 * forwards to it.
	 */
	private ActivityCommons commons = new ActivityCommons(this, 2);
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        commons.onCreate(GameUtils.getGoogleAnalyticsUid( this ), "ScreenPreferencesActivity", GameUtils.getVersionNumbers(this));
        
        // The entries must be inflated before any findPreference call below, or every lookup
        // returns null.
        addPreferencesFromResource(R.xml.screen_preferences);
        
        preferencesController = commons.getPreferencesController();
	        
	    // Shared by both volume entries: it makes the player reload its settings from this context
	    // and returns true so the new value is kept.
	    final OnPreferenceChangeListener soundsChangeListener = new OnPreferenceChangeListener() {
	
				@Override
				public boolean onPreferenceChange( final Preference preference, Object newValue ) 
				{
					LOG.fine( "(?) volume has been changed: " + newValue );
					SoundsPlayer.getInstance().loadSettings(ScreenPreferencesActivity.this);
					
					return true;
				}
			};
			
			PreferenceManager prefManager = getPreferenceManager();
			Preference volumePreference = prefManager.findPreference(PREFERENCE_MUSIC_VOLUME);
			// Each lookup is null-checked, so an entry missing from the XML is simply skipped;
			// only the poll-period entry is required.
			if (volumePreference != null) {
				volumePreference.setOnPreferenceChangeListener(soundsChangeListener);
			}
			
	
			volumePreference = prefManager.findPreference(PREFERENCE_EFFECTS_VOLUME);
			if (volumePreference != null) {
				volumePreference.setOnPreferenceChangeListener(soundsChangeListener);
			}
			
			Preference clientVersionInfoPreference = prefManager.findPreference( getString( R.string.preference_key_client_version_info ) );
			if ( clientVersionInfoPreference != null )
			{
				clientVersionInfoPreference.setSummary(GameUtils.getVersionDescription(this));
			}
			
			
			Preference gameServerInfoPreference = prefManager.findPreference( getString( R.string.preference_key_game_server_info ) );
			if ( gameServerInfoPreference != null )
			{
				gameServerInfoPreference.setSummary(GameUtils.getHost(ScreenPreferencesActivity.this));
			}
			
			Preference screenNotificationsPreferences =  prefManager.findPreference( FAKE_PREFERENCE_GO_TO_NOTIFICATIONS_PREFERENCES );
			if ( screenNotificationsPreferences != null )
			{
				screenNotificationsPreferences.setOnPreferenceClickListener( new OnPreferenceClickListener()
				{
					// Built once per listener and reused, so each click overwrites the track extra
					// instead of adding a new one.
					final private Intent intent = new Intent( ScreenPreferencesActivity.this, ScreenNotificationsPreferencesActivity.class );

					@Override
					public boolean onPreferenceClick( Preference preference ) 
					{
						// Marks the next music stop to be ignored before control moves to the
						// notifications screen.
						SoundsPlayer.getInstance().ignoreNextMusicStop();
						intent.putExtra( EXTRA_CURRENT_MUSIC_TRACK, getCurrentMusicTrack() );
						startActivityForResult( intent, 0 );
						
						return true;
					}
				} );
			}
			 
			/*
			 * Listens user's choice to turn on/off sound.
			 */
			Preference playSounds = prefManager.findPreference( PREFERENCE_EFFECTS_ENABLED );
			if( playSounds != null ) {
				playSounds.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange( Preference preference, Object newValue ) {
						LOG.fine( "effects on/off state was changed: " + newValue );
						// A change listener runs before the new value is stored, so the new on/off
						// state comes from newValue while the other three settings are read from
						// the controller.
						int music_volume = preferencesController.getMusicVolume();
						int effects_volume = preferencesController.getEffectsVolume();
						final boolean playMusic = preferencesController.isMusicEnabled();
						// The entry is expected to deliver a Boolean; any other type would fail
						// this cast with ClassCastException.
						boolean playEffect = (Boolean) newValue;
						
						SoundsPlayer.getInstance().loadSettings(ScreenPreferencesActivity.this,music_volume, effects_volume, playMusic, playEffect);
					
						return true;
					}
				} );
			}
			
			
			Preference enableMusic = prefManager.findPreference( PREFERENCE_MUSIC_ENABLED );
			if( enableMusic != null ) {
				enableMusic.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange( Preference preference, Object newValue ) {
						LOG.fine( "music on/off state was changed: " + newValue );
						int music_volume = preferencesController.getMusicVolume();
							int effects_volume = preferencesController.getEffectsVolume();
						boolean playMusic = (Boolean) newValue;
						final boolean playEffect  = preferencesController.areEffectsEnabled();
							
						SoundsPlayer.getInstance().loadSettings( ScreenPreferencesActivity.this,music_volume, effects_volume, playMusic, playEffect);
							
						// Switching music on also starts the intent's track; switching it off
						// relies on loadSettings alone.
						if((Boolean) newValue) {	
							int currentMusicTrack = getCurrentMusicTrack();
							SoundsPlayer.getInstance().playMusicTrack(ScreenPreferencesActivity.this, currentMusicTrack);
						}
							
						return true;
					}
				} );
			}
			
			Preference statusBarEnabled = prefManager.findPreference( PREFERENCE_STATUS_BAR_ENABLED );
			if( statusBarEnabled != null ) {
				// A click listener rather than a change listener, so the restart question appears
				// on every click, whether the box is being turned on or off.
				statusBarEnabled.setOnPreferenceClickListener( new OnPreferenceClickListener(){
					@Override
					public boolean onPreferenceClick( Preference preference ) {
						showDialog( RESTART_DIALOG );
						return true;
					}
				} );
			}
			
			
			Preference launchIntroVideoPreference = prefManager.findPreference( getString( R.string.preference_key_show_intro_video ) );
			if ( launchIntroVideoPreference != null )
			{
				// Defaults to false, so the video entry stays usable unless the caller asks to
				// block it.
				if ( getIntent().getBooleanExtra( EXTRA_BLOCK_INTRO_VIDEO_LAUNCH, false ) )
				{
					launchIntroVideoPreference.setEnabled( false );
					launchIntroVideoPreference.setSelectable( false );
				} else
				{
					launchIntroVideoPreference.setOnPreferenceClickListener( new OnPreferenceClickListener()
					{
						final private Intent launchVideoIntent = new Intent( ScreenPreferencesActivity.this, ScreenIntroVideoActivity.class );
						
						{
							// Instance initialiser that runs once, when the listener is created,
							// to mark every launch from this entry as started by the user.
							launchVideoIntent.putExtra( "com.talrotra.mf.ui.screens.video.extras.launched_by_user", true );
						}
						
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							// On releases before Gingerbread a toast is shown instead of the
							// video, and the click still counts as handled.
							if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )
							{
								Toast.makeText( ScreenPreferencesActivity.this, R.string.can_not_play_video, Toast.LENGTH_LONG ).show();
								
								return true;
							}
							
							startActivity( launchVideoIntent );
							
							return true;
						}
					} );
				}
			}
			
			maxServerPollPeriodPreference = prefManager.findPreference( getString( R.string.preference_key_max_server_poll_period ) );
			// This entry is required: if it is missing, onCreate throws, so the field is non-null
			// whenever onCreate has completed.
			if ( maxServerPollPeriodPreference != null )
			{
				maxServerPollPeriodPreference.setOnPreferenceChangeListener( new OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object stringPeriodInMinutes)
					{
						final Context context = ScreenPreferencesActivity.this;
						// Refreshes the summary, then hands the raw new value, a period in minutes
						// as a string, to CommonStuff.
						CommonStuff.setPreferencesCustomSummaries( context, preferencesController, maxServerPollPeriodPreference );
						
						CommonStuff.notifyServicePollPeriodChanged( context, stringPeriodInMinutes );
						
						return true;
					}
				} );
				
			} else
			{
				throw new IllegalStateException( "preference for the " + getString( R.string.preference_key_max_server_poll_period ) + " key has not been found" );
			}
	        
			// Sets the initial summaries once all listeners are attached.
			CommonStuff.setPreferencesCustomSummaries( ScreenPreferencesActivity.this, preferencesController, maxServerPollPeriodPreference );
		}
    
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) 
	{
		super.onWindowFocusChanged( hasFocus );
		
		commons.onWindowFocusChanged( hasFocus );
		
		// On regaining focus, for example after returning from the sub-screen, both the sound
		// settings and the summaries are reloaded because they may have changed elsewhere.
		if ( hasFocus )
		{
			LOG.fine( "gain focus: reloading 'SoundsManager'" );
			SoundsPlayer.getInstance().loadSettings(this);
			
			CommonStuff.setPreferencesCustomSummaries( ScreenPreferencesActivity.this, preferencesController, maxServerPollPeriodPreference );
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
			commons.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		LOG.fine( "back was pressed" );
		// Commons is told first; super.onBackPressed then finishes the activity.
		commons.onBackPressed(true);
		super.onBackPressed();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// The track comes from the intent, or the default track when none was passed.
		commons.onResume( getCurrentMusicTrack() );
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		PreferencesController prefController = preferencesController;
		
		// Each boolean setting is reported as 1 or 0 under this class's simple name; volumes are
		// reported as stored.
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "music", prefController.isMusicEnabled() ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "music.volume", prefController.getMusicVolume() );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "sounds", prefController.areEffectsEnabled() ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "sounds.volume", prefController.getEffectsVolume() );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "ui.vibration", prefController.isVibrationEnabled() ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "ui.status_bar", prefController.isStatusBarEnabled() ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications", prefController.getNotificationPreference( PreferenceNotifications.NOTIFICATIONS ) ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications.vibration", prefController.getNotificationPreference( PreferenceNotifications.NOTIFICATION_VIBRATION ) ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications.sounds", prefController.getNotificationPreference( PreferenceNotifications.NOTIFICATION_SOUND ) ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications.server", prefController.getNotificationPreference( PreferenceNotifications.SERVER_NOTIFICATIONS ) ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications.personal", prefController.getNotificationPreference( PreferenceNotifications.PERSONAL_NOTIFICATIONS ) ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications.personal.garden", prefController.getNotificationPreference( GameUtils.PreferenceNotifications.PLANTS_NOTIFICATIONS ) ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications.personal.barnyard", prefController.getNotificationPreference( GameUtils.PreferenceNotifications.ANIMALS_NOTIFICATIONS ) ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications.personal.fishing", prefController.getNotificationPreference( GameUtils.PreferenceNotifications.FISHING_NOTIFICATIONS ) ? 1 : 0 );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "notifications.personal.wheel", prefController.getNotificationPreference( GameUtils.PreferenceNotifications.WHEEL_OF_FORTUNE_NOTIFICATIONS ) ? 1 : 0 );
		
		// The poll period is stored as a string, with a resource default; a value such as "15" is
		// reported as 15, and a non-numeric string would make parseInt throw NumberFormatException
		// here.
		String periodString = prefController.getPreferences().getString( getString( R.string.preference_key_max_server_poll_period ), getString( R.string.default_max_server_poll_period ) );
		commons.getUsageTracker().trackState( ScreenPreferencesActivity.class.getSimpleName(), "max_server_poll_period", Integer.parseInt( periodString ) );
		
		// Commons is paused only after all states have been reported.
		commons.onPause();
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) 
	{
		// Any id other than RESTART_DIALOG falls through and returns null.
		Dialog dialog = null;
		
		switch( id ) 
		{
			case RESTART_DIALOG:

				// "No" has no listener and just dismisses; cancelling with back does the same.
				dialog = new Builder( this )
					.setMessage( getString( R.string.screen_preferences_do_you_want_to_restart_message ) )
					.setNegativeButton( android.R.string.no, null )
					.setCancelable( true )
					.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							// The restart result code tells the caller that a restart was
							// requested, and finish hands it back.
							ScreenPreferencesActivity.this.setResult( GameUtils.ACTIVITY_RESULT_RESTART_ISSUED );
							ScreenPreferencesActivity.this.finish();
						}
					} ).create();
		}
	
		return dialog;
	}
	
	private int getCurrentMusicTrack()
	{
		// Falls back to the default track when the launching intent carries no track extra.
		return getIntent().getIntExtra( EXTRA_CURRENT_MUSIC_TRACK, R.raw.mferma_default_track );
	}
}
