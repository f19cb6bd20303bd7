package com.talrotra.lib.utils.delegate;

import android.app.Activity;

/**
 * Decorator of {@link Code0} which makes invocation of 'invoke' method on UI thread.
 *
 **/
public abstract class OnUIThreadCode0Executor implements Code0 {
    private final Activity host;

    protected OnUIThreadCode0Executor(final Activity host) {
        if (host == null) {
            throw new IllegalArgumentException("'host' must be non-null reference");
        }

        this.host = host;
    }

    /**
     * Run 'onUIThread' on UI thread.
     */
    public final void invoke() {
        // If called on the UI thread, runOnUiThread runs the code at once. Otherwise it is queued,
        // and invoke returns before the code runs.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onUIThread();
            }
        });
    }

    /**
     * The code which will be performed on UI thread.
     */
    protected abstract void onUIThread();
}
