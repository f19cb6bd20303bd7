/*
 * Holds the notification settings for one kind of farm production facility, with the state type T
 * chosen by each subclass. The tag and url are fixed at construction, while the title, message and
 * icon resources and the notify flag are filled in later through the setters. Subclasses say how
 * to pull a T out of a FarmState, how to compare two such states and how many events a state
 * holds. Callers can use these to spot changes between polls and build a notification from the
 * stored resources.
 */
package com.talrotra.mf.ui.notifications;

import com.talrotra.farm.api.state.FarmState;

abstract class ProductionFacility<T> {

	private final String url;
	private final String tag;

	/**
	 * Resource ids stay 0 until the matching setter is called, so read them only after the
	 * subclass has set them.
	 */
	private int titleTextResource;
	private int messageTextResource;
	private int iconResource;
	private boolean notifyChangesToUser;

	ProductionFacility(String tag, String url) {
		this.tag = tag;
		this.url = url;
	}

	final void setTitleTextResource(int titleTextResource) {
		this.titleTextResource = titleTextResource;
	}

	final void setMessageTextResource(int messageTextResource) {
		this.messageTextResource = messageTextResource;
	}

	final void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}
	
	final void setNotifyChangesToUser(boolean notifyChangesToUser) {
		this.notifyChangesToUser = notifyChangesToUser;
	}

	final String getTag() {
		return tag;
	}

	/**
	 * Returns the same field as isNotifyChangesToUser, so the two getters always agree.
	 */
	final boolean notifyChangesToUser() {
		return notifyChangesToUser;
	}

	final String getUrl() {
		return url;
	}

	final int getTitleTextResource() {
		return titleTextResource;
	}

	final int getMessageTextResource() {
		return messageTextResource;
	}
	
	final int getIconResource() {
		return iconResource;
	}
	
	final boolean isNotifyChangesToUser() {
		return notifyChangesToUser;
	}
	
	/**
	 * Takes two T values, so it overloads Object.equals instead of overriding it.
	 */
	abstract boolean equals(T obj1, T obj2);

	abstract int getEventsCount(T state);

	abstract T getState(FarmState farmState);

}
