package com.talrotra.lib.utils.delegate;

/**
 * Code for execution.
 *
 **/
public interface Func0Int {
    /**
     * Returns a primitive int, so the result is never boxed.
     */
    int invoke();
}
