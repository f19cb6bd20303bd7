package com.talrotra.commons.api.commands.notifications;

/**
 * An area of an image, each value a fraction of the image's width or height.
 */
public final class Rect {

	private float left;
	private float top;
	private float width;
	private float height;

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

}
