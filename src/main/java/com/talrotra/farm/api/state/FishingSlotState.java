package com.talrotra.farm.api.state;

/**
 * The timers (seconds) of one fishing slot and the game page that shows it.
 */
public final class FishingSlotState {

	private long timeToLureExpiration;
	private long rentRemainingTime;
	private long remainingTimeBeforePull;
	private String pagePath;

	public long getTimeToLureExpiration() {
		return timeToLureExpiration;
	}

	public long getRentRemainingTime() {
		return rentRemainingTime;
	}

	public long getRemainingTimeBeforePull() {
		return remainingTimeBeforePull;
	}

	public String getPagePath() {
		return pagePath;
	}

}
