package com.talrotra.commons.api.commands.notifications;

/**
 * A dialog button: its caption and the url it leads to.
 */
public final class Button {

	private String text;
	private String url;

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

}
