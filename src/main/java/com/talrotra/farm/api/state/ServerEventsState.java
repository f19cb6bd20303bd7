/*
 * Holds two read-only values with no setters: whether the player joined the kolhoz competition,
 * and that competition's current id.
 */
package com.talrotra.farm.api.state;

/**
 * The player's part in the kolhoz competition.
 */
public final class ServerEventsState {

	private boolean joinedKolhozCompetition;
	private int currentKolhozCompetitionId;

	public boolean isJoinedKolhozCompetition() {
		return joinedKolhozCompetition;
	}

	public int getCurrentKolhozCompetitionId() {
		return currentKolhozCompetitionId;
	}

}
