package com.talrotra.lib.utils.delegate;

/**
 * Handler which do nothing on invocation.
 *
 **/
public final class NullCode0 implements Code0 {
    /**
     * The class has no state, so one shared instance is enough.
     */
    public static final NullCode0 INSTANCE = new NullCode0();

    @Override
    public void invoke() { }
}
