package com.talrotra.farm.api.state;

/**
 * Counts of the animals waiting for the player; checkSum changes whenever the animals change.
 */
public final class AnimalsState {

	private int checkSum;
	private int animalsToFeedCount;
	private int animalsToGatherProductCount;
	private int animalsToWaterCount;

	public int getCheckSum() {
		return checkSum;
	}

	public int getAnimalsToFeedCount() {
		return animalsToFeedCount;
	}

	public int getAnimalsToGatherProductCount() {
		return animalsToGatherProductCount;
	}

	public int getAnimalsToWaterCount() {
		return animalsToWaterCount;
	}

}
