/*
 * Listens on the host activity for the SERVER_POLL_HAS_BEEN_EXECUTED broadcast action and runs an
 * optional callback each time it arrives. register and unregister track their state, so repeated
 * calls are harmless, and registration is bound to the given activity.
 */
package com.talrotra.lib.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talrotra.lib.utils.delegate.Code0;

/**
 * Provides functionality to react on server poll broadcast messages.
 */
public final class ServerPollExecutedListener extends BroadcastReceiver {
    private final Activity host;

    private final IntentFilter filter = new IntentFilter();
    /**
     * Guards against calling unregisterReceiver on a receiver that is not registered, which
     * Android rejects with IllegalArgumentException.
     */
    private boolean registered = false;
    private Code0 listener;

    public ServerPollExecutedListener(final Activity host) {
        if (host == null) throw new IllegalArgumentException("'host' must be non-null reference");

        filter.addAction("com.talrotra.lib.game.SERVER_POLL_HAS_BEEN_EXECUTED");
        this.host = host;
    }

    public void setListener(final Code0 listener) {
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
        // The listener may be set or replaced at any time; while none is set, broadcasts are
        // ignored.
        if (listener != null) {
            listener.invoke();
        }
    }
}
