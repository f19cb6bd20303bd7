/*
 * Fades from a start color to an end color over animationLength milliseconds, using integer
 * arithmetic on a progress coefficient from 0 to 255. Each animate call adds that step's share to
 * the coefficient, caps it at 255, and blends each of the four channels. The result goes into one
 * reused ColorFour, which getCurrentColor packs into an Android ARGB int.
 */
package com.talrotra.lib.core.graphics.animation;

import android.graphics.Color;

import com.talrotra.lib.utils.ColorFour;

public final class ColorInterpolation implements Animatable {

    /**
     * The coefficient runs from 0 (start color only) to 255 (end color only).
     */
    private static final int INTERPOLATION_COEFFICIENT_SCALE = 255;

    private long animationLength;
    private int interpolationCoefficient = 0;
    private final ColorFour current;
    private final ColorFour start;
    private final ColorFour end;

    public ColorInterpolation(long animationLength, ColorFour start, ColorFour end) {
        // Set to the start color at the end of the constructor, so getCurrentColor is valid before
        // the first animate call.
        current = new ColorFour(0, 0, 0, 0);
        if (start == null || end == null)
            throw new IllegalArgumentException("all reference-type arguments must be non-null");
        this.animationLength = animationLength;
        this.start = start;
        this.end = end;
        current.reset(this.start.getR(), this.start.getG(), this.start.getB(), this.start.getA());
    }

    @Override
    public void animate(long millisecondsLeft) {
        // Long division truncates each step's share. With a length of 1000, a 16 ms step adds
        // 255*16/1000 = 4, so the coefficient reaches 255 after 64 calls. A length of 0 throws
        // ArithmeticException.
        interpolationCoefficient += INTERPOLATION_COEFFICIENT_SCALE * millisecondsLeft / animationLength;
        // The cap keeps both blend weights from going negative once the animation has passed its
        // end.
        interpolationCoefficient = Math.min(interpolationCoefficient, INTERPOLATION_COEFFICIENT_SCALE);
        // Weighted sum of the two channels. For example, start R 0, end R 200 and coefficient 51
        // give 200*51 + 204*0 = 10200.
        int r = end.getR() * interpolationCoefficient + (INTERPOLATION_COEFFICIENT_SCALE - interpolationCoefficient) * start.getR();
        int g = end.getG() * interpolationCoefficient + (INTERPOLATION_COEFFICIENT_SCALE - interpolationCoefficient) * start.getG();
        int b = end.getB() * interpolationCoefficient + (INTERPOLATION_COEFFICIENT_SCALE - interpolationCoefficient) * start.getB();
        int a = end.getA() * interpolationCoefficient + (INTERPOLATION_COEFFICIENT_SCALE - interpolationCoefficient) * start.getA();
        // Dividing scales back to a channel value; 10200 / 255 gives 40.
        r /= INTERPOLATION_COEFFICIENT_SCALE;
        g /= INTERPOLATION_COEFFICIENT_SCALE;
        b /= INTERPOLATION_COEFFICIENT_SCALE;
        a /= INTERPOLATION_COEFFICIENT_SCALE;
        current.reset(r, g, b, a);
    }

    public int getCurrentColor() {
        // Color.argb takes alpha first, then red, green and blue.
        return Color.argb(current.getA(), current.getR(), current.getG(), current.getB());
    }
}
