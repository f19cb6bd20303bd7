package com.talrotra.commons.api.commands.notifications;

/**
 * Holds a notification popup's content, as a game page sends it.
 */
public final class NotificationPopup {

	/**
	 * 0 - toast, 1 - modal popup, 2 - overlay popup.
	 */
	private int kind;
	private long millisecondsToShow;
	/**
	 * A fraction; a negative value hides the progress bar.
	 */
	private float progress;
	private String text;
	private String style;
	/**
	 * 0 - top, 1 - middle, 2 - bottom.
	 */
	private int location;

	public int getKind() {
		return kind;
	}

	public long getMillisecondsToShow() {
		return millisecondsToShow;
	}

	public float getProgress() {
		return progress;
	}

	public String getText() {
		return text;
	}

	public String getStyle() {
		return style;
	}

	public int getLocation() {
		return location;
	}

}
