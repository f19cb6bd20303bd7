/*
 * Shows the poll-period preference and a "poll now" preference whose summary is the time of the
 * last server poll. Changing the period refreshes its summary and tells the polling service the
 * new period; clicking the poll preference starts a poll. A ServerPollExecutedListener, registered
 * between onResume and onPause, refreshes the last-poll summary after each poll.
 */
package com.talrotra.mf.ui.screens.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.talrotra.lib.game.ServerPollExecutedListener;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.mf.R;
import com.talrotra.mf.game.GameServerPollingService;

import java.util.Date;

public final class ScreenMaxServerPollPreferenceActivity extends PreferenceActivity {

	private PreferencesController preferencesController;
	private Preference maxServerPollPeriodPreference;
	private ServerPollExecutedListener serverPollExecutedListener;

	private void showLastPollTime(final Preference preferenceIssueServerPoll) {
		final Date lastPollDate = GameServerPollingService.getLastPollDateOrNull(this);
		// A null date means no poll time is known, so a fixed message is shown instead of a
		// timestamp.
		if (lastPollDate == null) {
			preferenceIssueServerPoll.setSummary(R.string.component_mspph_unknown_time);
		} else {
			preferenceIssueServerPoll.setSummary(getString(R.string.component_mspph_last_update_time) + ' '
					+ lastPollDate.toLocaleString());
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.screen_max_server_poll_period);

    	this.preferencesController = new PreferencesController(this);
    	this.maxServerPollPeriodPreference = getPreferenceManager().findPreference(getString(R.string.preference_key_max_server_poll_period));
    	// Without this preference neither the summary nor the change listener can work, so a
    	// wrongly keyed resource fails when the screen is created.
    	if (this.maxServerPollPeriodPreference == null)
		{
			throw new IllegalStateException("preference for the "
				+ getString(R.string.preference_key_max_server_poll_period) + " key has not been found");
		}

    	this.maxServerPollPeriodPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

    		@Override
    		public boolean onPreferenceChange(final Preference preference, final Object newValue) {

    			CommonStuff.setPreferencesCustomSummaries(ScreenMaxServerPollPreferenceActivity.this,
    					preferencesController, maxServerPollPeriodPreference);

    			CommonStuff.notifyServicePollPeriodChanged(ScreenMaxServerPollPreferenceActivity.this, newValue);

    			// Returning true lets the preference store newValue; false would reject the
    			// change.
    			return true; // update the preference
    		}
    	});

        // Fills the summary once at creation; the change listener only updates it on later
        // changes.
        CommonStuff.setPreferencesCustomSummaries(this, preferencesController, maxServerPollPeriodPreference);

        final Preference preferenceIssueServerPoll =
        		getPreferenceManager().findPreference(getString(R.string.preference_key_issue_server_poll));
        if (preferenceIssueServerPoll != null) {
        	preferenceIssueServerPoll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		// The intent is built once, when the listener is created, and reused for every
        		// click.
        		final Intent serverPollIntent =
        				GameServerPollingService.createServerPollIntent(ScreenMaxServerPollPreferenceActivity.this, GameServerPollingService.class);
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					startService(serverPollIntent);
					return true;
				}
        	});
        }
        // The listener's callback repeats this whenever a poll finishes, keeping the summary
        // current while the screen is in front.
        showLastPollTime(preferenceIssueServerPoll);
        this.serverPollExecutedListener = new ServerPollExecutedListener(this);
        this.serverPollExecutedListener.setListener(
        		new Code0() {
					@Override
					public void invoke() {
						showLastPollTime(preferenceIssueServerPoll);
					}
        		});
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with register in onResume so poll callbacks are received only while the activity
		// is resumed.
		this.serverPollExecutedListener.unregister();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.serverPollExecutedListener.register();
	}

	@Override
	public void onWindowFocusChanged (final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-reads the stored period whenever the window regains focus, for example when a dialog
		// over this screen closes.
		if (hasFocus) {
			CommonStuff.setPreferencesCustomSummaries(this, preferencesController,
				maxServerPollPeriodPreference);
		}
	}
}
