/*
 * Helpers shared by the preference screens: one converts a poll period chosen in minutes to
 * milliseconds and sends it to GameServerPollingService in a start-service intent, the other
 * writes a readable summary for the poll-period preference.
 */
package com.talrotra.mf.ui.screens.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.Preference;

import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.utils.Time;
import com.talrotra.mf.R;
import com.talrotra.mf.game.GameServerPollingService;

final class CommonStuff {

	private CommonStuff() {
	}

	static void notifyServicePollPeriodChanged(final Context context, final Object serverPollingPeriod) {
		// The value arrives as a string of minutes, e.g. "15" becomes 15 ×
		// Time.MILLISECONDS_IN_MINUTE; a non-numeric string makes Long.parseLong throw
		// NumberFormatException.
		final long pollPeriodMilliseconds = Time.MILLISECONDS_IN_MINUTE
				* Long.parseLong((String) serverPollingPeriod); // minutes ->
																// milliseconds
		final Intent i = new Intent(context, GameServerPollingService.class);
		i.setAction("com.talrotra.lib.intents.actions.update_poll_period");
		i.putExtra("com.talrotra.lib.intents.extras.poll_period_milliseconds", pollPeriodMilliseconds);
		context.startService(i);
	}

	static void setPreferencesCustomSummaries(final Context context,
			final PreferencesController preferencesController,
			final Preference maxServerPollPeriodPreference) {

		final Resources res = context.getResources();
		final String key = context.getString(R.string.preference_key_max_server_poll_period);
		final String defaultValue = context.getString(R.string.default_max_server_poll_period);

		/* the stored values are numeric but the titles are human-readable -
		 * they need to be unified somehow */
		final String storedValue = preferencesController.getPreferences().getString(key, defaultValue);

		final String[] values = res.getStringArray(R.array.server_poll_periods);
		// The position of the stored value in server_poll_periods picks the title at the same
		// position in server_poll_periods_titles, so both arrays must list their entries in the
		// same order.
		int index = 0;
		for (final String s : values) {
			if (s.equals(storedValue)) {
				break;
			}
			index++;
		}

		final String[] titles = res.getStringArray(R.array.server_poll_periods_titles);
		maxServerPollPeriodPreference.setSummary(titles[index]);
	}

}
