package com.talrotra.mf.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.talrotra.mf.R;
import com.talrotra.mf.game.GameServerPollingService;
import com.talrotra.mf.game.PollResult;
import com.talrotra.mf.ui.screens.game.ScreenGameExplorerActivity;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderSmallTest {

    /** The widget added while logged in shows the farm's counts; its buttons open the game pages. */
    @Test
    public void addedWidgetShowsTheFarm() throws IOException {
        Application app = AppRun.device();
        CookieManager.getInstance().setCookie("http://localhost", "login=farmer");
        GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
        server.start();
        try {
            GameServerPollingService service = Robolectric.setupService(GameServerPollingService.class);
            // Intents the app starts with startService are only queued in the shadow application;
            // deliverStartedServices passes those naming this service class to its onStartCommand.
            int widget = widgets(app).createWidget(WidgetProviderSmall.class, R.layout.widget_small);
            AppRun.deliverStartedServices(service);
            // the service's worker thread stops the service when its poll is done
            assertTrue(AppRun.driveUntil(10_000, () -> shadowOf(service).isStoppedBySelf()));
            // Delivers any intents queued during the poll; with none, the loop ends at once.
            AppRun.deliverStartedServices(service);

            View view = widgets(app).getViewFor(widget);
            assertEquals(View.VISIBLE, view.findViewById(R.id.widget_panel_main_content).getVisibility());
            assertEquals("2", text(view, R.id.widget_small_text_inbox_unread_count));
            assertEquals("1234", text(view, R.id.widget_small_text_users_online_count));
            assertEquals("6", text(view, R.id.widget_small_button_plants));
            assertEquals("3", text(view, R.id.widget_small_button_animals));
            assertEquals("0 s", text(view, R.id.widget_small_button_wheel_of_fortune));
            // The plants button must be drawn in the important colour with this server data.
            assertEquals(app.getResources().getColor(R.color.widget_important_button_color),
                    ((TextView) view.findViewById(R.id.widget_small_button_plants)).getCurrentTextColor());
            // Each button's id must open the game explorer with that button's URL as the page to
            // show.
            for (GoToFarmScreenButton button : GoToFarmScreenButton.values()) {
                view.findViewById(button.getId()).performClick();
                Intent opened = shadowOf(app).getNextStartedActivity();
                assertEquals(ScreenGameExplorerActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(button.getUrl(), opened.getStringExtra(app.getPackageName() + ".extras.page_to_show"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void messagePerPollStatus() {
        Application app = AppRun.device();
        int widget = widgets(app).createWidget(WidgetProviderSmall.class, R.layout.widget_small);
        View view = widgets(app).getViewFor(widget);
        // With no poll result yet, only the loading panel is expected.
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_panel_loading_is_in_progress).getVisibility());

        SmallWidgetUiUpdater.setStateNeedToLogin(app);
        view = widgets(app).getViewFor(widget);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_message_panel).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_panel_main_content).getVisibility());
        assertEquals("Please log in to the game", text(view, R.id.widget_message_text));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_small_launch_app_button).getVisibility());

        // Only the poll status matters here, so the other arguments are null.
        new SmallWidgetUiUpdater().newGameStateFromServer(app, null, new PollResult(null, PollResult.STATUS_LOGIN_FAILED), null);
        view = widgets(app).getViewFor(widget);
        assertEquals("Login failed", text(view, R.id.widget_message_text));
        // Unlike the need-login state, a failed login hides the launch-app button.
        assertEquals(View.GONE, view.findViewById(R.id.widget_small_launch_app_button).getVisibility());

        new SmallWidgetUiUpdater().newGameStateFromServer(app, null, new PollResult(null, PollResult.STATUS_IO_ERROR), null);
        assertEquals("The game server can't be reached", text(widgets(app).getViewFor(widget), R.id.widget_message_text));
    }

    /**
     * The shadow manager creates widgets and gives the views their RemoteViews were applied to;
     * the test fetches the view again after each update.
     */
    private static ShadowAppWidgetManager widgets(Context context) {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
