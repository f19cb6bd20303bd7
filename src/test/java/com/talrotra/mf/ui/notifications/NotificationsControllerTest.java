/*
 * Feeds NotificationsController a series of farm states, each as if it came from a successful
 * poll, and reads back the notifications it posts. Every state is the QUIET farm with the
 * top-level keys of a small JSON change put over it. setUp turns on the filters that are off by
 * default, then polls QUIET once so the controller has a previous state to compare with.
 * assertAlone polls one change, checks what shows, then polls QUIET again and clears all
 * notifications, so each check starts from the same baseline. Notifications are read as "text
 * page" strings, and at most one may be showing at a time.
 */
package com.talrotra.mf.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrotra.farm.api.state.FarmState;
import com.talrotra.mf.game.PollResult;
import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Which changes between two polls post a status-bar notification, with its text and page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsControllerTest {

    /** A level-8 farm where nothing waits for the player. */
    private static final String QUIET = "{level: 8, timeTillChange: 600, timeToFreeWheelOfFortuneTry: 3600,"
            + " plantsState: {checkSum: 1}, animalsState: {checkSum: 1}, factoriesState: {checkSum: 1},"
            + " fishingState: {timeToLureExpiration: 100, remainingTimeBeforePull: 100, rentRemainingTime: 3600,"
            + "   detailedInfo: [{timeToLureExpiration: 100, remainingTimeBeforePull: 100, rentRemainingTime: 3600, pagePath: '/2'}]},"
            + " serverEventsState: {joinedKolhozCompetition: false, currentKolhozCompetitionId: 0}, actionsState: {giftReady: false}}";

    private Application app;
    private NotificationsController controller;

    @Before
    public void setUp() {
        app = AppRun.device();
        // the filters that are off by default
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GameUtils.PreferenceNotifications.PLANTS_NOTIFICATIONS.getRecordName(), true)
                .putBoolean(GameUtils.PreferenceNotifications.ANIMALS_NOTIFICATIONS.getRecordName(), true)
                .putBoolean(GameUtils.PreferenceNotifications.FACTORIES_NOTIFICATIONS.getRecordName(), true)
                .putBoolean(GameUtils.PreferenceNotifications.FISHING_NOTIFICATIONS.getRecordName(), true)
                .putBoolean(GameUtils.PreferenceNotifications.FRIENDS_NOTIFICATIONS.getRecordName(), true).commit();
        // A single controller is used across a test's polls. The expectations rely on it comparing
        // each state with the one polled before.
        controller = new NotificationsController();
        poll(QUIET);
    }

    @Test
    public void eachKindOfChangeNotifiesWithItsPage() {
        // After the quiet baseline nothing is showing.
        assertEquals(List.of(), shown());
        assertAlone("{newMessagesCount: 3}", "You have unread messages /mail");
        // Plants, animals and factories each move checkSum from the quiet 1 to 2 along with their
        // count. The last check keeps it at 1, and nothing shows.
        assertAlone("{plantsState: {checkSum: 2, plantsToWater: 2}}", "Your plants need care /garden");
        assertAlone("{animalsState: {checkSum: 2, animalsToFeedCount: 1}}", "Your animals need care /barnyard");
        assertAlone("{factoriesState: {checkSum: 2, factoriesToPayCount: 1}}", "Your factories need attention /garden");
        // 0 seconds to the free try, against 3600 in QUIET.
        assertAlone("{timeToFreeWheelOfFortuneTry: 0}", "A free spin is ready /roulette");
        assertAlone("{friendNeedsHelp: true, helpRequestsCount: 2}", "A friend needs your help /friends");
        assertAlone("{actionsState: {giftReady: true}}", "Your daily gift is waiting /garden");
        // Competition id 3 against the quiet 0, for a farm that is in a kolhoz but has not joined
        // yet.
        assertAlone("{inKolhoz: true, serverEventsState: {joinedKolhozCompetition: false, currentKolhozCompetitionId: 3}}",
                "A new competition has started: join it /kolhoz");
        // The server's own event text and URL are shown as they come.
        assertAlone("{serverEventString: 'The fair is open', serverEventUrl: '/fair'}", "The fair is open /fair");
        // an unchanged plants checksum doesn't notify again
        assertAlone("{plantsState: {checkSum: 1, plantsToWater: 2}}");
    }

    @Test
    public void fishingTimers() {
        // The arguments are lure, pull, slot rent and overall rent. A lure at 0 in the slot with
        // pagePath '/2' opens /fishing/2.
        assertAlone(fishing(0, 100, 3600, 3600), "The lure has run out /fishing/2");
        // A slot rent of 600 warns that the rent ends soon. 1800 on the next line does not. Only
        // these two values are checked.
        assertAlone(fishing(100, 100, 600, 3600), "The rent of the fishing spot ends soon /fishing/2");
        assertAlone(fishing(100, 100, 1800, 3600));
        assertAlone(fishing(100, 0, 3600, 3600), "A fish is biting: pull it out /fishing/2");
        // Both rents at 0 report the ended rent with /fishing, without the slot's path.
        assertAlone(fishing(100, 100, 0, 0), "The rent of the fishing spot has ended /fishing");
    }

    @Test
    public void levelAndFiltersHoldNotificationsBack() {
        // Level 7, one below QUIET's 8, holds back both the messages and the free spin.
        assertAlone("{level: 7, newMessagesCount: 3, timeToFreeWheelOfFortuneTry: 0}");

        // assertAlone has restored QUIET's level 8, so the same free spin now shows.
        poll("{timeToFreeWheelOfFortuneTry: 0}");
        assertEquals(List.of("A free spin is ready /roulette"), shown());
        // switching the wheel's filter off takes its notification away
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GameUtils.PreferenceNotifications.WHEEL_OF_FORTUNE_NOTIFICATIONS.getRecordName(), false).commit();
        // The same state is polled again, now with the wheel's filter off.
        poll("{timeToFreeWheelOfFortuneTry: 0}");
        assertEquals(List.of(), shown());
    }

    /** From the quiet farm, the given change alone shows exactly the expected notifications ("text page"). */
    private void assertAlone(String change, String... expected) {
        poll(change);
        assertEquals(List.of(expected), shown());
        poll(QUIET);
        // cancelAll clears whatever this change left showing, so it cannot spill into the next
        // check.
        notifications().cancelAll();
    }

    /**
     * rent goes to the fishing state's own rentRemainingTime and slotRent to the single detailed
     * slot, whose pagePath is '/2'. lure and pull go to both.
     */
    private static String fishing(long lure, long pull, long slotRent, long rent) {
        return "{fishingState: {timeToLureExpiration: " + lure + ", remainingTimeBeforePull: " + pull + ", rentRemainingTime: " + rent
                + ", detailedInfo: [{timeToLureExpiration: " + lure + ", remainingTimeBeforePull: " + pull
                + ", rentRemainingTime: " + slotRent + ", pagePath: '/2'}]}}";
    }

    private void poll(String change) {
        // JsonParser.parseString reads leniently, which the unquoted keys and single-quoted
        // strings in these states need.
        JsonObject state = JsonParser.parseString(QUIET).getAsJsonObject();
        for (Map.Entry<String, com.google.gson.JsonElement> entry : JsonParser.parseString(change).getAsJsonObject().entrySet()) {
            // add replaces a key's whole value. A change to plantsState replaces the quiet one
            // instead of merging into it.
            state.add(entry.getKey(), entry.getValue());
        }
        FarmState farmState = new Gson().fromJson(state, FarmState.class);
        // Wrapped as a STATUS_OK PollResult. The other three arguments are passed as null.
        controller.newGameStateFromServer(app, null, new PollResult(farmState, PollResult.STATUS_OK), null);
    }

    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            // Each notification's content intent carries, in the page_to_show extra, the page it
            // opens.
            String page = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(app.getPackageName() + ".extras.page_to_show");
            shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + page);
        }
        // More than one showing notification fails here, which keeps each assertAlone check to a
        // single notification.
        assertTrue(shown.size() <= 1);
        return shown;
    }

    private NotificationManager notifications() {
        // Fetched anew on each call from the same application, so shown and cancelAll work on one
        // notification manager.
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
