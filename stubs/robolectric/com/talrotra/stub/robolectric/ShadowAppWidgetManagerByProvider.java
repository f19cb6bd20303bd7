/*
 * Stand-in for the part of Android's app widget service that applies a provider-wide update:
 * AppWidgetManager.updateAppWidget(ComponentName, RemoteViews) sets the views of every widget of that
 * provider. Robolectric's ShadowAppWidgetManager applies updates given by widget id only (the
 * provider form goes to a service that isn't there), so this passes the provider's widget ids on.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.talrotra.stub.robolectric;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowAppWidgetManagerByProvider extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
