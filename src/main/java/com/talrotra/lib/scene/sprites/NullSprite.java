/*
 * Sprite with no effect: every setter, animation and lifecycle call is ignored and every query
 * returns a fixed value, so it can be passed wherever a Sprite is required.
 */
package com.talrotra.lib.scene.sprites;

import android.graphics.Rect;

import com.talrotra.lib.scene.FramesCycleEndListener;
import com.talrotra.lib.scene.Sprite;
import com.talrotra.lib.scene.SpriteModifier;
import com.talrotra.lib.utils.ColorFour;

public final class NullSprite implements Sprite {
    @Override
    public void startFramesAnimation() { }

    @Override
    public void stopFramesAnimation() { }

    @Override
    public void addAnimation(final SpriteModifier animation) { }

    @Override
    public void removeAnimation(final SpriteModifier animation) { }

    @Override
    public void show() { }

    @Override
    public void hide() { }

    /**
     * Reports visible even right after hide, since hide records nothing.
     */
    @Override
    public boolean hidden() { return false; }

    @Override
    public ColorFour getColor() {
        return null;
    }

    @Override
    public Rect getShape() {
        // A new empty Rect is made on every call, so changes made to the returned shape are never
        // kept.
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public float getXAxisAngle() {
        return 0f;
    }

    @Override
    public float getXRotationPivot() {
        return 0f;
    }

    @Override
    public void setXAxisAngle(final float xAxisAngle) { }

    @Override
    public void setXRotationPivot(final float xRotationPivot) { }

    @Override
    public void recycle() { }

    @Override
    public void animate(final long millisecondsLeft) { }

    @Override
    public void setFramesCycleEndListener(FramesCycleEndListener listener) { }
}
