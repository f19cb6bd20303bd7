package com.talrotra.lib.utils.delegate;

/**
 * Function of an object and four int arguments.
 */
public interface Func5IntIntIntInt<A, Result> {
    /**
     * Only the first argument is generic; the other four are plain ints.
     */
    Result invoke(A firstArg, int secondArg, int third, int fourth, int fifth);
}
