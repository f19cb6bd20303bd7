package com.talrotra.lib.utils.delegate;

/**
 * Predicate of two arguments.
 */
public interface Func2Bool<T, U> {
    /**
     * Tests a pair of arguments; their types T and U may differ.
     */
    boolean invoke(T arg0, U arg1);
}
