/*
 * Keeps a reference to the bound ServerPollingService by unwrapping the GenericBinder returned
 * from onBind. It runs an optional callback once connected and clears the reference on disconnect,
 * so isConnected then reports false.
 */
package com.talrotra.lib.game;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.talrotra.lib.utils.GenericBinder;
import com.talrotra.lib.utils.delegate.Code1;

final class ServerPollingServiceConnection implements ServiceConnection
{
	private ServerPollingService service = null;
	
	/**
	 * Must be set before the connection arrives; setting it later does not invoke it for an
	 * existing connection.
	 */
	private Code1<ServerPollingService> onServiceConnection = null;
	
	public void setOnServiceConnection(Code1<ServerPollingService> value)
	{
		this.onServiceConnection = value;
	}
	
	public boolean isConnected()
	{
		return null != this.service;
	}
	
	public ServerPollingService getService()
	{
		return this.service;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) 
	{
		this.service = ( (GenericBinder<ServerPollingService>)binder ).getService();
		
		if ( null != this.onServiceConnection )
			this.onServiceConnection.invoke( this.service );
	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		service = null;
	}
}
