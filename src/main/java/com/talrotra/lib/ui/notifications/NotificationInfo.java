/*
 * Mutable holder describing one notification. Tag, relative path, count and the "new" flag are set
 * at construction, while icon, title, message and ID are filled in afterwards. The package-private
 * getters let only code in this package, such as the notifier, read the values back.
 */
package com.talrotra.lib.ui.notifications;

public final class NotificationInfo
{
	private String tag;
	private final boolean isNew;
	private final int count;
	private String gameServerRelativePath;
	/**
	 * Stays 0 unless setEventIcon is called.
	 */
	private int eventIcon;
	private String title;
	private String message;
	/**
	 * Stays 0 until setNotificationId is called; together with the tag it identifies the shown
	 * notification.
	 */
	private int notificationId;
	
	/**
	 * Package-private, so instances are made only in this package, where the factories set the ID
	 * right after construction.
	 */
	NotificationInfo(final String tag,
			final String gameServerRelativePath, final int count,
			final boolean isNew)
	{
		this.tag = tag;
		this.gameServerRelativePath = gameServerRelativePath;
		this.count = count;
		this.isNew = isNew;
	}

	public void setTag(final String tag)
	{
		this.tag = tag;
	}
	
	public void setGameServerRelativePath(final String gameServerRelativePath)
	{
		this.gameServerRelativePath = gameServerRelativePath;
	}

	public void setEventIcon(final int eventIcon)
	{
		this.eventIcon = eventIcon;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public void setMessage(final String message)
	{
		this.message = message;
	}

	void setNotificationId(final int notificationId)
	{
		this.notificationId = notificationId;
	}
	
	String getTag()
	{
		return this.tag;
	}
	
	/**
	 * Only a new event lets the notifier add sound and vibration.
	 */
	boolean isNew()
	{
		return this.isNew;
	}

	int getCount()
	{
		return this.count;
	}

	String getGameServerRelativePath()
	{
		return gameServerRelativePath;
	}

	int getEventIcon()
	{
		return eventIcon;
	}

	int getNotificationId()
	{
		return notificationId;
	}

	String getTitle()
	{
		return title;
	}

	String getMessage()
	{
		return message;
	}
}
