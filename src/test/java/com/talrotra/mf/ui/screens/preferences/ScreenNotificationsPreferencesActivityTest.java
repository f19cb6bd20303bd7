/*
 * Tests of the notifications preference screen opened as the settings screen opens it, reusing
 * ScreenPreferencesActivityTest's helpers. openFromSettings clears the service starts made while
 * opening, so later checks see only what the test causes. Each test toggles entries or none,
 * pauses the activity, and then reads the started service intents to find which
 * GameServerPollingService actions were sent. startedServiceActions drains that queue, so anything
 * that needs a particular intent must peek at it first.
 */
package com.talrotra.mf.ui.screens.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;

import com.talrotra.lib.preferences.BooleanPreferenceRecord;
import com.talrotra.lib.preferences.PreferenceNotifications;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.mf.R;
import com.talrotra.mf.game.GameServerPollingService;
import com.talrotra.mf.ui.notifications.NotificationsController;
import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenNotificationsPreferencesActivityTest {

    /** Opened from the settings screen's notifications entry. */
    private static ActivityController<? extends Activity> openFromSettings() throws ClassNotFoundException {
        // Goes through the settings screen's own entry, so the intent tested is the one that
        // screen really builds.
        ScreenPreferencesActivity settings = ScreenPreferencesActivityTest.openFromHome();
        Intent intent = ScreenPreferencesActivityTest.notificationsEntryIntent(settings);
        ActivityController<? extends Activity> screen = AppRun.start(intent);
        // Opening the screens starts services; clearing here keeps those out of every later check.
        shadowOf(settings.getApplication()).clearStartedServices();
        return screen;
    }

    private static void toggle(Activity screen, BooleanPreferenceRecord record) {
        // performClick with the preference screen acts like a tap, flipping the checkbox and
        // running its listeners.
        ScreenPreferencesActivityTest.find((ScreenNotificationsPreferencesActivity) screen, record.getRecordName())
                .performClick(((ScreenNotificationsPreferencesActivity) screen).getPreferenceScreen());
    }

    private static List<String> startedServiceActions(Activity screen) {
        ShadowApplication app = shadowOf(screen.getApplication());
        List<String> actions = new ArrayList<>();
        // Drains the queue; each intent must target the polling service, and the actions come back
        // in start order.
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            assertEquals(GameServerPollingService.class.getName(), started.getComponent().getClassName());
            actions.add(started.getAction());
        }
        return actions;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void opensFromSettingsWithAllNotificationEntries() throws Exception {
        Activity screen = openFromSettings().get();

        assertTrue(screen instanceof ScreenNotificationsPreferencesActivity);
        // The settings screen forwards the main theme track it was given; 0 would mean the extra
        // is missing.
        assertEquals(R.raw.mferma_main_theme,
                screen.getIntent().getIntExtra(ScreenNotificationsPreferencesActivity.EXTRA_CURRENT_MUSIC_TRACK, 0));
        PreferenceGroup all = ((ScreenNotificationsPreferencesActivity) screen).getPreferenceScreen();
        int entries = 0;
        // Each direct child of the screen is cast to a group, and the entries inside all groups
        // are summed.
        for (int i = 0; i < all.getPreferenceCount(); i++) {
            entries += ((PreferenceGroup) all.getPreference(i)).getPreferenceCount();
        }
        // One entry for each value of the library's and the game's notification enums.
        assertEquals(PreferenceNotifications.values().length + GameUtils.PreferenceNotifications.values().length, entries);
    }

    /** Each entry shows the default the code reads, so opening the screen changes no setting. */
    @Test
    public void shownDefaultsAreTheCodesDefaults() throws Exception {
        Activity screen = openFromSettings().get();
        PreferencesController stored = new PreferencesController(screen);
        List<BooleanPreferenceRecord> records = new ArrayList<>(List.of(PreferenceNotifications.values()));
        records.addAll(List.of(GameUtils.PreferenceNotifications.values()));

        for (BooleanPreferenceRecord record : records) {
            CheckBoxPreference entry = (CheckBoxPreference) ScreenPreferencesActivityTest.find(
                    (ScreenNotificationsPreferencesActivity) screen, record.getRecordName());
            // The record name is the assertion message, so a failure names the entry.
            assertEquals(record.getRecordName(), record.getDefaultValue(), entry.isChecked());
            // The stored value must match too, so opening the screen wrote no other value.
            assertEquals(record.getRecordName(), record.getDefaultValue(), stored.getNotificationPreference(record));
        }
    }

    @Test
    public void turningNotificationsOffUnbindsListenerAndClearsShownOnes() throws Exception {
        ActivityController<? extends Activity> screen = openFromSettings();
        NotificationManager manager = (NotificationManager) screen.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // A shown notification with id 7 gives the test something that turning notifications off
        // must clear.
        manager.notify(7, new Notification());

        toggle(screen.get(), PreferenceNotifications.NOTIFICATIONS);
        // The checks run only after pause, which is when the test expects the service requests.
        screen.pause();

        ShadowApplication app = shadowOf(screen.get().getApplication());
        // Peeked first, because startedServiceActions below removes the intents from the queue.
        Intent unbind = app.peekNextStartedService();
        assertEquals(List.of(GameServerPollingService.ACTION_REMOVE_UPDATES_LISTENER), startedServiceActions(screen.get()));
        // The listener id travels in an extra keyed by the package name followed by the service's
        // suffix.
        assertEquals(NotificationsController.class.getName(), unbind.getStringExtra(
                screen.get().getPackageName() + GameServerPollingService.EXTRA_SUFFIX_UPDATES_LISTENER_ID));
        // Zero shown notifications means id 7 was cleared as well.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void turningPlantsOnRebindsListenerAndPollsAtOnce() throws Exception {
        ActivityController<? extends Activity> screen = openFromSettings();

        toggle(screen.get(), GameUtils.PreferenceNotifications.PLANTS_NOTIFICATIONS);
        screen.pause();

        // Adding the listener comes before the poll, so the poll already reports to it.
        assertEquals(List.of(GameServerPollingService.ACTION_ADD_UPDATES_LISTENER, GameServerPollingService.ACTION_POLL_SERVER),
                startedServiceActions(screen.get()));
    }

    @Test
    public void leavingWithoutChangesTouchesNoListener() throws Exception {
        ActivityController<? extends Activity> screen = openFromSettings();

        screen.pause();

        // Null means not a single service start followed the pause.
        assertNull(shadowOf(screen.get().getApplication()).getNextStartedService());
    }
}
