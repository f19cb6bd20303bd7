package com.talrotra.lib.utils.delegate;

/**
 * Code for execution.
 * 
 */
public interface Code3<T, P, U> {
    /**
     * Arguments are passed in the declared type order T, P, U.
     */
    void invoke(final T val, P another, U next);
}
