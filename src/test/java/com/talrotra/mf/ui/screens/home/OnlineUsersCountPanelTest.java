package com.talrotra.mf.ui.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.talrotra.lib.ui.widgets.OnlineUsersCountPanel;
import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The home screen's players-online panel: hidden while the server can't be reached, shown once a
 * later attempt (a minute after the failure) gets the count.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineUsersCountPanelTest {

    @Test
    public void staysHiddenWhileTheServerIsDownAndRetries() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TextView label = new TextView(host);
        TextView count = new TextView(host);
        // Both views start GONE, so a later VISIBLE can only come from the panel.
        label.setVisibility(View.GONE);
        count.setVisibility(View.GONE);
        OnlineUsersCountPanel panel = new OnlineUsersCountPanel(GameUtils.getOnlineUsersCountUrl(host), host, count, label);

        panel.beginPoll();
        // Two seconds of driving gives the first attempt time to fail against the missing server.
        AppRun.drive(2000);
        assertEquals(View.GONE, count.getVisibility());

        GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
        server.start();
        try {
            // 75 seconds covers the minute the panel waits after the failure, plus time for the
            // request itself.
            assertTrue(AppRun.driveUntil(75000, () -> count.getVisibility() == View.VISIBLE));
            assertEquals(View.VISIBLE, label.getVisibility());
            // 1234 is the count the stub server data returns.
            assertEquals("1234", count.getText().toString());
        } finally {
            // Stops polling and the server even when an assertion fails, so nothing keeps running
            // into the next test.
            panel.stopPoll();
            server.stop();
        }
    }
}
