package com.talrotra.lib.ui.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.talrotra.lib.preferences.PreferenceNotifications;
import com.talrotra.lib.preferences.PreferencesController;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Raises status bar notifications for personal and server events, following the user's
 * notification preferences. Extras added through putIntentExtra accumulate and go into every
 * notification raised afterwards.
 */
public final class UserNotifier
{
	/**
	 * Notification type IDs.
	 */
	private static final int ID_NOTIFICATION_PERSONAL = 0;
	/**
	 * The tag and this ID together identify a notification, so one tag can show a personal and a
	 * server notification at the same time.
	 */
	private static final int ID_NOTIFICATION_SERVER = 1;

	/**
	 * Object, responsible for managing notifications.
	 */
	private final NotificationManager notificationManager;

	/**
	 * Class, used to create and launch 'PendingIntent` that will process
	 * clicking at notification.
	 */
	private final Class urlsExplorer;

	/**
	 * Reference to the application context.
	 */
	private final Context context;

	/**
	 * Preferences controller.
	 */
	private final PreferencesController preferences;

	/**
	 * The name of application's package.
	 */
	private final String packageName;

	/**
	 * Extra bundle values to pass through {@code Intent}.
	 */
	private ArrayList<Pair<String, Serializable>> additionalExtras = new ArrayList<Pair<String, Serializable>>();

	/**
	 * Creates new user notifier instance.
	 * 
	 * @param context
	 *            a reference to the current context.
	 * @param urlsExplorer
	 *            the {@code Class} object, that will be used to launch
	 *            {@code PendingIntent} and thus to show notification view when
	 *            clicking at it. Must be non-{@code null}.
	 */
	public UserNotifier(final Context context, final Class urlsExplorer)
	{
		if (context == null)
		{
			throw new IllegalArgumentException(
					"'context' must be non-null reference");
		}
		if (urlsExplorer == null)
		{
			throw new IllegalArgumentException(
					"'urlsExplorer' must be non-null reference");
		}

		this.packageName = context.getPackageName();
		// Only the application context is kept, so the notifier never holds an Activity. The
		// package name is read from the given context first.
		this.context = context.getApplicationContext();
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.preferences = new PreferencesController(context);
		this.urlsExplorer = urlsExplorer;
	}

	/**
	 * Event icon, title and message are not set here. The icon stays 0 until setEventIcon is
	 * called.
	 */
	public static NotificationInfo newPersonalNotification(final String tag,
			final String relativePath, final int count, final boolean isNew)
	{
		final NotificationInfo result = new NotificationInfo(tag, relativePath,
				count, isNew);
		result.setNotificationId(ID_NOTIFICATION_PERSONAL);
		return result;
	}

	public static NotificationInfo newServerNotification(final String tag,
			final String relativePath, final int count, final boolean isNew)
	{
		final NotificationInfo result = new NotificationInfo(tag, relativePath,
				count, isNew);
		result.setNotificationId(ID_NOTIFICATION_SERVER);
		return result;
	}

	/**
	 * Associates given extra variable with the {@code PendingIntent} associated
	 * with created notification and thus will be available for
	 * {@code Activity}, that will process it.
	 * 
	 * @param key
	 *            the name of the extra variable. Must be non-{@code null}.
	 * @param value
	 *            value to associate with it. Must be non-{@code null}.
	 */
	public void putIntentExtra(final String key, final Serializable value)
	{
		if (key == null)
		{
			throw new IllegalArgumentException(
					"'key' must be non-null reference");
		}
		if (value == null)
		{
			throw new IllegalArgumentException(
					"'value' must be non-null reference");
		}

		// Duplicate keys are kept. Extras are applied in insertion order, so the last value added
		// for a key wins.
		additionalExtras.add(new Pair<String, Serializable>(key, value));
	}

	private boolean enabled(final PreferenceNotifications preference)
	{
		return preferences.getNotificationPreference(preference);
	}

	/**
	 * Shows notification for the events, related only to current user.
	 * 
	 * @param personalEvent
	 *            event description. Must be non-{@code null}.
	 * @param title
	 *            identifier of the message title.
	 * @param message
	 *            identifier of the shown message.
	 */
	public void notifyPersonalEvent(final NotificationInfo personalEvent,
			final int title, final int message)
	{
		if (personalEvent == null)
		{
			throw new IllegalArgumentException(
					"'personalEvent' must be non-null reference");
		}

		// The master switch and the personal switch must both be on. Otherwise nothing is shown
		// and the info object is left unchanged.
		if (enabled(PreferenceNotifications.NOTIFICATIONS)
				&& enabled(PreferenceNotifications.PERSONAL_NOTIFICATIONS))
		{
			// title and message are string resource IDs. They are resolved here and written into
			// the caller's info object.
			personalEvent.setTitle(context.getString(title));
			personalEvent.setMessage(context.getString(message));
			raiseNotification(personalEvent);
		}
	}

	/**
	 * Shows notification for base server events.
	 * 
	 * @param serverEvent
	 *            event description. Must be non-{@code null}.
	 * @param title
	 *            resource ID of the message title.
	 * @param message
	 *            this message will be shown near message icon.
	 */
	public void notifyServerEvent(final NotificationInfo serverEvent,
			final int title, final String message)
	{
		// The master switch and the server switch must both be on. The message text is used as
		// given, with no resource lookup.
		if (enabled(PreferenceNotifications.NOTIFICATIONS)
				&& enabled(PreferenceNotifications.SERVER_NOTIFICATIONS))
		{
			serverEvent.setTitle(context.getString(title));
			serverEvent.setMessage(message);
			raiseNotification(serverEvent);
		}
	}

	/**
	 * Shows notification for base server events.
	 * 
	 * @param serverEvent
	 *            event description. Must be non-{@code null}.
	 * @param title
	 *            resource ID of the message title.
	 * @param message
	 *            identifier of the shown message.
	 */
	public void notifyServerEvent(final NotificationInfo serverEvent,
			final int title, final int message)
	{
		// The message resource is resolved before the preference check, so an unknown ID fails
		// even when notifications are disabled.
		this.notifyServerEvent(serverEvent, title, context.getString(message));
	}

	/**
	 * Removes all notifications shown earlier.
	 */
	public void removeAllNotifications()
	{
		notificationManager.cancelAll();
	}

	/**
	 * Removes notifications for which given tag associated.
	 * 
	 * @param tag
	 *            tag to remove.
	 */
	public void removeNotifications(final String tag)
	{
		// A null tag is ignored. Both IDs are cancelled, so personal and server notifications
		// under this tag disappear together.
		if (tag != null)
		{
			notificationManager.cancel(tag, ID_NOTIFICATION_PERSONAL);
			notificationManager.cancel(tag, ID_NOTIFICATION_SERVER);
		}
	}

	private void raiseNotification(final NotificationInfo notificationInfo)
	{
		// Parameters checks.
		if (notificationInfo == null)
		{
			throw new IllegalArgumentException(
					"'notificationInfo' must be non-null reference");
		}

		// Current time needed to construct the notification.
		final long now = System.currentTimeMillis();

		// Notification and its pane elements.
		final Notification notification = new Notification(
				notificationInfo.getEventIcon(), notificationInfo.getTitle(),
				now);
		final CharSequence contentTitle = notificationInfo.getTitle();
		final CharSequence contentText = notificationInfo.getMessage();

		// Creating URLs explorer for notification view.
		final Intent notificationIntent = new Intent(context, urlsExplorer);
		// With CLEAR_TOP and SINGLE_TOP, an explorer already running is brought to the top and
		// receives the intent through onNewIntent instead of being recreated.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Page to show and the direct launch marker for the explorer.
		notificationIntent.putExtra(
				packageName + ".extras.page_to_show",
				notificationInfo.getGameServerRelativePath());
		notificationIntent.putExtra(
				packageName + ".extras.launched_directly", true);
		// Additional variables that can appear in the intent extras (for
		// instance if activity is not alive contex should be reloaded and
		// contents of the extra contains information enabling retrieving proper
		// data).
		final int additionalExtrasSize = additionalExtras.size();
		// These extras are applied after the two fixed ones, so an extra with the same key
		// replaces them.
		for (int i = 0; i < additionalExtrasSize; i++)
		{
			final Pair<String, Serializable> additionalExtra = additionalExtras
					.get(i);
			notificationIntent.putExtra(additionalExtra.first,
					additionalExtra.second);
		}

		// Pending intent, that will be used when user will click at the
		// notification.
		final PendingIntent contentIntent = PendingIntent.getActivity(context,
				31 * notificationInfo.getTag().hashCode()
						+ notificationInfo.getNotificationId(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Completing notification parameters.
		notification.number = notificationInfo.getCount();
		// The request code combines the tag's hash code with the notification ID. Notifications with
		// the same tag and ID therefore share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its
		// extras with this one's.
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// Notification will be canceled when it will be clicked by user.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Enabling sound and vibration notifications (depending on current
		// settings).
		if (notificationInfo.isNew())
		{
			// Sound and vibration are added only for new events, so updating the count of an
			// existing notification stays silent.
			if (enabled(PreferenceNotifications.NOTIFICATION_SOUND))
			{
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			if (enabled(PreferenceNotifications.NOTIFICATION_VIBRATION))
			{
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}

		// Reusing the same tag and ID replaces the notification already shown instead of adding
		// another.
		notificationManager.notify(notificationInfo.getTag(),
				notificationInfo.getNotificationId(), notification);
	}
}
