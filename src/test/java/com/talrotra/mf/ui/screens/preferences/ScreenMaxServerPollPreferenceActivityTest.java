/*
 * Tests of the server poll preference screen with GameServerPollingService set up by Robolectric.
 * After each step that starts the service, AppRun.deliverStartedServices is called with the
 * service so the requests take effect before the checks. The first test makes one poll through the
 * notifications binding, opens the screen and checks that sync now changes the last update
 * summary; the second checks that a period picked from the list schedules the next alarm that far
 * ahead.
 */
package com.talrotra.mf.ui.screens.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.CookieManager;

import com.talrotra.mf.R;
import com.talrotra.mf.game.GameServerPollingService;
import com.talrotra.mf.ui.notifications.Utils;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenMaxServerPollPreferenceActivityTest {

    /** "Sync now" polls the server and the screen shows the new last update time. */
    @Test
    public void syncNowPollsAndShowsTheLastUpdateTime() throws Exception {
        Application app = AppRun.device();
        CookieManager.getInstance().setCookie("http://localhost", "login=farmer");
        GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
        server.start();
        try {
            GameServerPollingService service = Robolectric.setupService(GameServerPollingService.class);
            // the notifications, bound as the home screen does, start a first poll
            Utils.bindNotificationsToServerPollingService(app);
            AppRun.deliverStartedServices(service);
            // The service stopping itself marks the end of that first poll.
            assertTrue(AppRun.driveUntil(10_000, () -> shadowOf(service).isStoppedBySelf()));
            // Delivered again so any request left over from the first poll is handled before the
            // screen opens.
            AppRun.deliverStartedServices(service);
            // the last update time is shown to the second
            AppRun.drive(1100);
            ScreenMaxServerPollPreferenceActivity screen =
                    (ScreenMaxServerPollPreferenceActivity) AppRun.start(new Intent(app, ScreenMaxServerPollPreferenceActivity.class)).get();
            Preference syncNow = screen.findPreference(app.getString(R.string.preference_key_issue_server_poll));
            String before = syncNow.getSummary().toString();
            assertTrue(before.startsWith("Last update: "));

            // Position 1 of the screen's list is taken as the sync now entry; clicking it asks the
            // service for a poll.
            shadowOf(screen.getListView()).performItemClick(1);
            AppRun.deliverStartedServices(service);
            // Any change in the summary text counts as the new last update time.
            assertTrue(AppRun.driveUntil(10_000, () -> !before.equals(syncNow.getSummary().toString())));
        } finally {
            server.stop();
        }
    }

    /** A period chosen from the list becomes the delay of the next poll. */
    @Test
    public void chosenPeriodSetsTheNextPoll() throws Exception {
        Application app = AppRun.device();
        GameServerPollingService service = Robolectric.setupService(GameServerPollingService.class);
        ScreenMaxServerPollPreferenceActivity screen =
                (ScreenMaxServerPollPreferenceActivity) AppRun.start(new Intent(app, ScreenMaxServerPollPreferenceActivity.class)).get();
        ListPreference period = (ListPreference) screen.findPreference(app.getString(R.string.preference_key_max_server_poll_period));
        // 30 minutes is the default period shown before any choice.
        assertEquals("Every 30 minutes", period.getSummary().toString());

        // what the list's dialog does when "Every hour" is picked
        if (period.getOnPreferenceChangeListener().onPreferenceChange(period, "60")) {
            period.setValue("60");
        }
        AppRun.deliverStartedServices(service);

        assertEquals("60", period.getValue());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // 60 minutes is 60 * 60,000 = 3,600,000 ms, so the next alarm must fall that far after the
        // current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 60 * 60_000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }
}
