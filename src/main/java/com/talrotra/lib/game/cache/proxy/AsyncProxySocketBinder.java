package com.talrotra.lib.game.cache.proxy;

import android.app.Activity;

import com.talrotra.lib.game.GameCommons;
import com.talrotra.lib.utils.delegate.UIThreadCode0;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Assists with binding a socket to a correct address and port on a different
 * thread than UI thread.
 *
 */
public final class AsyncProxySocketBinder {

    private final Object lock = new Object();
    private UIThreadCode0 listener = null;
    private Activity listenerHostActivity = null;
    private ServerSocket socket = null;
    private String creationError = null;

    public AsyncProxySocketBinder() {
        super();
    }

    /**
     * Calls a runnable on UI thread when a server socket gets assigned.
     * If an error occurred while binding the socket, the method throws
     * an exception. It should be caught on a caller's thread. If binding
     * fails after this call, the runnable is called with no socket assigned.
     *
     * @param context the caller context
     * @param whenDone the piece of code
     * @throws IOException if an error occurred while binding the server socket
     */
    public void callWhenChannelAvailable(final Activity context, final UIThreadCode0 whenDone) throws IOException {
        // The lock makes this check-and-register atomic with the binder thread's publish, so a
        // listener is either stored before the socket appears or run at once, never missed.
        synchronized (lock) {
            if (creationError != null) {
                throw new IOException(creationError);
            }
            // Only one pending listener is kept; a second call before binding replaces the first.
            if (socket == null) {
                listener = whenDone;
                listenerHostActivity = context;
            } else {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        whenDone.invoke();
                    }
                });
            }
        }
    }

    /**
     * Tries to bind a server socket to an address and port. Should be called by
     * a caller only once because it runs on a different thread.
     */
    public void bindAsync() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerSocket newSocket = new ServerSocket();
                    try {
                        newSocket.bind(GameCommons.getCachingProxyAddress());
                    } catch (IOException bindError) {
                        newSocket.close();
                        throw bindError;
                    }
                    // Setting the socket and reading the listener under the same lock pairs with
                    // callWhenChannelAvailable, so whichever side runs second triggers the
                    // callback.
                    synchronized (lock) {
                        socket = newSocket;
                        invokeWaitingListener();
                    }
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                    // After this, every later callWhenChannelAvailable call throws, and a listener
                    // registered before the failure is invoked with getSocket() still null.
                    synchronized (lock) {
                        creationError = e.getMessage();
                        invokeWaitingListener();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Runs the listener registered before the bind ended, if any, on its activity's UI thread.
     * Called under the lock.
     */
    private void invokeWaitingListener() {
        if (listener != null) {
            listenerHostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.invoke();
                }
            });
        }
    }

    public ServerSocket getSocket() {
        return socket;
    }
}
