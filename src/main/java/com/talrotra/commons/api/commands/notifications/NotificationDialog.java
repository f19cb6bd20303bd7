/*
 * Holds the settings of a notification dialog: title, text, style, an image path with its
 * placement and area, and three buttons. Each getter returns what the matching setter last stored.
 */
package com.talrotra.commons.api.commands.notifications;

public final class NotificationDialog {

	/**
	 * Named values for imageLocation.
	 */
	public static final int IMAGE_LOCATION_TOP = 0;
	public static final int IMAGE_LOCATION_LEFT = 1;

	private String title;
	private String style;
	private String imageRelativePath;
	private String text;
	/**
	 * Starts as IMAGE_LOCATION_LEFT (1), so a dialog whose location is never set places the image
	 * left.
	 */
	private int imageLocation = IMAGE_LOCATION_LEFT;
	/**
	 * Each button, like the other object fields, stays null until its setter is called.
	 */
	private Button buttonClose;
	private Button buttonRedirect;
	private Button buttonActionRedirect;
	private Rect imageArea;

	public int getImageLocation() {
		return imageLocation;
	}

	/**
	 * Stores the value as given; no check limits it to the two constants above.
	 */
	public void setImageLocation(int imageLocation) {
		this.imageLocation = imageLocation;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImageRelativePath() {
		return imageRelativePath;
	}

	public void setImageRelativePath(String imageRelativePath) {
		this.imageRelativePath = imageRelativePath;
	}

	public Button getButtonActionRedirect() {
		return buttonActionRedirect;
	}

	public void setButtonActionRedirect(Button buttonActionRedirect) {
		this.buttonActionRedirect = buttonActionRedirect;
	}

	public Button getButtonRedirect() {
		return buttonRedirect;
	}

	public void setButtonRedirect(Button buttonRedirect) {
		this.buttonRedirect = buttonRedirect;
	}

	public Button getButtonClose() {
		return buttonClose;
	}

	public void setButtonClose(Button buttonClose) {
		this.buttonClose = buttonClose;
	}
	
	public Rect getImageArea() {
		return imageArea;
	}

	public void setImageArea(Rect imageArea) {
		this.imageArea = imageArea;
	}
	
}
