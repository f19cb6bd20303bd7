package com.talrotra.lib.utils.delegate;

/**
 * Code without return value and arguments,
 * which required to be performed on special (UI) thread.
 *
 **/
public interface UIThreadCode0 {
    /**
     * Meant to be invoked only on the UI thread.
     */
    void invoke();
}
