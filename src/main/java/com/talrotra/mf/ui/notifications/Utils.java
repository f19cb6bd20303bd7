/*
 * Attaches a notifications listener to the game server polling service, or detaches it, through
 * static helpers that take only a Context.
 */
package com.talrotra.mf.ui.notifications;

import android.content.Context;

import com.talrotra.mf.game.GameServerPollingService;

public final class Utils {

    private Utils() {
    }

    public static void bindNotificationsToServerPollingService(Context context) {
        // The controller's class name is the key for the listener, and unbind passes the same name
        // so it removes the listener that bind added.
        String listenerClass = NotificationsController.class.getName();
        // Each bind creates a new controller instance and hands it to the service.
        NotificationsController listener = new NotificationsController();
        Class<GameServerPollingService> serviceClass = GameServerPollingService.class;

        GameServerPollingService.performIntentAddListener(context, serviceClass, listenerClass, listener);
    }

    public static void unbindNotificationsFromServerPollingService(Context context) {
        String listenerClass = NotificationsController.class.getName();
        Class<GameServerPollingService> serviceClass = GameServerPollingService.class;

        GameServerPollingService.performIntentRemoveListener(context, serviceClass, listenerClass);
    }
}
