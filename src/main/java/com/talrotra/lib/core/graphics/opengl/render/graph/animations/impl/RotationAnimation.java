/*
 * Rotates a node by writing one key-frame interpolator's value into its Transformation's rotation.
 * A VectorAnimationImpl with a single animatable handles advancing, restarting, stopping at the
 * end and cycle-end listeners. After each of restart, stopAtTheEnd and animate, apply runs so the
 * rotation matches the interpolator's new value.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl;

import com.talrotra.lib.core.graphics.animation.KeyFrameInterpolator;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.Transformation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.SceneNodeAnimationListener;

public final class RotationAnimation implements ControlledSceneNodeAnimation {

    private final KeyFrameInterpolator keyFrames;
    private final VectorAnimationImpl implementation;
    /**
     * Transformation taken from the node once in the constructor; every apply writes to this
     * object.
     */
    private Transformation target;

    public RotationAnimation(SceneNode target, KeyFrameInterpolator keyFrames) {
        if (target == null) {
            throw new IllegalArgumentException("'target' must be non-null reference");
        }

        // Both arguments are required here, unlike the two-axis animations, where either
        // interpolator may be null.
        if (keyFrames == null) {
            throw new IllegalArgumentException("'keyFrames' must be non-null reference");
        }

        this.keyFrames = keyFrames;
        this.target = target.getTransformation();
        implementation = new VectorAnimationImpl(keyFrames, this);
    }

    private void apply() {
        // Called only after the helper has advanced or repositioned the interpolator, so it reads
        // the value for the current time.
        target.setRotation(keyFrames.getValue());
    }


    @Override
    public ControlledSceneNodeAnimation makeCopy(SceneNode newTarget) {
        // Hands the new node a makeCopy of the interpolator instead of this animation's own
        // instance.
        return new RotationAnimation(newTarget, keyFrames.makeCopy());
    }

    @Override
    public void restart() {
        implementation.restart();
        apply();
    }

    @Override
    public void removeOnCycleEndListeners() {
        implementation.removeOnCycleEndListeners();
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
    public void stopAtTheEnd() {
        implementation.stopAtTheEnd();
        // Writes the value the interpolator reports after it has been stopped and moved to its
        // end.
        apply();
    }

    @Override
    public void animate(long millisecondsLeft) {
        implementation.animate(millisecondsLeft);
        apply();
    }
}
