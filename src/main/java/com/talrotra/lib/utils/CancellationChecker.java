/*
 * Lets long-running work poll a cancellation flag and abort by throwing InterruptedException.
 */
package com.talrotra.lib.utils;

public abstract class CancellationChecker {

    public abstract boolean isCancelled();

    public final void throwIfCancelled() throws InterruptedException {
        if (isCancelled()) {
            throw new InterruptedException();
        }
    }
}
