package com.talrotra.lib.utils.delegate;

/**
 * Code for execution.
 *
 **/
public interface Func0Bool {
    /**
     * Returns a primitive boolean, so the result is never boxed.
     */
    boolean invoke();
}
