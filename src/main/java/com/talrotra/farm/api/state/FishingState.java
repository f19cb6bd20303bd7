package com.talrotra.farm.api.state;

/**
 * The fishing timers (seconds) and the state of each fishing slot.
 */
public final class FishingState {

	private long timeToLureExpiration;
	private long remainingTimeBeforePull;
	private long rentRemainingTime;
	private FishingSlotState[] detailedInfo;

	public long getTimeToLureExpiration() {
		return timeToLureExpiration;
	}

	public long getRemainingTimeBeforePull() {
		return remainingTimeBeforePull;
	}

	public long getRentRemainingTime() {
		return rentRemainingTime;
	}

	public FishingSlotState[] getDetailedInfo() {
		return detailedInfo;
	}

}
