/*
 * Drives one component of a MinimalistColor from a single key-frame interpolator. Timing,
 * restarting, stopping and cycle-end listeners are handed to a VectorAnimationImpl built with only
 * an x animatable. After each restart, stopAtTheEnd and animate call, the interpolator's current
 * value is written to the chosen channel through the Channel enum. Listener add and remove calls
 * pass straight through and never touch the color. makeCopy builds a separate animation for
 * another node instead of sharing this one's state.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl;

import com.talrotra.lib.core.graphics.animation.KeyFrameInterpolator;
import com.talrotra.lib.core.graphics.opengl.render.graph.MinimalistColor;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.SceneNodeAnimationListener;

public final class ColorChannelAnimation implements ControlledSceneNodeAnimation {
    /**
     * Which of the four color components apply writes; it is fixed for the life of the animation
     * and makeCopy carries it over unchanged.
     */
    private final Channel channel;
    /**
     * The color changed in place on every apply.
     */
    private final MinimalistColor animated;
    private final KeyFrameInterpolator keyFrames;
    private final VectorAnimationImpl implementation;

    public ColorChannelAnimation(MinimalistColor animated,
                                 KeyFrameInterpolator keyFrames, Channel channel) {
        if (animated == null) {
            throw new IllegalArgumentException("'animated' must be non-null reference");
        }


        if (keyFrames == null) {
            throw new IllegalArgumentException("'keyFrames' must be non-null reference");
        }

        this.animated = animated;
        // The interpolator is the helper's only animatable, so cycle-end detection and timing come
        // from the same object that apply reads.
        this.implementation = new VectorAnimationImpl(keyFrames, this);
        this.keyFrames = keyFrames;
        this.channel = channel;
    }

    @Override
    public void restart() {
        implementation.restart();
        // Writes the value at the restarted position right away, so the color does not keep the
        // last frame's value until the next animate call.
        apply();
    }

    @Override
    public void removeOnCycleEndListeners() {
        implementation.removeOnCycleEndListeners();
    }

    @Override
    public void stopAtTheEnd() {
        implementation.stopAtTheEnd();
        apply();
    }

    @Override
    public void addOnCycleEndListener(SceneNodeAnimationListener listener) {
        implementation.addOnCycleEndListener(listener);
    }

    @Override
    public void removeOnCycleEndListener(SceneNodeAnimationListener listener) {
        implementation.removeOnCycleEndListener(listener);
    }

    @Override
    public ControlledSceneNodeAnimation makeCopy(SceneNode newTarget) {
        // A copy animates the new node's color multiplier on the same channel, with its own key frames.
        return new ColorChannelAnimation(newTarget.getColorMultiply(), keyFrames.makeCopy(), channel);
    }

    @Override
    public void animate(long millisecondsLeft) {
        implementation.animate(millisecondsLeft);
        apply();
    }

    private void apply() {
        // Reads the interpolator after the helper has advanced it; for example, with channel A and
        // a value of 0.5 this ends in setA(0.5) on the animated color.
        channel.setValue(animated, keyFrames.getValue());
    }

    /**
     * Each constant maps to one MinimalistColor setter, so the component is chosen once at
     * construction instead of being switched on every frame.
     */
    public enum Channel {
        R {
            @Override
            void setValueImpl(MinimalistColor color, float value) {
                color.setR(value);
            }
        },
        G {
            @Override
            void setValueImpl(MinimalistColor color, float value) {
                color.setG(value);
            }
        },
        B {
            @Override
            void setValueImpl(MinimalistColor color, float value) {
                color.setB(value);
            }
        },
        A {
            @Override
            void setValueImpl(MinimalistColor color, float value) {
                color.setA(value);
            }
        };

        abstract void setValueImpl(MinimalistColor color, float value);

        /**
         * Final entry point that dispatches to the constant's own override.
         */
        public final void setValue(MinimalistColor color, float value) {
            setValueImpl(color, value);
        }

        /**
         * Matches the constant name without regard to case, so "g" and "G" both give G; a null or
         * unmatched string such as "red" returns null instead of throwing.
         */
        public static Channel fromStringOrNull(String s) {
            for (int i = 0; i < values().length; i++) {
                Channel channel = values()[i];
                if (channel.name().equalsIgnoreCase(s)) {
                    return channel;
                }
            }
            return null;
        }
    }
}
