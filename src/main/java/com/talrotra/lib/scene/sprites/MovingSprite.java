/*
 * Sprite drawn anew each frame by submitting a dynamic quad to the sprites render from its own
 * shape, color, layer and rotation. Each animate call first applies its modifiers, which may
 * change that state, then advances the frame sequence if running, then submits the quad if
 * visible. The constructor chosen decides between a single fixed image and a frame sequence.
 * Recycle only stops animate from doing anything, as nothing stays registered with the render
 * between frames.
 */
package com.talrotra.lib.scene.sprites;

import android.graphics.Rect;

import com.talrotra.lib.core.graphics.animation.FramesSequence;
import com.talrotra.lib.core.graphics.opengl.render.sprites.SpritesRender;
import com.talrotra.lib.scene.FramesCycleEndListener;
import com.talrotra.lib.scene.Sprite;
import com.talrotra.lib.scene.SpriteModifier;
import com.talrotra.lib.utils.ColorFour;
import com.talrotra.lib.utils.delegate.Code0;

import java.util.ArrayList;

public final class MovingSprite implements Sprite {
    private final FramesSequence animation;
    private final SpritesRender render;
    /**
     * Image submitted when there is no frame sequence; set to zero and not read when a sequence is
     * given.
     */
    private final int theOnlyFrame;
    private final ArrayList<SpriteModifier> animations = new ArrayList<SpriteModifier>();
    /**
     * Starts as a private copy of white, so callers changing the object returned by getColor
     * affect only this sprite.
     */
    private final ColorFour color = ColorFour.WHITE.makeCopy();
    private final Rect shape = new Rect();

    private boolean isRecycled = false;
    private boolean isAnimatingFrames = false;
    private boolean isVisible = true;
    private float xAxisAngle = 0f;
    private float xRotationPivot = 0f;

    private int layer;

    public MovingSprite(final SpritesRender render, final int layer, final int image, final Rect initialShape) {
        if (render == null) {
            throw new IllegalArgumentException("'render' must be non-null reference");
        }

        this.render = render;

        animation = null;
        isAnimatingFrames = false;
        // Copies the initial rectangle's coordinates, so later changes to the caller's Rect do not
        // move the sprite.
        this.shape.set(initialShape);

        theOnlyFrame = image;
        this.layer = layer;
    }

    public MovingSprite(final SpritesRender render, final FramesSequence animation, final Rect initialShape) {
        if (render == null) {
            throw new IllegalArgumentException("'render' must be non-null reference");
        }

        if (animation == null) {
            throw new IllegalArgumentException("'animation' must be non-null reference");
        }

        this.render = render;

        this.animation = animation;
        this.shape.set(initialShape);

        theOnlyFrame = 0;
    }

    private void checkIfNotRecycled() {
        if (isRecycled) {
            throw new IllegalStateException("this sprite was recycled and could not be used further");
        }
    }

    @Override
    public void addAnimation(SpriteModifier animation) {
        if (animation != null) {
            animations.add(animation);
        }
    }

    @Override
    public void removeAnimation(SpriteModifier animation) {
        if (animation != null) {
            animations.remove(animation);
        }
    }

    @Override
    public void recycle() {
        isRecycled = true;
    }

    @Override
    public void animate(final long millisecondsLeft) {
        if (!isRecycled) {
            // Iterates a snapshot so a modifier can add or remove modifiers, itself included,
            // during modify without disturbing this loop.
            final SpriteModifier[] modifiers = animations.toArray(new SpriteModifier[animations.size()]);

            for (int i = 0; i < modifiers.length; i++) {
                final SpriteModifier modifier = modifiers[i];

                modifier.animate(millisecondsLeft);
                modifier.modify(this);
            }

            // The flag is only set true when a sequence exists, so animation is non-null here.
            if (isAnimatingFrames) {
                animation.animate(millisecondsLeft);
            }

            if (isVisible) {
                final int frame = animation == null ? theOnlyFrame : animation.getCurrentFrame();

                // An angle of exactly zero uses the plain submit; any other value also sends the
                // angle and pivot.
                if (0f == xAxisAngle) {
                    render.submitDynamicQuad(layer, shape, 0, frame, color);
                } else {
                    render.submitDynamicQuad(layer, shape, 0, frame, xAxisAngle, xRotationPivot, color);
                }
            }
        }
    }

    @Override
    public void startFramesAnimation() {
        checkIfNotRecycled();

        // With a single fixed image this does nothing and the flag stays false.
        if (animation != null) {
            isAnimatingFrames = true;
        }
    }

    @Override
    public void stopFramesAnimation() {
        checkIfNotRecycled();

        isAnimatingFrames = false;
    }

    @Override
    public void show() {
        checkIfNotRecycled();

        isVisible = true;
    }

    @Override
    public void hide() {
        checkIfNotRecycled();

        isVisible = false;
    }

    @Override
    public boolean hidden() {
        return !isVisible;
    }

    @Override
    public ColorFour getColor() {
        return color;
    }

    @Override
    public Rect getShape() {
        checkIfNotRecycled();
        return shape;
    }

    @Override
    public float getXAxisAngle() {
        return xAxisAngle;
    }

    @Override
    public float getXRotationPivot() {
        return xRotationPivot;
    }

    @Override
    public void setXAxisAngle(final float xAxisAngle) {
        this.xAxisAngle = xAxisAngle;
    }

    @Override
    public void setXRotationPivot(final float xRotationPivot) {
        this.xRotationPivot = xRotationPivot;
    }

    @Override
    public void setFramesCycleEndListener(final FramesCycleEndListener listener) {
        if (animation == null) {
            return;
        }

        animation.setCycleEndListener(new Code0() {
            @Override
            public void invoke() {
                listener.onNewCycle(MovingSprite.this);
            }
        });
    }
}
