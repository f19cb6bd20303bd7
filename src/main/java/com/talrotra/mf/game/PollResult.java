/*
 * Immutable pair of a parsed FarmState and one of four status codes, returned by the server poll.
 * GameServerPollingService builds every non-OK result with a null state.
 */
package com.talrotra.mf.game;

import com.talrotra.farm.api.state.FarmState;

public final class PollResult
{
	/**
	 * Login failed without network errors.
	 */
	public static final int STATUS_LOGIN_FAILED = 0;

	/**
	 * IO error occurred.
	 */
	public static final int STATUS_IO_ERROR = 1;

	/**
	 * Everything is ok.
	 */
	public static final int STATUS_OK = 2;

	/**
	 * Login is needed.
	 */
	public static final int STATUS_LOGIN_IS_NEED = 3;


	// ~ Instance fields
	// ~--------------------------------------------------------------------------------------------------------------
	private final FarmState remoteGameState;

	/**
	 * Holds one of the STATUS_ constants; the constructor does not check the value.
	 */
	private final int status;


	// ~ Constructors
	// ~-----------------------------------------------------------------------------------------------
	public PollResult(FarmState remoteGameState, int status)
	{
		this.remoteGameState = remoteGameState;
		this.status = status;
	}


	// ~ Methods
	// ~----------------------------------------------------------------------------------------------------------------
	public int getStatus()
	{
		return status;
	}


    /**
     * Null for every non-OK result built by GameServerPollingService.
     */
    public FarmState getRemoteGameState()
	{
		return remoteGameState;
	}

}
