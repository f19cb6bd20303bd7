package com.talrotra.lib.utils;

/**
 * Cancellation checker, triggered that current thread has been interrupted.
 *
 */
public final class ThreadInterruptionChecker extends CancellationChecker {
    
    
    public static final ThreadInterruptionChecker INSTANCE = new ThreadInterruptionChecker();
    
    

    @Override
    public boolean isCancelled() {
        // isInterrupted leaves the flag set, so every later check also reports cancellation.
        return Thread.currentThread().isInterrupted();
    }
    
    
    
}
