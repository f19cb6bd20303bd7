package com.talrotra.farm.api.state;

/**
 * Actions offered to the player.
 */
public final class ActionsState {

	private boolean giftReady;

	public boolean isGiftReady() {
		return giftReady;
	}

}
