package com.talrotra.lib.utils.delegate;

/**
 * Code for execution.
 * 
 */
public interface Code2<T, P> {
    /**
     * Runs the code with two arguments whose types may differ.
     */
    void invoke(final T val, P another);
}
