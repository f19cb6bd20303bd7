/*
 * Fans the service's loading events out to any number of listeners. On connection it takes the
 * service's loading lock and tells every registered listener the current state: saving if
 * downloads are pending, ready otherwise. It then installs a forwarding listener under the same
 * lock, so no transition can slip between the check and the install. onPause detaches that
 * forwarder under the same lock, and listeners added after connecting hear only later transitions.
 */
package com.talrotra.lib.game.cache.async.optional;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.talrotra.lib.utils.GenericBinder;

import java.util.ArrayList;

public final class ContentCachingServiceConnection implements ServiceConnection {
	private ContentCachingService service;
	private final ArrayList<ContentLoadingListener> listeners = new ArrayList<ContentLoadingListener>();
	
	public void addListener(ContentLoadingListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}
	
	public void onPause() {
		if (service != null) {
			service.lockLoadingState();
			
			try {
				service.setOnCachingProcessListener(null);
			} finally {
				service.unlockLoadingState();
			}
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be the GenericBinder returned by the service's onBind, or this cast
		// fails.
		service = ((GenericBinder<ContentCachingService>) binder).getService();
		
		service.lockLoadingState();
		try {
			if (service.isCaching()) {
				notifyDataIsSaving();
			} else {
				notifyDataIsReady();
			}
			
			service.setOnCachingProcessListener(new ContentLoadingListener() {
				@Override
				public void dataIsSaving() {
					notifyDataIsSaving();
				}
				
				@Override
				public void dataIsReady() {
					notifyDataIsReady();
				}
			});
		} finally {
			service.unlockLoadingState();
		}
	}

	private void notifyDataIsSaving() {
		final ContentLoadingListener[] snapshot = listenersSnapshot();
		for (int i = 0, size = snapshot.length; i < size; ++i) {
			snapshot[i].dataIsSaving();
		}
	}
	
	private void notifyDataIsReady() {
		final ContentLoadingListener[] snapshot = listenersSnapshot();
		for (int i = 0, size = snapshot.length; i < size; ++i) {
			snapshot[i].dataIsReady();
		}
	}

	/**
	 * Copied under the lock that addListener takes, so listeners are called outside it.
	 */
	private ContentLoadingListener[] listenersSnapshot() {
		synchronized (listeners) {
			return listeners.toArray(new ContentLoadingListener[listeners.size()]);
		}
	}
	
	/**
	 * Nothing is cleared here, so the field keeps the old service reference after a disconnect.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
