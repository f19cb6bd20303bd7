/*
 * Base home-screen widget provider that ties a widget's lifecycle to a ServerPollingService
 * subclass chosen at construction. Enabling the first widget adds a listener, each update replaces
 * it, and disabling the last widget removes it, all through static ServerPollingService helpers.
 * Every call identifies the listener by the concrete subclass's fully qualified class name, so
 * removal matches what was added.
 */
package com.talrotra.lib.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.talrotra.lib.game.GameStateListener;
import com.talrotra.lib.game.ServerPollingService;

import java.util.logging.Logger;

public abstract class GenericWidgetProvider<T> extends AppWidgetProvider {

    private static final String LOG_TAG = GenericWidgetProvider.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Service class that the listener intents are addressed to; the constructor rejects null.
     */
    private final Class<? extends ServerPollingService> pollingService;

    public GenericWidgetProvider(Class<? extends ServerPollingService> serverPollingService) {
        if (serverPollingService == null) {
            throw new IllegalArgumentException("'serverPollingService' must be non-null reference");
        }
        this.pollingService = serverPollingService;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LOG.fine(getClass().getSimpleName() + ": was created");
        ServerPollingService.performIntentAddListener(context, pollingService, getClass().getName(), getWidgetLayoutUpdater());
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LOG.fine(getClass().getSimpleName() + ": is destroying");
        ServerPollingService.performIntentRemoveListener(context, pollingService, getClass().getName());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LOG.fine(getClass().getSimpleName() + ": updating widget");
        ServerPollingService.performIntentUpdateListener(context, pollingService, getClass().getName(), getWidgetLayoutUpdater());
    }

    /**
     * Called on each enable and each update to get the listener handed to the polling service;
     * subclasses use it to redraw their layout.
     */
    protected abstract GameStateListener<T> getWidgetLayoutUpdater();
}
