package com.talrotra.lib.utils.delegate;

/**
 * Function of one argument.
 */
public interface Func1<T, Result> {
    /**
     * Maps one argument of type T to a value of type Result.
     */
    Result invoke(T arg);
}
