/*
 * Holds unit conversion factors for time, such as nanoseconds per millisecond and milliseconds per
 * minute.
 */
package com.talrotra.lib.utils;

/**
 * The basic constants related to time.
 *
 */
public final class Time {

    public static final int NANOS_IN_MILLIS = 1_000_000;
    public static final int SECONDS_IN_MINUTE = 60;
    public static final int MILLISECONDS_IN_SECOND = 1_000;
    /**
     * Computed as the int product 1000 × 60 = 60000, then widened to long.
     */
    public static final long MILLISECONDS_IN_MINUTE = MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE;


    private Time() {
        super();
    }


}
