/*
 * Shows caching progress as a bar inside an ongoing status bar notification built from a
 * NotificationConfig. report must be called first, because it builds the custom view and the
 * notification and posts them. setProgress then redraws the bar and re-posts under the same tag
 * and id. cancel removes the notification and clears the state, and setProgress does nothing until
 * report runs again.
 */
package com.talrotra.lib.game.cache.async.html.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.talrotra.lib.game.cache.async.html.facade.NotificationConfig;

public final class StatusBarProgressReporter {
	private static final int NOTIFICATIONS_THROTTLING_RATE = 10;
	
	private final NotificationManager notificationManager; 
	private final boolean throttleUpdates;
	private final Context context;
	private RemoteViews notificationView;
	private Notification notification;
	private NotificationConfig config;
	private int updatesCounter = 0;
	
	public StatusBarProgressReporter(final Context context, final boolean throttleUpdates) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.throttleUpdates = throttleUpdates;
	}
	
	public void report(final NotificationConfig notificationConfig) {
		if (notificationConfig == null) {
			throw new IllegalArgumentException("'notificationConfig' must be non-null reference");
		}
		
		config = notificationConfig;
		
		notificationView = new RemoteViews(context.getPackageName(), config.getLayoutId());
		final long when = System.currentTimeMillis();
		notification = new Notification(config.getIconResourceId(), config.getTitleText(), when);
		notification.contentView = notificationView;
		notification.contentIntent = PendingIntent.getActivity(context, 0, config.getIntent(), 0);
		// Re-posting with the same id then updates the notification without alerting each time,
		// and the ongoing flag keeps the user from clearing it.
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(config.getTag(), config.getId(), notification);
	}
	
	public void cancel() {
		if (config != null && notificationView != null) {
			notificationManager.cancel(config.getTag(), config.getId());
			notificationView = null;
			notification = null;
			config = null;
		}
	}
	
	public void setProgress(int max, int progress) {
		// A zero or negative maximum would give an invalid bar, so the bar is shown as 0 of 1
		// instead.
		if (max <= 0) {
			max = 1;
			progress = 0;
		}

		if (config != null && notificationView != null) {
			// With throttling on, only every tenth call redraws, but ranges with max up to 10 and
			// the call where progress equals max always redraw. For max 100, calls 0, 10 and 20
			// are drawn, and so is the one reaching 100; the counter is never reset, so it carries
			// over between report calls.
			if (!throttleUpdates || updatesCounter % NOTIFICATIONS_THROTTLING_RATE == 0 || NOTIFICATIONS_THROTTLING_RATE >= max || max == progress) {
				notificationView.setProgressBar(config.getProgressBarLayoutId(), max, progress, false);
				notificationManager.notify(config.getTag(), config.getId(), notification);
			}
			
			++updatesCounter;
		}
	}
}
