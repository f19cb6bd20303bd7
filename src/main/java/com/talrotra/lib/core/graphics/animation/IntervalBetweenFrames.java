/*
 * A fixed pair of a duration in milliseconds and a flag for interpolating across it; its getters
 * are visible only within the package.
 */
package com.talrotra.lib.core.graphics.animation;

public final class IntervalBetweenFrames {

    private final long timeMilliseconds;
    private final boolean doInterpolation;

    public IntervalBetweenFrames(long timeMilliseconds, boolean doInterpolation) {
        this.timeMilliseconds = timeMilliseconds;
        this.doInterpolation = doInterpolation;
    }

    long getLengthMilliseconds() {
        return timeMilliseconds;
    }

    boolean doInterpolation() {
        return doInterpolation;
    }
}
