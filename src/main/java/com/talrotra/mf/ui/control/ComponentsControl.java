/*
 * Puts the app's visible parts into the need-login state. showStateNeedLogin first removes all
 * notifications through a UserNotifier built from the given context and class, and drops the saved
 * notification state. It then switches the small widget to its need-login display.
 */
package com.talrotra.mf.ui.control;

import android.content.Context;

import com.talrotra.lib.ui.notifications.UserNotifier;
import com.talrotra.mf.ui.notifications.NotificationsController;
import com.talrotra.mf.ui.widgets.SmallWidgetUiUpdater;

public final class ComponentsControl {

    public static void showStateNeedLogin(Context context, Class urlsExplorer){
        removeNotifications(context, urlsExplorer);
        updateAppWidget(context);
    }

    private static void removeNotifications(Context context, Class urlsExplorer){
        new UserNotifier(context, urlsExplorer).removeAllNotifications();
        NotificationsController.dropSavedState(context);
    }

    private static void updateAppWidget(Context context) {
        SmallWidgetUiUpdater.setStateNeedToLogin(context);
    }
}
