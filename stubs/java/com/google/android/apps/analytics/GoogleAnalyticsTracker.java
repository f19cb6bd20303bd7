/*
 * Stand-in for the analytics tracker library (com.google.android.apps.analytics.GoogleAnalyticsTracker),
 * with only the members the app calls. Nothing is sent anywhere: each call is logged at FINE.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.logging.Logger;

public final class GoogleAnalyticsTracker {

    private static final Logger LOG = Logger.getLogger(GoogleAnalyticsTracker.class.getName());

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setProductVersion(String product, String version) {
        LOG.fine("product version: " + product + " " + version);
    }

    /**
     * The library's tracker keeps the context to store hits on the device until dispatch; this
     * stub ignores the context and stores nothing.
     */
    public void startNewSession(String accountId, Context context) {
        LOG.fine("session started: " + accountId);
    }

    public void stopSession() {
        LOG.fine("session stopped");
    }

    public void dispatch() {
        LOG.fine("dispatch");
    }

    public void trackPageView(String page) {
        LOG.fine("page view: " + page);
    }

    public void setCustomVar(int index, String name, String value) {
        LOG.fine("custom variable " + index + ": " + name + "=" + value);
    }

    public void trackEvent(String category, String action, String label, int value) {
        LOG.fine("event: " + category + "/" + action + "/" + label + "/" + value);
    }
}
