/*
 * Shows the notification settings and reacts to changes to them when the user leaves. onResume
 * snapshots the master notification flag and eight category flags; onPause reads them again
 * through notificationPreferencesChanged and, if any differ, either rebinds notifications to the
 * polling service and starts a poll, or unbinds and clears posted notifications when the master
 * flag is off. Lifecycle, back and focus events are also forwarded to an ActivityCommons helper.
 */
package com.talrotra.mf.ui.screens.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.talrotra.lib.preferences.PreferenceNotifications;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.ui.ActivityCommons;
import com.talrotra.lib.ui.notifications.UserNotifier;
import com.talrotra.mf.R;
import com.talrotra.mf.game.GameServerPollingService;
import com.talrotra.mf.ui.notifications.Utils;
import com.talrotra.mf.ui.screens.game.ScreenGameExplorerActivity;
import com.talrotra.mf.util.GameUtils;

/**
 * Here the user can set up notifications for plants, factories, etc. He can
 * also completely disable notifications.
 *
 */
public final class ScreenNotificationsPreferencesActivity extends
		PreferenceActivity {

	/**
	 * Intent extra holding the raw resource id of the music track; without it onResume falls back
	 * to R.raw.mferma_default_track.
	 */
	public static final String EXTRA_CURRENT_MUSIC_TRACK = "com.talrotra.mf.ui.screens.preferences.current_music_track";

	private PreferencesController preferences;

	private final ActivityCommons commons = new ActivityCommons(this, 2);

	/**
	 * Snapshot taken in onResume and compared with the stored values in onPause to detect edits
	 * made on this screen.
	 */
	private boolean notificationsEnabled;
	private boolean notifyPlantsEvents;
	private boolean notifyAnimalsEvents;
	private boolean notifyFactoriesEvents;
	private boolean notifyFishingEvents;
	private boolean notifyWheelOfFortuneEvents;
	private boolean notifyServerEvents;
	private boolean notifyPersonalEvents;
	private boolean notifyFriendsEvents;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.commons.onCreate(
			GameUtils.getGoogleAnalyticsUid(this),
				"ScreenNotificationsPreferencesActivity",
				GameUtils.getVersionNumbers(this));

		addPreferencesFromResource(R.xml.screen_notifications_preferences);

		// Taken from commons after commons.onCreate has run; onResume and onPause both rely on it
		// being set.
		this.preferences = this.commons.getPreferencesController();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.commons.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		this.commons.onBackPressed(true);
	}

	@Override
	public void onWindowFocusChanged (final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.commons.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read on every resume from the launching intent and passed to commons.onResume.
		final int currentMusicTrack =
			getIntent().getIntExtra(EXTRA_CURRENT_MUSIC_TRACK, R.raw.mferma_default_track);

		this.commons.onResume(currentMusicTrack);

		// Each flag is read anew on every resume, so a change made elsewhere before returning is
		// not counted as an edit made here.
		this.notificationsEnabled =
			this.preferences.getNotificationPreference(PreferenceNotifications.NOTIFICATIONS);

		this.notifyPlantsEvents =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.PLANTS_NOTIFICATIONS);

		this.notifyAnimalsEvents =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.ANIMALS_NOTIFICATIONS);

		this.notifyFactoriesEvents =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FACTORIES_NOTIFICATIONS);

		this.notifyFishingEvents =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FISHING_NOTIFICATIONS);

		this.notifyWheelOfFortuneEvents =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.WHEEL_OF_FORTUNE_NOTIFICATIONS);

		this.notifyServerEvents =
			this.preferences.getNotificationPreference(PreferenceNotifications.SERVER_NOTIFICATIONS);

		this.notifyPersonalEvents =
			this.preferences.getNotificationPreference(PreferenceNotifications.PERSONAL_NOTIFICATIONS);

		this.notifyFriendsEvents =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FRIENDS_NOTIFICATIONS);
	}

	@Override
	protected void onPause()
	{
		// commons.onPause runs whether or not any setting changed.
		super.onPause();

		this.commons.onPause();

		// Only acts when at least one of the nine flags changed since onResume; leaving without
		// edits does nothing.
		if (notificationPreferencesChanged()) {
			// The master flag alone decides the branch: with it on, changing just a category, e.g.
			// plants from on to off, still rebinds and starts a poll.
			if (this.preferences.getNotificationPreference(PreferenceNotifications.NOTIFICATIONS)) {
				Utils.bindNotificationsToServerPollingService(this);

		        final Intent serverPollIntent =
		        		GameServerPollingService.createServerPollIntent(this, GameServerPollingService.class);
		        startService(serverPollIntent);
			} else {
				Utils.unbindNotificationsFromServerPollingService(this);
				// Besides unbinding, posted notifications are cleared through a UserNotifier tied
				// to ScreenGameExplorerActivity.
				final UserNotifier userNotifier = new UserNotifier(this, ScreenGameExplorerActivity.class);
				userNotifier.removeAllNotifications();
			}
		}
	}

	/**
	 * Re-reads the nine stored flags and returns true if any differs from the onResume snapshot;
	 * the comparison order does not matter since all are plain booleans.
	 */
	private boolean notificationPreferencesChanged() {
		final boolean notificationsEnabled_ =
			this.preferences.getNotificationPreference(PreferenceNotifications.NOTIFICATIONS);

		final boolean notifyPlantsEvents_ =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.PLANTS_NOTIFICATIONS);

		final boolean notifyAnimalsEvents_ =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.ANIMALS_NOTIFICATIONS);

		final boolean notifyFishingEvents_ =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FISHING_NOTIFICATIONS);

		final boolean notifyWheelOfFortuneEvents_ =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.WHEEL_OF_FORTUNE_NOTIFICATIONS);

		final boolean notifyServerEvents_ =
			this.preferences.getNotificationPreference(PreferenceNotifications.SERVER_NOTIFICATIONS);

		final boolean notifyPersonalEvents_ =
			this.preferences.getNotificationPreference(PreferenceNotifications.PERSONAL_NOTIFICATIONS);

		final boolean notifyFactoriesEvents_ =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FACTORIES_NOTIFICATIONS);

		final boolean notifyFriendsEvents_ =
			this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FRIENDS_NOTIFICATIONS);

		return notificationsEnabled_ != this.notificationsEnabled ||
			notifyPlantsEvents_ != this.notifyPlantsEvents ||
			notifyAnimalsEvents_ != this.notifyAnimalsEvents ||
			notifyFactoriesEvents_ != this.notifyFactoriesEvents ||
			notifyFishingEvents_ != this.notifyFishingEvents ||
			notifyWheelOfFortuneEvents_ != this.notifyWheelOfFortuneEvents ||
			notifyServerEvents_ != this.notifyServerEvents ||
			notifyPersonalEvents_ != this.notifyPersonalEvents ||
			notifyFriendsEvents_ != this.notifyFriendsEvents;
	}

}
