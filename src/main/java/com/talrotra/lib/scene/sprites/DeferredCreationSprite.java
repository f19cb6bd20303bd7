/*
 * Stands in for a sprite that a supplied function builds later, recording visibility, rotation,
 * shape, color, modifiers, frame-animation state, elapsed time and the cycle listener while no
 * backend exists. createBackend builds the real sprite once, copies the recorded state into it and
 * then forwards later calls to it. The fixed x, y, width and height give placement without
 * creating the backend.
 */
package com.talrotra.lib.scene.sprites;

import android.graphics.Rect;

import com.talrotra.lib.scene.FramesCycleEndListener;
import com.talrotra.lib.scene.Sprite;
import com.talrotra.lib.scene.SpriteModifier;
import com.talrotra.lib.utils.ColorFour;
import com.talrotra.lib.utils.delegate.Func0;

import java.util.ArrayList;

public final class DeferredCreationSprite implements Sprite {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Func0<Sprite> spriteConstructor;

    /**
     * Stays null until createBackend gets a non-null result from the constructor function; most
     * methods branch on it to either record state or delegate.
     */
    private Sprite sprite = null;

    /**
     * Holds modifiers added before creation; it is set to null once they are handed over, after
     * which add and remove delegate to the backend instead.
     */
    private ArrayList<SpriteModifier> animations = new ArrayList<SpriteModifier>();
    private boolean isRecycled = false;
    private boolean isAnimatingFrames = false;
    private boolean isVisible = true;
    /**
     * Total milliseconds passed to animate before creation, replayed in one step on the new
     * backend.
     */
    private long delay = 0L;
    private float xAxisAngle;
    private float xRotationPivot;
    private ColorFour color = null;
    private Rect shape = null;
    private FramesCycleEndListener framesCycleEndListener = null;

    public DeferredCreationSprite(final Func0<Sprite> spriteConstructor, final int x, final int y, final int width, final int height) {
        if (spriteConstructor == null) {
            throw new IllegalArgumentException("'spriteConstructor' must be non-null reference");
        }

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.spriteConstructor = spriteConstructor;
    }

    private void checkIfNotRecycled() {
        if (isRecycled) {
            throw new IllegalStateException("this sprite was recycled and could not be used further");
        }
    }

    public void createBackend() {
        // Does nothing once a backend exists or after recycle; if the constructor function returns
        // null nothing counts as built and a later call tries again.
        if (sprite == null && !isRecycled) {
            sprite = spriteConstructor.invoke();

            if (sprite != null) {
                if (!isVisible) {
                    sprite.hide();
                }

                sprite.setXAxisAngle(xAxisAngle);
                sprite.setXRotationPivot(xRotationPivot);

                // The recorded values are copied into the backend's own Rect rather than replacing
                // it, and only when getShape was called before creation.
                final Rect spriteShape = sprite.getShape();
                if (spriteShape != null && shape != null) {
                    spriteShape.set(shape);
                }
                shape = null;

                final ColorFour spriteColor = sprite.getColor();
                // The recorded color is applied only when the backend exposes a mutable color
                // object.
                if (spriteColor != null && spriteColor.mutable() && color != null) {
                    spriteColor.reset(color.getR(), color.getG(), color.getB(), color.getA());
                }
                shape = null;

                // Each buffered modifier is advanced by the whole accumulated delay and applied
                // once before it is handed over; three animate(16) calls before creation give each
                // modifier a single animate(48).
                for (final SpriteModifier animation : animations) {
                    animation.animate(delay);
                    animation.modify(sprite);

                    sprite.addAnimation(animation);
                }
                animations = null;

                // Frame animation is started before the delay is replayed, so that delay also
                // advances the frames.
                if (isAnimatingFrames) {
                    sprite.startFramesAnimation();
                    sprite.animate(delay);
                }

                if (framesCycleEndListener != null) {
                    sprite.setFramesCycleEndListener(framesCycleEndListener);
                }
            }
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void recycle() {
        // The recycled check runs first, so a second recycle throws, while animate after recycle
        // is silently ignored.
        checkIfNotRecycled();

        if (sprite == null) {
            isRecycled = true;
        } else {
            isRecycled = true;
            sprite.recycle();
        }
    }

    @Override
    public void animate(final long millisecondsLeft) {
        if (!isRecycled) {
            if (sprite == null) {
                // Time only accumulates before creation; calls of 16 and 17 give a delay of 33.
                delay += millisecondsLeft;
            } else {
                sprite.animate(millisecondsLeft);
            }
        }
    }

    @Override
    public void stopFramesAnimation() {
        checkIfNotRecycled();

        if (sprite == null) {
            isAnimatingFrames = false;
        } else {
            sprite.stopFramesAnimation();
        }
    }

    @Override
    public void addAnimation(final SpriteModifier animation) {
        if (sprite == null) {
            animations.add(animation);
        } else {
            sprite.addAnimation(animation);
        }
    }

    @Override
    public void removeAnimation(final SpriteModifier animation) {
        if (sprite == null) {
            animations.remove(animation);
        } else {
            sprite.removeAnimation(animation);
        }
    }

    @Override
    public void startFramesAnimation() {
        checkIfNotRecycled();

        if (sprite == null) {
            isAnimatingFrames = true;
        } else {
            sprite.startFramesAnimation();
        }
    }

    @Override
    public void show() {
        checkIfNotRecycled();

        if (sprite == null) {
            isVisible = true;
        } else {
            sprite.show();
        }
    }

    @Override
    public void hide() {
        checkIfNotRecycled();

        if (sprite == null) {
            isVisible = false;
        } else {
            sprite.hide();
        }
    }

    @Override
    public boolean hidden() {
        checkIfNotRecycled();

        return sprite == null ? !isVisible : sprite.hidden();
    }

    @Override
    public ColorFour getColor() {
        // Before creation this lazily makes a zero color and returns it, so values written through
        // the returned object are what createBackend copies into the backend.
        return sprite == null ?
                (color == null ? (this.color = new ColorFour(0, 0, 0, 0)) : color)
                : sprite.getColor();
    }

    @Override
    public Rect getShape() {
        // Same lazy pattern for the shape: edits to the returned Rect before creation are what
        // createBackend copies.
        return sprite == null ? (shape == null ? (this.shape = new Rect()) : shape) : sprite.getShape();
    }

    @Override
    public float getXAxisAngle() {
        return sprite == null ? xAxisAngle : sprite.getXAxisAngle();
    }

    @Override
    public float getXRotationPivot() {
        return sprite == null ? xRotationPivot : sprite.getXRotationPivot();
    }

    @Override
    public void setXAxisAngle(final float xAxisAngle) {
        if (sprite == null) {
            this.xAxisAngle = xAxisAngle;
        } else {
            sprite.setXAxisAngle(xAxisAngle);
        }
    }

    @Override
    public void setXRotationPivot(final float xRotationPivot) {
        if (sprite == null) {
            this.xRotationPivot = xRotationPivot;
        } else {
            sprite.setXRotationPivot(xRotationPivot);
        }
    }

    @Override
    public void setFramesCycleEndListener(final FramesCycleEndListener listener) {
        if (sprite == null) {
            framesCycleEndListener = listener;
        } else {
            sprite.setFramesCycleEndListener(listener);
        }
    }
}
