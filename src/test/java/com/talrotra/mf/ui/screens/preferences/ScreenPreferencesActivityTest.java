/*
 * Tests of the main settings screen, opened with the extras the home screen's settings button
 * passes. Helpers find preferences by key and fail on a missing one, click them as a tap would,
 * and idle the main looper for 100 ms so dialogs can show and close between steps. The tests check
 * titles and shown values, that the shown defaults match PreferencesController, the volume seek
 * bar dialog, the poll period intent sent to GameServerPollingService, and the restart question of
 * the status bar entry. openFromHome, find and notificationsEntryIntent are package-private
 * statics that the notifications screen's test also uses.
 */
package com.talrotra.mf.ui.screens.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.SeekBar;

import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.mf.R;
import com.talrotra.mf.game.GameServerPollingService;
import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenPreferencesActivityTest {

    /** Started as the home screen's settings button starts it. */
    static ScreenPreferencesActivity openFromHome() throws ClassNotFoundException {
        Application app = AppRun.device();
        Intent intent = new Intent(app, ScreenPreferencesActivity.class)
                .putExtra(ScreenPreferencesActivity.EXTRA_CURRENT_MUSIC_TRACK, R.raw.mferma_main_theme)
                .putExtra(ScreenPreferencesActivity.EXTRA_BLOCK_INTRO_VIDEO_LAUNCH, false);
        return (ScreenPreferencesActivity) AppRun.start(intent).get();
    }

    @SuppressWarnings("deprecation")
    static Preference find(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // The key is the assertion message, so a missing preference names itself.
        assertNotNull(key, preference);
        return preference;
    }

    @SuppressWarnings("deprecation")
    private static void clickOn(PreferenceActivity activity, String key) {
        // Each click is followed by a settle, so any dialog it opens is shown before the test
        // looks for it.
        find(activity, key).performClick(activity.getPreferenceScreen());
        settle();
    }

    /** Lets the main looper show, lay out and dismiss windows as it would between two taps. */
    private static void settle() {
        // idleFor runs the main looper tasks due within the next 100 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    /**
     * Counts the non-group preferences at any depth, and requires a title on every preference,
     * groups included; two categories of 3 and 2 entries give 5.
     */
    private static int titled(PreferenceGroup group) {
        int count = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            assertTrue(preference.getKey() + " has no title", preference.getTitle().length() > 0);
            count += preference instanceof PreferenceGroup ? titled((PreferenceGroup) preference) : 1;
        }
        return count;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void opensFromHomeWithTitledEntriesVersionAndServer() throws Exception {
        ScreenPreferencesActivity activity = openFromHome();

        // 11 titled entries across all groups of the screen.
        assertEquals(11, titled(activity.getPreferenceScreen()));
        String version = find(activity, activity.getString(R.string.preference_key_client_version_info)).getSummary().toString();
        // The version summary must hold the version code 1, the name 1.0 and the package name.
        assertTrue(version, version.contains("1") && version.contains("1.0") && version.contains(activity.getPackageName()));
        assertEquals(GameUtils.getHost(activity),
                find(activity, activity.getString(R.string.preference_key_game_server_info)).getSummary());
        ListPreference period = (ListPreference) find(activity, activity.getString(R.string.preference_key_max_server_poll_period));
        // The poll period summary is the entry of the value now selected.
        assertEquals(period.getEntry(), period.getSummary());
        assertTrue(find(activity, activity.getString(R.string.preference_key_show_intro_video)).isEnabled());
    }

    /** The screen's defaults are the ones the code reads, so opening it changes no setting. */
    @Test
    public void shownDefaultsAreTheCodesDefaults() throws Exception {
        ScreenPreferencesActivity activity = openFromHome();
        PreferencesController stored = new PreferencesController(activity);

        assertTrue(((CheckBoxPreference) find(activity, ScreenPreferencesActivity.PREFERENCE_MUSIC_ENABLED)).isChecked());
        assertTrue(((CheckBoxPreference) find(activity, ScreenPreferencesActivity.PREFERENCE_EFFECTS_ENABLED)).isChecked());
        assertTrue(((CheckBoxPreference) find(activity, PreferencesController.PREFERENCE_RECORD_VIBRATION_ENABLED)).isChecked());
        // The status bar entry is the only one of the four that starts unchecked.
        assertFalse(((CheckBoxPreference) find(activity, ScreenPreferencesActivity.PREFERENCE_STATUS_BAR_ENABLED)).isChecked());
        assertTrue(stored.isMusicEnabled() && stored.areEffectsEnabled() && stored.isVibrationEnabled());
        assertFalse(stored.isStatusBarEnabled());
        assertEquals(PreferencesController.DEFAULT_MUSIC_VOLUME, stored.getMusicVolume());
        assertEquals(PreferencesController.DEFAULT_EFFECTS_VOLUME, stored.getEffectsVolume());
        // 30 minutes in milliseconds: 30 * 60,000 = 1,800,000.
        assertEquals(30 * 60000L, stored.getMaxServerPollPeriod(0));
    }

    @Test
    public void volumeSetInSeekBarDialogIsStoredAndCancelRestoresIt() throws Exception {
        ScreenPreferencesActivity activity = openFromHome();
        PreferencesController stored = new PreferencesController(activity);

        clickOn(activity, ScreenPreferencesActivity.PREFERENCE_MUSIC_VOLUME);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seekBar = dialog.findViewById(R.id.dialog_seek_bar_seek_bar);
        // The dialog opens on the stored volume, here still the default.
        assertEquals(PreferencesController.DEFAULT_MUSIC_VOLUME, seekBar.getProgress());
        seekBar.setProgress(5);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK stores the seek bar value at once.
        assertEquals(5, stored.getMusicVolume());

        clickOn(activity, ScreenPreferencesActivity.PREFERENCE_MUSIC_VOLUME);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.dialog_seek_bar_seek_bar)).setProgress(9);
        // Cancel after moving to 9 must keep the 5 stored before.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, stored.getMusicVolume());
    }

    @Test
    public void choosingPollPeriodTellsPollingServiceInMilliseconds() throws Exception {
        ScreenPreferencesActivity activity = openFromHome();
        String key = activity.getString(R.string.preference_key_max_server_poll_period);
        ListPreference period = (ListPreference) find(activity, key);
        // Cleared so the next started service is the one the choice sends.
        shadowOf(activity.getApplication()).clearStartedServices();

        clickOn(activity, key);
        // The index of value 60 in the list, which is the row clicked in the dialog.
        int index = period.findIndexOfValue("60");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        settle();

        Intent told = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GameServerPollingService.class.getName(), told.getComponent().getClassName());
        assertEquals(GameServerPollingService.ACTION_UPDATE_POLL_PERIOD, told.getAction());
        // 60 minutes reach the service as 60 * 60,000 = 3,600,000 ms.
        assertEquals(60 * 60000L, told.getLongExtra(GameServerPollingService.EXTRA_POLL_PERIOD_MILLISECONDS, 0));
        assertEquals("60", period.getValue());
        activity.onWindowFocusChanged(true); // the closed dialog gives the screen its focus back
        // Once focus is back, the summary shows the chosen entry's label.
        assertEquals(period.getEntries()[index], period.getSummary());
    }

    @Test
    public void statusBarAsksToRestartAndOnlyYesReturnsRestartResult() throws Exception {
        ScreenPreferencesActivity activity = openFromHome();

        clickOn(activity, ScreenPreferencesActivity.PREFERENCE_STATUS_BAR_ENABLED);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.screen_preferences_do_you_want_to_restart_message),
                shadowOf(ask).getMessage().toString());
        // No leaves the screen open and sets no result.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        clickOn(activity, ScreenPreferencesActivity.PREFERENCE_STATUS_BAR_ENABLED);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Yes finishes the screen with the restart result, which the caller reads.
        assertEquals(GameUtils.ACTIVITY_RESULT_RESTART_ISSUED, shadowOf(activity).getResultCode());
    }

    /** Kept for the notifications screen's test: the entry that opens it. */
    static Intent notificationsEntryIntent(ScreenPreferencesActivity activity) {
        // The entry's key is a literal string here, not a resource.
        clickOn(activity, "com.talrotra.mf.preferences.go_to_notifications_preferences");
        // The click starts no real activity, so its intent is taken from the shadow for the other
        // test to start.
        return shadowOf(activity).getNextStartedActivity();
    }
}
