/*
 * Robolectric tests launch the home screen with AppRun.launch while a GameServerStandIn on port 80
 * serves stubs/server-data. Each test takes the device to a state of no SD card or no network
 * through Robolectric shadows, then waits until the can't-work message shows. It checks the text
 * and buttons, restores the state and checks that the message goes. A new server is built for each
 * test instance and stopped in tearDown, after the screen is destroyed.
 */
package com.talrotra.mf.ui.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.talrotra.mf.R;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The home screen's can't-work message without internet or SD card, and its re-checks. */
@RunWith(RobolectricTestRunner.class)
public class CantWorkGuardTest {

    private final GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
    private ActivityController<? extends Activity> controller;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        server.start();
        AppRun.device();
    }

    @After
    public void tearDown() {
        // controller is still null when launch fails before assigning it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** No SD card: its message without the network buttons; mounting it re-checks, hides the message and reruns the update. */
    @Test
    public void noSdCardMessageGoesOnMount() throws Exception {
        // The same no_internet_message container shows both cases; its cant_work_message text
        // tells which.
        launchToMessage(() -> ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED));
        assertEquals(home.getString(R.string.no_sdcard_message), text(R.screen_home.cant_work_message));
        // Without an SD card the wireless settings button is not offered.
        assertFalse(view(R.screen_home.open_wireless_settings_button).isShown());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mount broadcast carries the storage directory's file URI, which the screen's
        // re-check is triggered by.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        AppRun.drive(100);

        assertFalse(view(R.screen_home.no_internet_message).isShown());
        // The content update overlay showing means the update ran again after the mount.
        assertTrue(view(R.html_content_update_overlay.root).isShown());
    }

    /** No internet: its message with wireless settings and refresh; refresh once connected hides it. */
    @Test
    public void noInternetOffersSettingsAndRefresh() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the connection after the message shows.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the screen sees no internet.
        launchToMessage(() -> shadowOf(connectivity).setActiveNetworkInfo(null));
        assertEquals(home.getString(R.string.no_internet_message), text(R.screen_home.cant_work_message));

        view(R.screen_home.open_wireless_settings_button).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        view(R.screen_home.refresh_button).performClick();
        // Checked right after the click with no driving, so refresh re-checks the connection
        // during the click itself.
        assertFalse(view(R.screen_home.no_internet_message).isShown());
    }

    /** Launches the home screen, then takes the device to the given state before the main UI checks it. */
    private void launchToMessage(Runnable deviceState) throws Exception {
        controller = AppRun.launch();
        home = controller.get();
        deviceState.run();
        // Up to 20 s, because the main UI checks the device only after launch work.
        assertTrue(AppRun.driveUntil(20000, () -> view(R.screen_home.no_internet_message).isShown()));
    }

    private View view(int id) {
        return home.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
