package com.talrotra.lib.utils.delegate;

/**
 * Block of code without parameters.
 * 
 */
public interface Code0 {
    /**
     * NullCode0.INSTANCE provides a shared implementation that does nothing at all.
     */
    void invoke();
}
