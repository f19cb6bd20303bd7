package com.talrotra.farm.api.state;

/**
 * Counts of the plants waiting for the player; checkSum changes whenever the plants change.
 */
public final class PlantsState {

	private int checkSum;
	private int plantsToFertilize;
	private int plantsToGather;
	private int plantsToWater;

	public int getCheckSum() {
		return checkSum;
	}

	public int getPlantsToFertilize() {
		return plantsToFertilize;
	}

	public int getPlantsToGather() {
		return plantsToGather;
	}

	public int getPlantsToWater() {
		return plantsToWater;
	}

}
