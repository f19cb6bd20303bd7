/*
 * Names a boolean preference key and its fallback value, as read by
 * PreferencesController.getNotificationPreference.
 */
package com.talrotra.lib.preferences;

public interface BooleanPreferenceRecord
{
	String getRecordName();
	boolean getDefaultValue();
}
