/*
 * Turns page-script notification requests into on-screen popups and dialogs. Each request is
 * URL-decoded JSON that Gson parses, and it is shown on the UI thread through one popup shower and
 * one dialog shower. Per-page id sets drop repeated requests and are cleared whenever a page or
 * Ajax load starts. The paused flag starts true and is cleared only by onResume. Popups that
 * arrive while paused are dropped, while dialogs are queued and shown when onResume runs. A call
 * to ignoreNextEventsSet drops every request until the next page or Ajax processing finishes.
 */
package com.talrotra.lib.game.presentation.notifications;

import android.app.Activity;

import com.google.gson.Gson;
import com.talrotra.commons.api.commands.notifications.NotificationDialog;
import com.talrotra.commons.api.commands.notifications.NotificationPopup;
import com.talrotra.lib.game.presentation.UrlNavigator;
import com.talrotra.lib.ui.explorer.parts.script.AjaxQueryInfo;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;
import com.talrotra.lib.utils.delegate.Code0;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public final class OnScreenEventsNotifications extends GameScreenEventsAdapter {

    private static final String LOG_TAG = OnScreenEventsNotifications.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);


    private final Gson gson = new Gson();

    private final Code0 onNotificationClick;

    private final Activity activity;

    private final ShowerPopups popupsShower;
    private final ShowerDialog dialogsShower;

    /**
     * Ids already shown during the current page or Ajax load; the id "undefined" is never stored,
     * so requests with it are never de-duplicated.
     */
    private final Set<String> currentPageDialogs = new HashSet<String>();
    private final Set<String> currentPagePopups = new HashSet<String>();

    /**
     * Dialogs that arrived while paused; guarded by its own monitor together with the paused flag,
     * see showDialog and onResume.
     */
    private final ArrayList<NotificationDialog> pendingDialogs = new ArrayList<NotificationDialog>();
    /**
     * Starts true, so nothing is shown until the first onResume.
     */
    private volatile boolean paused = true;

    private volatile boolean ignoreNextEventsSet = false;

    public OnScreenEventsNotifications(Activity activity, int defaultPopupLayout, int popupStyle, int defaultDialogLayout, int dialogStyle, File imagesBasePath, Code0 onNotificationClick) {

        if (activity == null) throw new IllegalArgumentException("'activity' must be non-null reference");
        if (imagesBasePath == null) throw new IllegalArgumentException("'imagesBasePath' must be non-null reference");

        this.activity = activity;

        popupsShower = new ShowerPopups(activity, defaultPopupLayout, popupStyle);
        dialogsShower = new ShowerDialog(activity, defaultDialogLayout, dialogStyle, imagesBasePath);

        this.onNotificationClick = onNotificationClick;
    }

    public void addCustomDialogLayout(String name, int layoutResourceId) {
        dialogsShower.addCustomLayout(name, layoutResourceId);
    }

    public void addCustomPopupLayout(String name, int layoutResourceId) {
        popupsShower.addCustomLayout(name, layoutResourceId);
    }

    public void ignoreNextEventsSet() {
        ignoreNextEventsSet = true;
    }

    public void setNavigator(UrlNavigator navigator) {
        dialogsShower.setNavigator(navigator);
    }

    public void setPopupsOverlay(PopupsOverlay overlay) {
        popupsShower.setOverlay(overlay);
    }

    private void flushLayerPopups() {
        // Posted to the UI thread, and skipped if the screen is paused by the time it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    popupsShower.flushOverlayPopups();
                }
            }
        });
    }

    @Override
    public void pageProcessingStarted() {
        // A new page starts with empty id sets, so a popup or dialog shown on the previous page
        // can be shown again.
        currentPageDialogs.clear();
        currentPagePopups.clear();

        popupsShower.hideLayerPopups();
    }

    @Override
    public void pageProcessingFinished() {
        // Ends a suppression started by ignoreNextEventsSet, so the next page's requests are
        // handled.
        ignoreNextEventsSet = false;
        flushLayerPopups();
    }

    @Override
    public void onAjaxStarted(AjaxQueryInfo ignored) {
        // An Ajax load is handled like a full page: the same clearing at start and popup flush at
        // end.
        pageProcessingStarted();
    }

    @Override
    public void afterAjaxProcessingEnd() {
        pageProcessingFinished();
    }

    @Override
    public void showPopup(final String jsonData, final String popupId) {
        try {
            if (jsonData == null || jsonData.trim().length() == 0) return;
            if (ignoreNextEventsSet) return;
            // Repeated ids within one page are ignored; the id is recorded before parsing, so an
            // id whose JSON fails to parse is still marked as seen.
            if (currentPagePopups.contains(popupId)) return;

            if (!"undefined".equals(popupId)) {
                currentPagePopups.add(popupId);
            }

            // The payload is URL-encoded, so it is decoded as UTF-8 before Gson parses it.
            final NotificationPopup data = gson.fromJson(URLDecoder.decode(jsonData, "UTF-8"), NotificationPopup.class);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because onPause may run between posting and
                    // running; a popup caught this way is lost, not queued.
                    if (!paused) {
                        popupsShower.showPopup(data);
                    }
                }
            });
        } catch (Throwable t) {
            // Any failure, parsing or otherwise, is only logged with the raw data and never
            // reaches the caller.
            LOG.warning("failed to parse dialog show request from server: " + jsonData);
        }
    }

    @Override
    public void showDialog(String jsonData, String dialogId) {

        try {
            if (jsonData == null || jsonData.trim().length() == 0) return;
            if (ignoreNextEventsSet) return;
            if (currentPageDialogs.contains(dialogId)) return;

            if (!"undefined".equals(dialogId)) {
                currentPageDialogs.add(dialogId);
            }

            final NotificationDialog data = gson.fromJson(URLDecoder.decode(jsonData, "UTF-8"), NotificationDialog.class);

            // Checking paused and queueing under the same lock as onResume means a dialog is
            // either queued before onResume copies the queue or sees paused already false, so none
            // is lost between the two.
            synchronized (pendingDialogs) {
                if (paused) {
                    pendingDialogs.add(data);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                dialogsShower.showDialog(data, onNotificationClick);
                            }
                        }
                    });
                }
            }
        } catch (Throwable t) {
            LOG.warning("failed to parse dialog show request from server: " + jsonData);
        }
    }

    /**
     * Not locked: once this sets the flag, dialog runnables already posted do nothing when they
     * run, and new dialogs are queued.
     */
    public void onPause() {
        paused = true;
    }

    /**
     * Clears the flag and takes the queued dialogs under the lock, then shows them outside it and
     * directly on the calling thread rather than through runOnUiThread, in arrival order.
     */
    public void onResume() {
        ArrayList<NotificationDialog> toShow;
        synchronized (pendingDialogs) {
            paused = false;
            toShow = new ArrayList<NotificationDialog>(pendingDialogs);
            pendingDialogs.clear();
        }

        int pendingDialogsSize = toShow.size();
        for (int i = 0; i < pendingDialogsSize; i++) {
            dialogsShower.showDialog(toShow.get(i), onNotificationClick);
        }
    }

    public void hideOverlayPopups() {
        popupsShower.hideLayerPopups();
    }
}
