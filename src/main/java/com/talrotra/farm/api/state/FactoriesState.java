package com.talrotra.farm.api.state;

/**
 * Counts of the factories waiting for the player; checkSum changes whenever the factories change.
 */
public final class FactoriesState {

	private int checkSum;
	private int factoriesToProduceCount;
	private int factoriesToFeedCount;
	private int factoriesToGatherProductCount;
	private int factoriesToPayCount;

	public int getCheckSum() {
		return checkSum;
	}

	public int getFactoriesToProduceCount() {
		return factoriesToProduceCount;
	}

	public int getFactoriesToFeedCount() {
		return factoriesToFeedCount;
	}

	public int getFactoriesToGatherProductCount() {
		return factoriesToGatherProductCount;
	}

	public int getFactoriesToPayCount() {
		return factoriesToPayCount;
	}

}
