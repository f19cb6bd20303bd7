package com.talrotra.lib.utils.delegate;

/**
 * Code for execution.
 *
 **/
public interface Func0<Result> {
    /**
     * Produces a value of type Result without taking any arguments.
     */
    Result invoke();
}
