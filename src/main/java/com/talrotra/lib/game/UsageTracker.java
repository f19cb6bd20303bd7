/*
 * Collects usage analytics without blocking callers. The track methods wrap their arguments in a
 * Request and offer it to one static bounded queue. A single background thread, started when the
 * class loads, takes each Request in order and forwards it to the GoogleAnalyticsTracker singleton
 * through the matching ActionKind. Because the queue and thread are static, all instances feed the
 * same worker. Session and dispatch calls go straight to the singleton on the caller's thread, and
 * every call into the library catches Throwable and only logs it.
 */
package com.talrotra.lib.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public final class UsageTracker {

    private static final String  LOG_TAG = UsageTracker.class.getName();
    private static final Logger  LOG     = Logger.getLogger(LOG_TAG);

    /**
     * Holds at most 256 pending requests. The track methods use offer, so once 256 are waiting
     * further requests are dropped without error instead of blocking the caller. MAX_QUEUE_SIZE is
     * a compile-time constant, so it can be used here before its declaration.
     */
    private static final BlockingQueue<Request> ANALYTICS_REQUESTS = new LinkedBlockingQueue<>(UsageTracker.MAX_QUEUE_SIZE);

    private final String  accountCode;
    private final Context context;

    public UsageTracker(final Context context, final String accountCode, final String appVersionDescription) {
        
        if ( context == null )
            throw new IllegalArgumentException("'context' must be non-null reference");

        if ( accountCode == null )
            throw new IllegalArgumentException("'accountCode' must be non-null reference");

        if ( appVersionDescription == null )
            throw new IllegalArgumentException("'appVersionDescription' must be non-null reference");

        // Keeps the application context rather than the one passed in, so a long-lived tracker
        // holds no reference to a short-lived context such as an activity. This context is later
        // given to startNewSession.
        this.context     = context.getApplicationContext();
        this.accountCode = accountCode;

        try {
            final PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            // The product name is "OS:" plus the Android release, a space and
            // appVersionDescription; it is paired with the package's versionName.
            final String      os   = (new StringBuilder()).append("OS:").append(Build.VERSION.RELEASE).append(' ').
                                                           append(appVersionDescription).toString();

            GoogleAnalyticsTracker.getInstance().setProductVersion(os, info.versionName);
        }
        catch ( Throwable ex ) {

            LOG.severe("error setting product version up: [" + ex.getClass() + "] " + ex.getMessage());
        }
    }

    public void trackScreen(final String screenName) {

        // A null screen name is still queued, but TRACK_SCREEN.perform skips it on the worker
        // thread.
        ANALYTICS_REQUESTS.offer(new Request(ActionKind.TRACK_SCREEN, screenName, null, null, 0));
    }

    public void trackEvent(final String category, final String action) {

        // The null label is sent by TRACK_EVENT as an empty string.
        trackEvent(category, action, null);
    }

    public void trackEvent(final String category, final String action, final String label) {

        ANALYTICS_REQUESTS.offer(new Request(ActionKind.TRACK_EVENT, category, action, label, 0));
    }

    public void trackInfo(final String name, final String data) {
        
        ANALYTICS_REQUESTS.offer(new Request(ActionKind.TRACK_INFO, name, data, null, 0));
    }

    public void trackState(final String screen, final String state, final int delta) {

        // State goes into arg1 and screen into arg2, matching TRACK_STATE.perform. It sends an
        // event in category "states" with state as the action, screen as the label and delta as
        // the value.
        ANALYTICS_REQUESTS.offer(new Request(ActionKind.TRACK_STATE, state, screen, null, delta));
    }

    public void onHostActivityPause() {
        
        try {
            // This runs on the caller's thread, outside the queue, so it can happen before
            // requests that were queued earlier have been taken.
            GoogleAnalyticsTracker.getInstance().stopSession();
        }
        catch ( Throwable ex ) {

            LOG.severe("error stopping session: [" + ex.getClass() + "] " + ex.getMessage());
        }
    }

    public void onHostActivityResume() {
        
        try {
            GoogleAnalyticsTracker.getInstance().startNewSession(accountCode, context);
        }
        catch ( Throwable ex ) {

            LOG.severe("error resuming tracking: [" + ex.getClass() + "] " + ex.getMessage());
        }
    }

    public void dispatch() {
        
        try {
            GoogleAnalyticsTracker.getInstance().dispatch();
        }
        catch ( Throwable ex ) {

            LOG.severe("error dispatching data: [" + ex.getClass() + "] " + ex.getMessage());
        }
    }
    
    static {

        // take blocks until a request arrives, and the loop ends only on interrupt. Each perform
        // catches its own Throwable, so a failing analytics call is logged and the loop continues.
        final Runnable analyticsServiceLoop = new Runnable() {

            public void run() {

                while ( !Thread.currentThread().isInterrupted() )
                    try {
                        ANALYTICS_REQUESTS.take().invoke();
                    }
                    catch ( InterruptedException iex ) {

                        break;
                    }
            }
        };

        // This runs after ANALYTICS_REQUESTS is assigned because static initializers run in
        // textual order. NORM_PRIORITY - 2 gives priority 3.
        final Thread feedAnalyticsService = new Thread(analyticsServiceLoop, "Analytics Service Feeder");

        feedAnalyticsService.setPriority(Thread.NORM_PRIORITY - 2);
        feedAnalyticsService.start();
    }

    /**
     * Each constant maps the four generic Request slots onto one tracker call and returns without
     * calling it when a required slot is null.
     */
    private static enum ActionKind {

        TRACK_SCREEN {

            void perform(final String screenName, final String nullableArg2, final String nullableArg3, final int nullableArg4) {

                if ( screenName == null )
                    return;

                try {
                    GoogleAnalyticsTracker.getInstance().trackPageView(screenName);
                }
                catch ( Throwable ex ) {

                    LOG.severe("error tracking screen: [" + ex.getClass() + "] " + ex.getMessage());
                }
            }
        },
        TRACK_INFO {
            
            void perform(final String name, final String data, final String nullableArg3, final int nullableArg4) {

                if ( name == null || data == null )
                    return;

                try {
                    GoogleAnalyticsTracker.getInstance().setCustomVar(1, name, data);
                }
                catch ( Throwable ex ) {
                    
                    LOG.severe("error tracking event: [" + ex.getClass() + "] " + ex.getMessage());
                }
            }
        },
        TRACK_EVENT {

            void perform(final String category, final String action, final String nullableLabel, final int nullableArg4) {

                if ( category == null || action == null )
                    return;

                try {
                    GoogleAnalyticsTracker.getInstance().trackEvent(category, action, (nullableLabel == null ? "" : nullableLabel), 0);
                }
                catch ( Throwable ex ) {

                    LOG.severe("error tracking event: [" + ex.getClass() + "] " + ex.getMessage());
                }
            }
        },
        TRACK_STATE {

            @Override
            void perform(final String state, final String screen, final String nullableArg3, final int delta) {

                if ( state == null || screen == null )
                    return;

                try {
                    GoogleAnalyticsTracker.getInstance().trackEvent("states", state, screen, delta);
                }
                catch ( Throwable ex ) {

                    LOG.severe("error tracking state: [" + ex.getClass() + "] " + ex.getMessage());
                }
            }
        };

        abstract void perform(final String data, final String nullableData2, final String nullableData3, final int nullableData4);
    }

    private static final int MAX_QUEUE_SIZE = 256;

    /**
     * Holds one tracking call, built on the caller's thread and run on the worker thread. arg4
     * carries a value only for TRACK_STATE; the other kinds pass 0.
     */
    private static final class Request {

        Request(final ActionKind actionKind, final String arg1, final String nullableArg2, final String nullableArg3, final int nullableArg4) {
            
            this.actionKind = actionKind;
            this.arg1       = arg1;
            this.arg2       = nullableArg2;
            this.arg3       = nullableArg3;
            this.arg4       = nullableArg4;
        }

        void invoke() {

            this.actionKind.perform(this.arg1, this.arg2, this.arg3, this.arg4);
        }

        private final ActionKind  actionKind;
        private final String arg1;
        private final String arg2;
        private final String arg3;
        private final int    arg4;
    };
}
