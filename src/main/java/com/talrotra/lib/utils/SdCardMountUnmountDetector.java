/*
 * Listens for media mounted and unmounted broadcasts through the host activity and forwards each
 * one to an optional listener. The registered flag makes repeated register() or unregister() calls
 * no-ops, so the receiver is never registered twice with the host.
 */
package com.talrotra.lib.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class SdCardMountUnmountDetector extends BroadcastReceiver {
    
    
    private final IntentFilter filter = new IntentFilter();
    private final Activity host;
    
    private boolean registered = false;
    private MountUnmountListener listener = null;
    
    
    
    public SdCardMountUnmountDetector(final Activity host) {
        super();

        if (host == null) {
            throw new IllegalArgumentException("'host' must be non-null reference");
        }
        
    	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	// Media broadcasts carry a file URI as their data, and a filter without this scheme would
    	// not match them.
    	filter.addDataScheme("file");
    	
    	this.host = host;
    }
    
    

    public void setListener(final MountUnmountListener listener) {
    	this.listener = listener;
    }
    
    
    
    public void register() {
    	if (!registered) {
    		host.registerReceiver(this, filter);
    		registered = true;
    	}
    }
    
    
    
    public void unregister() {
        if (registered) {
            host.unregisterReceiver(this);
            registered = false;
        }
    }
    
    

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// With no listener set, broadcasts are dropped; the listener may be set or replaced before
		// or after register().
		if (listener != null) {
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				listener.sdCardMounted();
			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
				listener.sdCardUnMounted();
			}
		}
	}
	
	
	
}
