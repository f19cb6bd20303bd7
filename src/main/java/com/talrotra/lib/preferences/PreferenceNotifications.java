package com.talrotra.lib.preferences;

/**
 * Enumerates the notification switches as boolean preference records, each pairing a
 * SharedPreferences key with the value used when nothing is stored.
 */
public enum PreferenceNotifications implements BooleanPreferenceRecord
{
    /**
     * These strings are the stored keys, so renaming one leaves values saved under the old key
     * unread and the default applies instead.
     */
    NOTIFICATIONS( "com.talrotra.preferences.notifications_enabled", true ),
    NOTIFICATION_VIBRATION( "com.talrotra.preferences.notifications_enable_vibration", true ),
    /**
     * Sound is the only switch here that defaults to off.
     */
    NOTIFICATION_SOUND( "com.talrotra.preferences.notifications_enable_sound", false ),
    PERSONAL_NOTIFICATIONS( "com.talrotra.preferences.notifications_filter_personal", true ),
    SERVER_NOTIFICATIONS( "com.talrotra.preferences.notifications_filter_server", true );

    private final String recordName;

    private final boolean defaultValue;

    private PreferenceNotifications( String recordName, boolean defaultValue )
    {
        this.recordName = recordName;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getRecordName()
    {
        return recordName;
    }

    @Override
    public boolean getDefaultValue()
    {
        return defaultValue;
    }
}
