package com.talrotra.mf.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.talrotra.mf.ui.notifications.Utils;
import com.talrotra.mf.ui.screens.game.ScreenGameExplorerActivity;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameServerPollingServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * The served farm state. Tests edit or delete it to change what the server answers.
     */
    private File farmState;
    private GameServerStandIn server;

    @Before
    public void setUp() throws IOException {
        app = AppRun.device();
        // Copies are served instead of stubs/server-data, so edits to farm_state.json stay in this
        // test's temporary folder and vanish with it.
        Files.copy(new File("stubs/server-data/users.txt").toPath(), folder.getRoot().toPath().resolve("users.txt"));
        farmState = new File(folder.getRoot(), "farm_state.json");
        Files.copy(new File("stubs/server-data/farm_state.json").toPath(), farmState.toPath());
        server = new GameServerStandIn(80, folder.getRoot());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The home screen binds the notifications; the poll with the game's cookie posts them and reschedules. */
    @Test
    public void pollPostsNotificationsThatOpenTheirPages() {
        // Without this game cookie the poll gets STATUS_LOGIN_IS_NEED, as pollResultStatuses
        // shows.
        CookieManager.getInstance().setCookie("http://localhost", "login=farmer");

        pollOnce();

        // Found in the shadow notification manager by its tag and id 0.
        Notification wheel = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("com.talrotra.mf.ui.notifications.personal.wheel_of_fortune", 0);
        assertNotNull(wheel);
        assertEquals("Wheel of fortune", wheel.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The intent saved behind the PendingIntent shows which screen, and which page extra,
        // tapping the notification opens.
        Intent opens = shadowOf(wheel.contentIntent).getSavedIntent();
        assertEquals(ScreenGameExplorerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("/roulette", opens.getStringExtra(app.getPackageName() + ".extras.page_to_show"));
        // the farm state's timeTillChange (600 s) sets the next poll
        assertEquals(SystemClock.elapsedRealtime() + 600_000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void pollResultStatuses() throws IOException {
        // loadGameStateFromServer is called directly on the test thread and returns its
        // PollResult, so no driving is needed.
        GameServerPollingService service = Robolectric.setupService(GameServerPollingService.class);
        assertEquals(PollResult.STATUS_LOGIN_IS_NEED, service.loadGameStateFromServer().getStatus());

        CookieManager.getInstance().setCookie("http://localhost", "login=farmer");
        PollResult ok = service.loadGameStateFromServer();
        assertEquals(PollResult.STATUS_OK, ok.getStatus());
        // 1234 comes from the stub server data served for the logged-in farmer.
        assertEquals(1234, ok.getRemoteGameState().getUsersOnlineCount());

        // Truncated JSON fails to parse and is reported as STATUS_IO_ERROR. A deleted file gives
        // the same status and leaves no remote state.
        Files.write(farmState.toPath(), "{\"level\": ".getBytes(StandardCharsets.UTF_8));
        assertEquals(PollResult.STATUS_IO_ERROR, service.loadGameStateFromServer().getStatus());
        assertTrue(farmState.delete());
        PollResult notFound = service.loadGameStateFromServer();
        assertEquals(PollResult.STATUS_IO_ERROR, notFound.getStatus());
        assertNull(notFound.getRemoteGameState());
    }

    /** Custom-cookie mode: a 403 posts the stored login to /api/auth, keeps its cookie and asks again. */
    @Test
    public void customCookieModeLogsIn() {
        GameServerPollingService service = Robolectric.setupService(GameServerPollingService.class);
        // commit writes synchronously, so the next call already sees these values. With "potato"
        // the login fails.
        app.getSharedPreferences(GameServerPollingService.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(GameServerPollingService.PREFERENCE_RECORD_USE_GAME_COOKIE, false)
                .putString(GameServerPollingService.PREFERENCE_RECORD_CUSTOM_COOKIE_LOGIN, "farmer")
                .putString(GameServerPollingService.PREFERENCE_RECORD_CUSTOM_COOKIE_PASSWORD, "potato").commit();
        assertEquals(PollResult.STATUS_LOGIN_FAILED, service.loadGameStateFromServer().getStatus());

        app.getSharedPreferences(GameServerPollingService.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString(GameServerPollingService.PREFERENCE_RECORD_CUSTOM_COOKIE_PASSWORD, "carrot").commit();
        // With "carrot" the login succeeds, and the cookie it brings is stored under
        // PREFERENCE_RECORD_CUSTOM_COOKIE.
        assertEquals(PollResult.STATUS_OK, service.loadGameStateFromServer().getStatus());
        assertEquals("farmer", app.getSharedPreferences(GameServerPollingService.PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(GameServerPollingService.PREFERENCE_RECORD_CUSTOM_COOKIE, null));
    }

    /** After boot a poll comes in a minute; a state without timeTillChange falls back to the poll period. */
    @Test
    public void reschedules() throws IOException {
        // setClass sends the broadcast straight to BootReceiver. AppRun.drive(0) is called so the
        // broadcast is handled before the alarm is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        AppRun.drive(0);
        // getNextScheduledAlarm takes the boot alarm off the shadow's list. The later
        // peekNextScheduledAlarm only reads.
        ShadowAlarmManager.ScheduledAlarm boot = alarms().getNextScheduledAlarm();
        // 60_000 ms is the one minute after boot.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, boot.triggerAtTime);
        assertEquals(GameServerPollingService.ACTION_POLL_SERVER, shadowOf(boot.operation).getSavedIntent().getAction());

        CookieManager.getInstance().setCookie("http://localhost", "login=farmer");
        String json = new String(Files.readAllBytes(farmState.toPath()), StandardCharsets.UTF_8);
        // The replace only matches the stub's exact text "timeTillChange": 600. With 0 there, the
        // next poll falls back to the poll period.
        Files.write(farmState.toPath(), json.replace("\"timeTillChange\": 600", "\"timeTillChange\": 0").getBytes(StandardCharsets.UTF_8));
        pollOnce();
        // default_max_server_poll_period: 30 minutes
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60_000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    /**
     * Creates a fresh service on each call. If the service does not stop itself within the 10_000
     * limit, the assertion fails instead of hanging the test.
     */
    private void pollOnce() {
        GameServerPollingService service = Robolectric.setupService(GameServerPollingService.class);
        Utils.bindNotificationsToServerPollingService(app);
        // the listener's addition starts the poll on the service's worker thread, which stops the service when done
        AppRun.deliverStartedServices(service);
        assertTrue(AppRun.driveUntil(10_000, () -> shadowOf(service).isStoppedBySelf()));
        // the poll asks the service to update its listeners
        AppRun.deliverStartedServices(service);
    }

    private ShadowAlarmManager alarms() {
        // Shadow of the system AlarmManager, from which scheduled alarms and their PendingIntents
        // can be read back.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
