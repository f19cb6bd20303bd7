/*
 * Converts floats to 16.16 fixed point, where 1.0 equals 65536.
 */
package com.talrotra.lib.utils;

/**
 *
 * Utilities class for Fixed Point math.
 *
 */
public final class FixedPoint {

    public static final int INTEGER_SHIFT = 16;

    public static final int FIXED_POINT_ONE = 1 << INTEGER_SHIFT;

    private FixedPoint() {
        super();
    }

    public static int toFixed(final float value) {
        // Truncates toward zero: 0.5 gives 32768, -0.25 gives -16384.
        return (int) (value * FIXED_POINT_ONE);
    }
}
