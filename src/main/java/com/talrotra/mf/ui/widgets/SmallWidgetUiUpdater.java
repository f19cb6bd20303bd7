/*
 * Turns the result of a server poll into the small home-screen widget's views and pushes them to
 * every instance of that widget. Each update builds a new RemoteViews, and the private helpers
 * write into that shared field and the stored farm state. The status picks a panel: a message for
 * login or error cases, the data panel when loaded, or a loading panel when no result is given. In
 * the data panel, each shortcut button gets a launch intent and a highlight colour when an action
 * is ready or waiting.
 */
package com.talrotra.mf.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.talrotra.farm.api.state.AnimalsState;
import com.talrotra.farm.api.state.FarmState;
import com.talrotra.farm.api.state.FishingState;
import com.talrotra.farm.api.state.PlantsState;
import com.talrotra.lib.game.GameStateListener;
import com.talrotra.lib.game.LocalGameState;
import com.talrotra.lib.game.ServerPollingInterface;
import com.talrotra.lib.ui.widgets.WidgetStates;
import com.talrotra.mf.R;
import com.talrotra.mf.game.GameServerPollingService;
import com.talrotra.mf.game.PollResult;
import com.talrotra.mf.ui.screens.game.ScreenGameExplorerActivity;
import com.talrotra.mf.ui.screens.home.ScreenHomeActivity;
import com.talrotra.mf.ui.screens.preferences.ScreenMaxServerPollPreferenceActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds per-update state in instance fields, so one instance serves one update at a time.
 */
public final class SmallWidgetUiUpdater implements GameStateListener<PollResult>
{
    private static final int MILLISECONDS_IN_SECOND = 1000;
    private static final int SECONDS_IN_MINUTE = 60;

    /**
     * !!! It's not a Thread Safe !!! I use This variable below just like 'advised' to avoid SimpleDateFormat constructor call
     * inside 'getFormattedTime(Context, long)' static method.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    static
    {
        // UTC keeps a count of seconds, treated as an epoch time, free of any offset: 3725 seconds
        // formats as 01:02 on every device.
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // 1. Instance fields
    private FarmState remoteGameState;

    /**
     * Rebuilt on every newGameStateFromServer call, so helpers must run only after it is assigned
     * there.
     */
    private RemoteViews widgetLayout;

    /**
     * Resolved in showWidgetUI before the button helpers read them; without that step they would
     * still be 0.
     */
    private int buttonTextHighlightColor;
    private int buttonTextNormalColor;

    // 2. Methods
    public static void setStateNeedToLogin(Context context)
    {
        final SmallWidgetUiUpdater uiUpdater = new SmallWidgetUiUpdater();
        // A one-off instance with no polling interface or local state; the 3 matches the status
        // the switch comment lists as need to login.
        uiUpdater.newGameStateFromServer(context, null, new PollResult(null, 3), null);
    }

    @Override
    public void newGameStateFromServer(Context context, ServerPollingInterface pollingInterface, PollResult remoteState, LocalGameState localState)
    {
        ComponentName widgetComponentName = new ComponentName(context, WidgetProviderSmall.class);
        widgetLayout = new RemoteViews(context.getPackageName(), R.layout.widget_small);

        WidgetStates widgetStates = new WidgetStates(widgetLayout, R.id.widget_panel_main_content, R.id.widget_panel_loading_is_in_progress,
                R.id.widget_message_panel);

        // A null result means a poll is still running, so only the loading panel is shown and the
        // refresh buttons are left unbound.
        if (null != remoteState)
        {
            // Bound for every non-null status, so a refresh is still possible from error and login
            // screens.
            setupRefreshButton(context);

            // Status codes: 0 - login failed, 1 - unknown error, 2 - data loaded, 3 - need to login
            switch (remoteState.getStatus())
            {
                case PollResult.STATUS_LOGIN_FAILED:
                    showLoginFailedUI(context, widgetStates);
                    break;

                case PollResult.STATUS_IO_ERROR:
                    showErrorUI(context, widgetStates);
                    break;

                case PollResult.STATUS_OK:
                    showWidgetUI(context, remoteState, widgetStates);
                    break;

                case PollResult.STATUS_LOGIN_IS_NEED:
                    showNeedToLoginUI(context, widgetStates);
                    break;

                // An unlisted status changes no panel, but the refresh bindings are still pushed
                // below.
                default:
                    break;
            }
        }
        else
        {
            widgetStates.setStateDataLoadingIsInProgress();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Updating by component name rather than by widget id applies the same views to every
        // placed small widget.
        appWidgetManager.updateAppWidget(widgetComponentName, widgetLayout);
    }

    private void showNeedToLoginUI(Context context, WidgetStates widgetStates)
    {
        widgetStates.setStateJustMessage();
        widgetLayout.setTextViewText(R.id.widget_message_text, context.getString(R.string.widget_message_need_login));

        // Only this message shows the launch button; the error and login-failed messages hide it,
        // since all three share one panel.
        widgetLayout.setViewVisibility(R.id.widget_small_launch_app_button, View.VISIBLE);
        Intent launchTheApp = new Intent(context, ScreenHomeActivity.class);
        PendingIntent pendingLaunchSetupUIIntent = PendingIntent.getActivity(context, 0, launchTheApp, 0);
        widgetLayout.setOnClickPendingIntent(R.id.widget_small_launch_app_button, pendingLaunchSetupUIIntent);
    }

    private void showErrorUI(Context context, WidgetStates widgetStates)
    {
        widgetStates.setStateJustMessage();
        widgetLayout.setTextViewText(R.id.widget_message_text, context.getString(R.string.widget_message_unknown_error));

        widgetLayout.setViewVisibility(R.id.widget_small_launch_app_button, View.GONE);
    }

    private void showLoginFailedUI(Context context, WidgetStates widgetStates)
    {
        widgetStates.setStateJustMessage();
        widgetLayout.setTextViewText(R.id.widget_message_text, context.getString(R.string.widget_message_login_failed));

        widgetLayout.setViewVisibility(R.id.widget_small_launch_app_button, View.GONE);
    }

    private void showWidgetUI(Context context, PollResult remoteState, WidgetStates widgetStates)
    {
        widgetStates.setStateDataLoaded();

        // Stored for the setup helpers called at the end of this method, which read it instead of
        // taking a parameter.
        remoteGameState = remoteState.getRemoteGameState();

        // 1. Unread messages counter
        String unreadMessagesCount = String.valueOf(remoteGameState.getNewMessagesCount());
        widgetLayout.setTextViewText(R.id.widget_small_text_inbox_unread_count, unreadMessagesCount);

        // 2. Number of users online
        String usersOnlineCount = String.valueOf(remoteGameState.getUsersOnlineCount());
        widgetLayout.setTextViewText(R.id.widget_small_text_users_online_count, usersOnlineCount);

        // 3. Set button for 'Setup' Intent
        Intent setupMaxServerPollPeriod = new Intent(context, ScreenMaxServerPollPreferenceActivity.class);
        PendingIntent pendingLaunchSetupUIIntent = PendingIntent.getActivity(context, 0, setupMaxServerPollPeriod, 0);
        widgetLayout.setOnClickPendingIntent(R.id.widget_small_setup_button, pendingLaunchSetupUIIntent);

        // 4. Set buttons for go to screen Intents
        // 4.1 Setup buttons listeners
        for(GoToFarmScreenButton button : GoToFarmScreenButton.values())
        {
            final String relativeUrl = button.getUrl();

            // The false argument and the extra naming the home screen class go to the explorer
            // activity; their handling lives there.
            final Intent goToScreenIntent = ScreenGameExplorerActivity.createGoToScreenIntent(context, relativeUrl, false);
            goToScreenIntent.putExtra(context.getPackageName() + ".ui.screens.game.extras.home_screen_class", ScreenHomeActivity.class);

            // Using the button id as the request code keeps one distinct PendingIntent per button.
            // FLAG_UPDATE_CURRENT replaces the URL extra of any earlier one with the same id.
            final PendingIntent goToScreen = PendingIntent.getActivity(context, button.getId(), goToScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            widgetLayout.setOnClickPendingIntent(button.getId(), goToScreen);
        }

        // 4.2 Set colors for buttons using game state info
        buttonTextHighlightColor = context.getResources().getColor(R.color.widget_important_button_color);
        buttonTextNormalColor = context.getResources().getColor(R.color.widget_small_button_text_color_default);

        // 4.3 Setup time for 'Wheel of fortune' button
        setupButtonGoToScreenWheelOfFortune(context);

        // 4.4 Setup time for 'Fishing' button
        setupButtonGoToScreenFishing(context);

        // 4.5 Setup plants info
        setupButtonGoToScreenPlants();

        // 4.6 Setup animals info
        setupButtonGoToScreenAnimals();
    }

    private void setupRefreshButton(Context context)
    {
        // Both buttons get the same poll intent with request code 0, so the system can hand back
        // the same PendingIntent for each.
        Intent serverPollIntent = GameServerPollingService.createServerPollIntent(context, GameServerPollingService.class);
        PendingIntent refreshWidget = PendingIntent.getService(context, 0, serverPollIntent, 0);

        widgetLayout.setOnClickPendingIntent(R.id.widget_small_update_button, refreshWidget);

        // Add refresh button event for main content panel for this widget layout
        serverPollIntent = GameServerPollingService.createServerPollIntent(context, GameServerPollingService.class);
        refreshWidget = PendingIntent.getService(context, 0, serverPollIntent, 0);

        widgetLayout.setOnClickPendingIntent(R.id.widget_small_update_button_main, refreshWidget);
    }

    private void setupButtonGoToScreenWheelOfFortune(Context context)
    {
        final int buttonId = GoToFarmScreenButton.BUTTON_WHEEL_OF_FORTUNE.getId();

        final long time = remoteGameState.getTimeToFreeWheelOfFortuneTry();
        // Zero means a free spin is available now, so the label is highlighted.
        if (0L == time)
        {
            widgetLayout.setTextColor(buttonId, buttonTextHighlightColor);
        }
        else
        {
            widgetLayout.setTextColor(buttonId, buttonTextNormalColor);
        }

        // A negative time leaves the label text from the widget layout untouched, while fishing
        // shows a placeholder instead.
        if (0L <= time)
        {
            // Seconds below one minute, otherwise HH:mm
            widgetLayout.setTextViewText(buttonId, getFormattedTime(context, remoteGameState.getTimeToFreeWheelOfFortuneTry()));
        }
    }

    private void setupButtonGoToScreenFishing(Context context)
    {
        final FishingState fishingState = remoteGameState.getFishingState();

        // With no fishing state, the fishing button keeps its layout defaults for both colour and
        // text.
        if (null != fishingState)
        {
            final int buttonId = GoToFarmScreenButton.BUTTON_FISHING.getId();

            final long time = fishingState.getRemainingTimeBeforePull();
            if (0L == time)
            {
                widgetLayout.setTextColor(buttonId, buttonTextHighlightColor);
            }
            else
            {
                widgetLayout.setTextColor(buttonId, buttonTextNormalColor);
            }

            // Shown as seconds under one minute, otherwise as HH:mm, for example 90 seconds
            // becomes 00:01.
            if (0L <= time)
            {
                widgetLayout.setTextViewText(buttonId, getFormattedTime(context, time));
            }
            else
            {
                widgetLayout.setTextViewText(buttonId, "-- : -- ");
            }
        }
    }

    private void setupButtonGoToScreenPlants()
    {
        final PlantsState plantsState = remoteGameState.getPlantsState();

        if (null != plantsState)
        {
            // The button shows the total pending work, for example 2 to fertilize, 1 to gather and
            // 0 to water gives 3, shown highlighted.
            final int plantsActionsCount = plantsState.getPlantsToFertilize() + plantsState.getPlantsToGather() +
                    plantsState.getPlantsToWater();
            addNumberOnButton(plantsActionsCount, GoToFarmScreenButton.BUTTON_PLANTS.getId());
        }
    }

    private void setupButtonGoToScreenAnimals()
    {
        final AnimalsState animalsState = remoteGameState.getAnimalsState();

        if (null != animalsState)
        {
            final int animalsActionsCount = animalsState.getAnimalsToFeedCount() +
                    animalsState.getAnimalsToGatherProductCount() + animalsState.getAnimalsToWaterCount();
            addNumberOnButton(animalsActionsCount, GoToFarmScreenButton.BUTTON_ANIMALS.getId());
        }
    }

    private void addNumberOnButton(int number, int buttonId)
    {
        // Only a positive count is highlighted; zero or a negative total keeps the normal colour
        // but is still written as text.
        if (number > 0)
        {
            widgetLayout.setTextColor(buttonId, buttonTextHighlightColor);
        }
        else
        {
            widgetLayout.setTextColor(buttonId, buttonTextNormalColor);
        }
        widgetLayout.setTextViewText(buttonId, Integer.toString(number));
    }

    private static String getFormattedTime(Context context, long seconds)
    {
        // Values below 60 seconds, including negatives, are returned as a number followed by the
        // localized marker, for example "45 " plus the marker.
        if (SECONDS_IN_MINUTE > seconds)
        {
            return seconds + " " + context.getString(R.string.widget_small_seconds_marker);
        }

        // Seconds become milliseconds for Date and print as hours and minutes; the hours wrap at
        // 24, so 90000 seconds prints 01:00.
        return TIME_FORMAT.format(new Date(seconds * MILLISECONDS_IN_SECOND));
    }
}
