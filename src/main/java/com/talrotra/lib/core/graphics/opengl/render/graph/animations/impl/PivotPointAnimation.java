/*
 * Animates a node's pivot point with separate, optional x and y interpolators. The node's
 * Transformation is fetched once in the constructor, and apply writes to it; the node itself is
 * kept only so getTransformationOwner can return it. Stepping, restarting and stopping go through
 * a shared VectorAnimationImpl that advances both axes. Each of those calls is followed by apply,
 * so the pivot reflects the new interpolated values.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl;

import com.talrotra.lib.core.graphics.animation.KeyFrameInterpolator;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.Transformation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.SceneNodeAnimationListener;

public final class PivotPointAnimation implements ControlledSceneNodeAnimation {

    /**
     * The node given at construction; only getTransformationOwner reads it, while apply works on
     * target.
     */
    private SceneNode transformationOwner;
    private final VectorAnimationImpl implementation;
    private final KeyFrameInterpolator xAnimation;
    private final KeyFrameInterpolator yAnimation;
    private Transformation target;

    public PivotPointAnimation(SceneNode target,
                               KeyFrameInterpolator xAnimation,
                               KeyFrameInterpolator yAnimation) {
        if (target == null) {
            throw new IllegalArgumentException("\'target\' must be non-null reference");
        }

        this.target = target.getTransformation();
        transformationOwner = target;
        // Either axis may be null; the helper and apply both skip a null axis, leaving that pivot
        // coordinate untouched.
        this.xAnimation = xAnimation;
        this.yAnimation = yAnimation;
        implementation = new VectorAnimationImpl(xAnimation, yAnimation, this);
    }

    public SceneNode getTransformationOwner() {
        return transformationOwner;
    }

    @Override
    public ControlledSceneNodeAnimation makeCopy(SceneNode newTarget) {
        // Copies each non-null interpolator for the new node and keeps a null axis null, so a
        // one-axis animation stays one-axis.
        return new PivotPointAnimation(newTarget, xAnimation == null ? null : xAnimation.makeCopy(),
                yAnimation != null ? yAnimation.makeCopy() : null);
    }

    @Override
    public void restart() {
        implementation.restart();
        // Writes the restarted values at once so the pivot does not lag one frame behind.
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
        apply();
    }

    @Override
    public void animate(long millisecondsLeft) {
        implementation.animate(millisecondsLeft);
        apply();
    }

    private void apply() {
        // For example, with only yAnimation set and its value at 10, only setPivotY(10) runs and
        // pivotX keeps whatever it had.
        if (xAnimation != null) {
            target.setPivotX(xAnimation.getValue());
        }

        if (yAnimation != null) {
            target.setPivotY(yAnimation.getValue());
        }
    }
}
