/*
 * Schedules server polls; the second overload takes a lifespan in milliseconds.
 */
package com.talrotra.lib.game;

public interface ServerPollingInterface {
    void schedulePoll();
    void schedulePoll(long lifespanMillis);
}
