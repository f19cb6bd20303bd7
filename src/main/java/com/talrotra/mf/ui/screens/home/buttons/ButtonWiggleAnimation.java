/*
 * Rocks a sprite about its X axis and pulses its grey level in step, both driven by the sine of an
 * accumulated time value. animate advances that time and modify applies the current phase to a
 * sprite, keeping the sprite's alpha.
 */
package com.talrotra.mf.ui.screens.home.buttons;

import com.talrotra.lib.scene.Sprite;
import com.talrotra.lib.scene.SpriteModifier;
import com.talrotra.lib.utils.ColorFour;

public final class ButtonWiggleAnimation implements SpriteModifier
{
    private static final float MAX_ANGLE_MAGNITUDE = 4.0f;

    private static final float TIME_SCALE = 0.002f;

    private static final float MIN_LIGHT_INTENSITY = 215.0f;

    private static final float MAX_LIGHT_INTENSITY = 255.0f;

    public static final int ANIMATION_PERIOD = 500;

    private long time = 0;
    private final float pivotVertical;

    public ButtonWiggleAnimation(final long startTime, final float pivotVertical)
    {
        this.pivotVertical = pivotVertical;
        this.time = startTime;
    }

    /**
     * Adds the elapsed amount to the phase clock; the constructor's startTime offsets the phase,
     * so instances with different start times swing out of step.
     */
    public void animate(final long millisecondsLeft)
    {
        this.time += millisecondsLeft;
    }

    public void modify(final Sprite s)
    {
        // One full swing takes 2π / 0.002 ≈ 3142 time units, and the resulting angle spans -4 to
        // 4.
        final double fromMinusOneToOne = Math.sin(ButtonWiggleAnimation.TIME_SCALE * this.time);

        s.setXAxisAngle((float)(ButtonWiggleAnimation.MAX_ANGLE_MAGNITUDE * fromMinusOneToOne));
        s.setXRotationPivot(this.pivotVertical);

        final ColorFour sc = s.getColor();

        if (sc != null)
        {
            final double fromZeroToOne = (1.0 + fromMinusOneToOne) / 2.0;

            // Maps the sine onto 215..255, e.g. a sine of 0 gives 215 + 40 × 0.5 = 235; the cast
            // to int truncates.
            final int lightIntensity = (int)(ButtonWiggleAnimation.MIN_LIGHT_INTENSITY +
                (ButtonWiggleAnimation.MAX_LIGHT_INTENSITY - ButtonWiggleAnimation.MIN_LIGHT_INTENSITY) * fromZeroToOne);

            sc.reset(lightIntensity, lightIntensity, lightIntensity, sc.getA());
        }
    }
}
