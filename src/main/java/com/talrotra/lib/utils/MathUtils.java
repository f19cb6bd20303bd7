/*
 * Helpers for 2D geometry on android.graphics.Point: dot and cross-product sign, lengths, angle in
 * degrees, in-place addition and subtraction, plus abs, sign, clamp and a power-of-two test.
 * IDENTITY and the 90-degree rotation are shared static Matrix objects, so changing one affects
 * every caller.
 */
package com.talrotra.lib.utils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.FloatMath;

public final class MathUtils {

    public static final float FLOAT_EPSILON = 0.0000000001F;

    public static final Matrix IDENTITY = new Matrix();
    private static final Matrix ROTATION_ON_90_DEGREES = new Matrix();

    public static final float PI_IN_RADIANS   = 3.14159265f;
    public static final float PI_IN_DEGREES   = 180f;
    public static final int MAX_PERCENT = 100;

    static {
        // Rotation by 180 / 2 = 90 degrees about the origin, set once when the class loads.
        ROTATION_ON_90_DEGREES.setRotate(PI_IN_DEGREES / 2);
    }

    private MathUtils() {
        super();
    }

    public static boolean isPowerOfTwo (final int i) {
        // A power of two has one set bit, which i & (i - 1) clears: 8 & 7 = 0 gives true, 6 & 5 =
        // 4 gives false; zero is excluded explicitly.
        return (i != 0) && ((i & (i - 1)) == 0);
    }

    public static Matrix getRotationOn90Degrees() {
        return ROTATION_ON_90_DEGREES;
    }

    public static int abs(final int x) {
        return 0 <= x ? x : -x;
    }

    public static long abs(final long x) {
        return 0 <= x ? x : -x;
    }

    public static float abs(final float x) {
        return 0 <= x ? x : -x;
    }

    public static double abs(final double x) {
        return 0 <= x ? x : -x;
    }

    public static long dot(final Point lhs, final Point rhs) {
        return lhs.x * rhs.x + lhs.y * rhs.y;
    }

    public static float length(final Point p) {
        return (float) Math.sqrt(dot(p, p));
    }

    public static float sqrLength(final Point p) {
        return dot(p, p);
    }

    public static float sqrLength(final int x1, final int y1, final int x2, final int y2) {
        final int vx = x1 - x2;
        final int vy = y1 - y2;
        return  (vx) * (vx) + (vy) * (vy);
    }

    public static int sign(final Point lhs, final Point rhs) {
        // Sign of the 2D cross product, positive when rhs turns counter-clockwise from lhs with y
        // pointing up: (1,0) and (0,1) give 1 × 1 − 0 × 0 = 1.
        return sign(lhs.x * rhs.y - lhs.y * rhs.x);
    }

    public static int angle(final Point lhs, final Point rhs) {
        final long adotb = dot(lhs, rhs);
        final long adota = dot(lhs, lhs);
        final long bdotb = dot(rhs, rhs);

        final float aTimesB = FloatMath.sqrt(adota * bdotb);
        final float cos_res = adotb / aTimesB;

        // acos yields radians, converted to degrees and then rounded half away from zero: (1,0)
        // and (0,1) give cosine 0, acos π/2, hence 90.
        final float unclampedResult = (float) Math.acos(cos_res) * PI_IN_DEGREES / PI_IN_RADIANS;

        return (int) (0 < unclampedResult ? unclampedResult + 0.5F : unclampedResult - 0.5F);
    }

    public static Point addToFirst(final Point lhs, final Point rhs) {
        // Modifies and returns lhs itself, so chained calls accumulate into the first point.
        lhs.set(lhs.x + rhs.x, lhs.y + rhs.y);
        return lhs;
    }

    public static Point subFromFirst(final Point lhs, final Point rhs) {
        lhs.set(lhs.x - rhs.x, lhs.y - rhs.y);
        return lhs;
    }

    public static int sign(final long x) {
        return 0 == x ?        0 :        0 > x ?         -1 :          1;
    }

    public static int sign(final float x) {
        return 0 == x ?        0 :        0 > x ?         -1 :          1;
    }

    public static int clamp(final float x, final int a, final int b) {
        // Out-of-range values snap to a or b; in-range values are truncated, so 3.7 with bounds 0
        // and 10 gives 3.
        return x > b ? b : x < a ? a : (int) x;
    }
}
