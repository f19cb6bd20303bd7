/*
 * Holds one answer of the farm state API: level, messages, online users, timers, help and kolhoz
 * flags, a server event text and path, and six nested sections for plants, animals, factories,
 * fishing, server events and actions. The scalar fields have no setters, so callers can only read
 * them. Every nested section except the actions section has a setter, so a caller can swap one
 * section for another object while the rest stays as it was.
 */
package com.talrotra.farm.api.state;

/**
 * The player's farm state as the server's farm state API answers it. Times are in seconds.
 */
public final class FarmState {

	private int level;
	private int newMessagesCount;
	private int usersOnlineCount;
	private long timeTillChange;
	/**
	 * 0 means a free try is ready.
	 */
	private long timeToFreeWheelOfFortuneTry;
	private boolean friendNeedsHelp;
	private int helpRequestsCount;
	private boolean inKolhoz;
	private String serverEventString;
	/**
	 * A path on the game server.
	 */
	private String serverEventUrl;
	/**
	 * Each section getter returns the stored reference itself, which stays null until that section
	 * is set or filled in.
	 */
	private PlantsState plantsState;
	private AnimalsState animalsState;
	private FactoriesState factoriesState;
	private FishingState fishingState;
	private ServerEventsState serverEventsState;
	private ActionsState actionsState;

	public int getLevel() {
		return level;
	}

	public int getNewMessagesCount() {
		return newMessagesCount;
	}

	public int getUsersOnlineCount() {
		return usersOnlineCount;
	}

	public long getTimeTillChange() {
		return timeTillChange;
	}

	public long getTimeToFreeWheelOfFortuneTry() {
		return timeToFreeWheelOfFortuneTry;
	}

	public boolean isFriendNeedsHelp() {
		return friendNeedsHelp;
	}

	public int getHelpRequestsCount() {
		return helpRequestsCount;
	}

	public boolean isInKolhoz() {
		return inKolhoz;
	}

	public String getServerEventString() {
		return serverEventString;
	}

	public String getServerEventUrl() {
		return serverEventUrl;
	}

	public PlantsState getPlantsState() {
		return plantsState;
	}

	/**
	 * Replaces the whole plants section and leaves the other sections and the scalar fields
	 * untouched.
	 */
	public void setPlantsState(PlantsState plantsState) {
		this.plantsState = plantsState;
	}

	public AnimalsState getAnimalsState() {
		return animalsState;
	}

	public void setAnimalsState(AnimalsState animalsState) {
		this.animalsState = animalsState;
	}

	public FactoriesState getFactoriesState() {
		return factoriesState;
	}

	public void setFactoriesState(FactoriesState factoriesState) {
		this.factoriesState = factoriesState;
	}

	public FishingState getFishingState() {
		return fishingState;
	}

	public void setFishingState(FishingState fishingState) {
		this.fishingState = fishingState;
	}

	public ServerEventsState getServerEventsState() {
		return serverEventsState;
	}

	public void setServerEventsState(ServerEventsState serverEventsState) {
		this.serverEventsState = serverEventsState;
	}

	public ActionsState getActionsState() {
		return actionsState;
	}

}
