package com.talrotra.lib.utils.delegate;

/**
 * Predicate of one argument.
 */
public interface Func1Bool<T> {
    /**
     * Returns a primitive boolean, so the result is never boxed.
     */
    boolean invoke(T arg);
}
