package com.talrotra.lib.scene.sprites.modifier;

import com.talrotra.lib.scene.Sprite;
import com.talrotra.lib.scene.SpriteModifier;
import com.talrotra.lib.utils.delegate.Code1;

/**
 * Experimental class to control alpha channel animation of sprites
 */
public final class AlphaAnimator implements SpriteModifier
{
    private final float from;
    private final float to;
    private final long duration;

    /**
     * Stays 0 until the first animate call, so modify before any animate sets alpha to 0.
     */
    private int currentAlpha = 0;
    private long time = 0;

    private Code1<Sprite> invokeAtEndOnce = null;

    /**
     * Creates instance of {@code AlphaAnimator}, setups initial alpha value, target alpha value and animation duration
     * @param from - initial alpha value
     * @param to - target alpha value (alpha value when animation is finished)
     * @param duration - animation duration
     */
    public AlphaAnimator(
            float from, float to, long duration
    )
    {
        if ( 0 > duration )
            throw new IllegalArgumentException(
                    duration + " is illegal value for duration (must be greater than zero)"
            );
        this.from = from;
        this.to = to;
        this.duration = duration;
    }

    /** Makes {@code code} delegate to be invoked with passing to it target {@code Sprite } once when animation
     * has finished.
     * After being invoked for the first time delegate is released to make it possible for it to be reclaimed by GC */
    public void setInvokeAtEndOnce( Code1<Sprite> code )
    {
        invokeAtEndOnce = code;
    }

    @Override
    public void modify( Sprite target )
    {
        if ( target != null )
            target.getColor().setAlpha( currentAlpha );
        // Fires only once time has been clamped to exactly duration; clearing the field keeps
        // later modify calls from invoking it again.
        if ( invokeAtEndOnce != null && time == duration )
        {
            invokeAtEndOnce.invoke( target );
            invokeAtEndOnce = null;
        }
    }

    @Override
    public void animate( long millisecondsLeft )
    {
        // Time accumulates across calls and is capped at duration, which lets the end check in
        // modify match exactly.
        time += millisecondsLeft;
        if ( time > duration )
            time = duration;
        float relative = duration == 0 ? 1.0f : ( float )time / duration;
        // Linear blend scaled to 0..255: from 0, to 1, 250 of 1000 ms gives relative 0.25, so 0.25
        // * 255 = 63.75, rounded to 64.
        currentAlpha = Math.round( ( from * ( 1.0f - relative ) + to * relative ) * 255.0f );
        // Clamped because from or to outside 0..1 would give values outside a byte.
        if ( currentAlpha > 0xFF )
            currentAlpha = 0xFF;
        else if ( currentAlpha < 0x00 )
            currentAlpha = 0x00;
    }
}
