/*
 * Handles any received broadcast, whatever its action, by scheduling GameServerPollingService to
 * start polling the game server after a 60 second delay.
 */
package com.talrotra.mf.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver
{

	private static final int SERVICE_START_DELAY_SECONDS = 60;


	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		GameServerPollingService.scheduleServerPoll(context,
				GameServerPollingService.class, SERVICE_START_DELAY_SECONDS);
	}

}
