/*
 * Sprite bound to a constant quad held by the sprites render under an opaque handle; it never
 * moves and only swaps the quad's image as an optional frame sequence advances. Frames change only
 * when animate runs after startFramesAnimation, and recycle removes the quad from the render once.
 * Modifier, visibility, color and rotation calls only check the recycled flag and have no other
 * effect; getShape returns the Rect given at construction.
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
import com.talrotra.lib.utils.delegate.Func0Bool;

public final class FixedPlaceSprite implements Sprite {

    private final Object handle;
    private final FramesSequence animation;
    private final SpritesRender render;
    private final Rect shape;

    private boolean isRecycled = false;
    private boolean isRunning = false;

    /**
     * Kept apart from the FramesCycleEndListener set on the sequence; this one is polled by
     * animate and can veto the image change at a cycle start.
     */
    private Func0Bool cycleEndListener = null;

    public FixedPlaceSprite(final Object handle, final Rect shape, final FramesSequence animation, final SpritesRender render) {
        if (handle == null) {
            throw new IllegalArgumentException("'handle' must be non-null reference");
        }

        if (render == null) {
            throw new IllegalArgumentException("'render' must be non-null reference");
        }

        // A null sequence is accepted and makes animate do nothing, but a given sequence must have
        // at least one frame.
        if (animation != null && animation.getFramesCount() <= 0) {
            throw new IllegalArgumentException("animations with zero frames are not supported");
        }

        this.handle = handle;
        this.animation = animation;
        this.render = render;
        this.shape = shape;
    }

    /**
     * Sets new cycle end listener
     * @param listener New cycle listener implementation, or null if no more notifications needed
     */
    public void setCycleEndListener(final Func0Bool listener) {
        cycleEndListener = listener;
    }

    private void checkIfNotRecycled() {
        if (isRecycled) {
            throw new IllegalStateException("this sprite was recycled and could not be used further");
        }
    }

    @Override
    public void recycle() {
        // Only the first call removes the quad; later calls do nothing instead of throwing.
        if (!isRecycled) {
            isRecycled = true;
            render.removeConstantQuad(handle);
        }
    }

    @Override
    public void animate(final long millisecondsLeft) {
        if (!isRecycled && isRunning && animation != null) {
            animation.animate(millisecondsLeft);

            // When the sequence has just wrapped to its first frame and a cycle listener is set,
            // the quad image is updated only if the listener returns true; on every other step the
            // current frame is pushed to the render.
            if (cycleEndListener != null && animation.jumpedToStart()) {
                if (cycleEndListener.invoke()) {
                    render.changeConstantQuadImage(handle, animation.getCurrentFrame());
                }
            } else {
                render.changeConstantQuadImage(handle, animation.getCurrentFrame());
            }
        }
    }

    @Override
    public void startFramesAnimation() {
        checkIfNotRecycled();

        isRunning = true;
    }

    @Override
    public void stopFramesAnimation() {
        checkIfNotRecycled();

        isRunning = false;
    }

    @Override
    public void addAnimation(SpriteModifier animation) {
        checkIfNotRecycled();
    }

    @Override
    public void removeAnimation(SpriteModifier animation) {
        checkIfNotRecycled();
    }

    @Override
    public void show() {
        checkIfNotRecycled();
    }

    @Override
    public void hide() {
        checkIfNotRecycled();
    }

    @Override
    public boolean hidden() {
        checkIfNotRecycled();

        return false;
    }

    @Override
    public ColorFour getColor() {
        checkIfNotRecycled();

        return null;
    }

    @Override
    public Rect getShape() {
        checkIfNotRecycled();

        return shape;
    }

    @Override
    public float getXAxisAngle() {
        checkIfNotRecycled();

        return 0f;
    }

    @Override
    public float getXRotationPivot() {
        checkIfNotRecycled();

        return 0f;
    }

    @Override
    public void setXAxisAngle(final float xAxisAngle) {

        checkIfNotRecycled();
    }

    @Override
    public void setXRotationPivot(final float xRotationPivot) {
        checkIfNotRecycled();
    }

    @Override
    public void setFramesCycleEndListener(final FramesCycleEndListener listener) {
        // Without a sequence there are no cycles, so the listener is dropped; unlike most methods
        // here this does not check the recycled flag.
        if (animation == null) {
            return;
        }

        if (listener == null) {
            animation.setCycleEndListener(null);
        } else {
            // Adapts the scene listener to the sequence's callback type, passing this sprite as
            // the source.
            animation.setCycleEndListener(new Code0() {
                @Override
                public void invoke() {
                    listener.onNewCycle(FixedPlaceSprite.this);
                }
            });
        }
    }
}
