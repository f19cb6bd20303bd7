package com.talrotra.lib.utils.delegate;

/**
 * Code for execution.
 *
 **/
public interface Code1<T> {
    /**
     * Runs the code with one argument; nothing is returned.
     */
    void invoke(final T val);
}
