package com.talrotra.lib.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrotra.lib.utils.Time;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Wraps the app's default SharedPreferences and gives typed reads with fixed defaults for server
 * credentials, audio, vibration, the status bar, the saved login and the poll period. Boolean
 * notification switches are read through any BooleanPreferenceRecord, so new switches need no new
 * method here. The only write path shown is saveLogin; getPreferences hands out the underlying
 * store for other reads and writes.
 */
public final class PreferencesController
{
    public static final String PREFERENCE_RECORD_GAME_SERVER_LOGIN = "com.talrotra.preferences.game_server_login";

    public static final String PREFERENCE_RECORD_GAME_SERVER_PASSWORD = "com.talrotra.preferences.game_server_password";

    public static final String PREFERENCE_RECORD_MUSIC_ENABLED = "com.talrotra.preferences.music_enabled";

    public static final String PREFERENCE_RECORD_EFFECTS_ENABLED = "com.talrotra.preferences.effects_enabled";

    public static final String PREFERENCE_RECORD_MUSIC_VOLUME = "com.talrotra.preferences.music_volume";

    public static final String PREFERENCE_RECORD_EFFECTS_VOLUME = "com.talrotra.preferences.effects_volume";

    public static final String PREFERENCE_RECORD_STATUS_BAR_ENABLED = "com.talrotra.preferences.status_bar_enabled";

    public static final String PREFERENCE_RECORD_VIBRATION_ENABLED = "com.talrotra.preferences.vibration_enabled";

    public static final String PREFERENCE_RECORD_MAX_SERVER_POLL_PERIOD_MINUTES = "com.talrotra.preferences.max_server_poll_period";

    public static final String PREFERENCE_RECORD_LOGIN = "com.talrotra.preferences.login";

    /**
     * Upper end of the volume scale that the two volume defaults below sit within.
     */
    public static final int MAX_VOLUME_VALUE = 16;

    public static final int DEFAULT_MUSIC_VOLUME = 14;

    public static final int DEFAULT_EFFECTS_VOLUME = 10;

    private final SharedPreferences preferences;

    public PreferencesController( Context context )
    {
        if ( context == null )
            throw new IllegalArgumentException( "'context' must be non-null reference" );

        // Every controller built from the same application gets the same default preference store,
        // so separate instances see each other's writes.
        this.preferences = PreferenceManager.getDefaultSharedPreferences( context );
    }

    /**
     * Returns null unless both the login and the password are stored; a single stored value is
     * treated as none.
     */
    public UsernamePasswordCredentials getServerCredentials()
    {
        String login = preferences.getString( PREFERENCE_RECORD_GAME_SERVER_LOGIN, null );
        String password = preferences.getString( PREFERENCE_RECORD_GAME_SERVER_PASSWORD, null );
        if ( ( login != null ) && ( password != null ) )
        {
            return new UsernamePasswordCredentials( login, password );
        }
        return null;
    }

    public int getMusicVolume()
    {
        return preferences.getInt( PREFERENCE_RECORD_MUSIC_VOLUME, DEFAULT_MUSIC_VOLUME );
    }

    public int getEffectsVolume()
    {
        return preferences.getInt( PREFERENCE_RECORD_EFFECTS_VOLUME, DEFAULT_EFFECTS_VOLUME );
    }

    public boolean isMusicEnabled()
    {
        return preferences.getBoolean( PREFERENCE_RECORD_MUSIC_ENABLED, true );
    }

    public boolean areEffectsEnabled()
    {
        return preferences.getBoolean( PREFERENCE_RECORD_EFFECTS_ENABLED, true );
    }

    public boolean isVibrationEnabled()
    {
        return preferences.getBoolean( PREFERENCE_RECORD_VIBRATION_ENABLED, true );
    }

    public void saveLogin( String login )
    {
        // commit writes synchronously on the calling thread; its boolean success result is
        // dropped.
        preferences.edit().putString( PREFERENCE_RECORD_LOGIN, login ).commit();
    }

    public String getLogin()
    {
        // An empty string, not null, signals that no login has been saved.
        return preferences.getString( PREFERENCE_RECORD_LOGIN, "" );
    }

    /**
     * The key and fallback both come from the record, so an enum constant such as
     * PreferenceNotifications.SOUND needs no per-key method.
     */
    public boolean getNotificationPreference( BooleanPreferenceRecord booleanPreferenceRecord )
    {
        if ( booleanPreferenceRecord == null )
            throw new IllegalArgumentException( "'preference' must be non-null reference" );

        return preferences.getBoolean( booleanPreferenceRecord.getRecordName(), booleanPreferenceRecord.getDefaultValue() );
    }

    public boolean isStatusBarEnabled()
    {
        return preferences.getBoolean( PREFERENCE_RECORD_STATUS_BAR_ENABLED, false );
    }

    // the preference is stored in minutes, the result is in milliseconds
    public long getMaxServerPollPeriod( long defaultMaxServerPollPeriodMilliseconds )
    {
        // Integer division truncates the default to whole units of Time.MILLISECONDS_IN_MINUTE
        // before it is turned into the string fallback.
        String defaultValue = String.valueOf( defaultMaxServerPollPeriodMilliseconds / Time.MILLISECONDS_IN_MINUTE );
        String result = preferences.getString( PREFERENCE_RECORD_MAX_SERVER_POLL_PERIOD_MINUTES, defaultValue );
        // The value is stored as a string; Long.parseLong throws NumberFormatException if it is
        // not a whole number.
        return Time.MILLISECONDS_IN_MINUTE * Long.parseLong( result );
    }

    /**
     * Exposes the store itself, so callers can read and write keys that this class does not wrap.
     */
    public SharedPreferences getPreferences()
    {
        return preferences;
    }
}
