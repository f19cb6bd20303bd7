/*
 * A single-method callback that takes one argument of type T and returns nothing.
 */
package com.talrotra.lib.utils.delegate;

/**
 * Method handler.
 *
 **/
public interface UIThreadCode1<T> {
    void invoke(final T arg);
}
