package com.talrotra.lib.utils.delegate;

/**
 * Code for execution.
 *
 **/
public interface Func0Float {
    /**
     * Returns a primitive float, so the result is never boxed.
     */
    float invoke();
}
