/*
 * Gives the fixed settings for the progress notification shown while HTML content updates. The id,
 * tag, layout, progress bar view and system sync icon are constants or resources. The title is
 * read through the stored Context on each call. The intent is built once in the constructor and
 * reopens the home screen activity.
 */
package com.talrotra.mf.ui.screens.home;

import android.content.Context;
import android.content.Intent;

import com.talrotra.lib.game.cache.async.html.facade.NotificationConfig;
import com.talrotra.mf.R;

final class ContentUpdateNotification implements NotificationConfig {

	/**
	 * Kept so getTitleText can resolve the string resource when it is asked for.
	 */
	private Context context;
	private final Intent intent;

	ContentUpdateNotification(Context context) {

		this.context = context;

		intent = new Intent(context, ScreenHomeActivity.class);
		// bring the existing home screen to the front instead of starting a new one
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	@Override
	public int getId() {
		// A fixed id that, together with getTag, identifies this notification, so later updates
		// replace it instead of adding new ones.
		return 42;
	}

	@Override
	public String getTag() {
		return "com.talrotra.mf.ui.notifications.content_update_progress";
	}

	@Override
	public Intent getIntent() {
		return intent;
	}

	@Override
	public int getLayoutId() {
		return R.layout.content_update_notification;
	}

	@Override
	public CharSequence getTitleText() {
		return context.getString(R.string.html_content_update_notification_title);
	}

	@Override
	public int getIconResourceId() {
		return android.R.drawable.stat_notify_sync_noanim;
	}

	@Override
	public int getProgressBarLayoutId() {
		// Id of the progress bar view inside the layout from getLayoutId.
		return R.content_update_notification.progress_bar;
	}

}
