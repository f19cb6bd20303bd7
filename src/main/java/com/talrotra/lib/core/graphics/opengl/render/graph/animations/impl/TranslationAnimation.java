/*
 * Moves a node by writing x and y interpolator values into its Transformation's translation.
 * Either interpolator may be null. Both go to a VectorAnimationImpl that steps, restarts and stops
 * them as a pair and notifies cycle-end listeners. restart, stopAtTheEnd and animate each follow
 * the helper call with apply, so the node's position tracks the interpolators.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl;

import com.talrotra.lib.core.graphics.animation.KeyFrameInterpolator;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.Transformation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.SceneNodeAnimationListener;

public final class TranslationAnimation implements ControlledSceneNodeAnimation {

    private final VectorAnimationImpl implementation;
    private final KeyFrameInterpolator xAnimation;
    private final KeyFrameInterpolator yAnimation;
    /**
     * Transformation fetched once from the node passed in; apply writes the translation here.
     */
    private Transformation target;

    public TranslationAnimation(SceneNode target,
                               KeyFrameInterpolator xAnimation,
                               KeyFrameInterpolator yAnimation) {
        if (target == null) {
            throw new IllegalArgumentException("'target' must be non-null reference");
        }

        this.target = target.getTransformation();
        // A null axis is allowed; the helper advances only the non-null interpolators.
        implementation = new VectorAnimationImpl(xAnimation, yAnimation, this);
        this.xAnimation = xAnimation;
        this.yAnimation = yAnimation;
    }

    @Override
    public TranslationAnimation makeCopy(SceneNode newTarget) {
        // The return type narrows to TranslationAnimation; non-null interpolators are copied for
        // the new node, and null ones stay null.
        return new TranslationAnimation(newTarget, xAnimation == null ? null : xAnimation.makeCopy(),
                yAnimation != null ? yAnimation.makeCopy() : null);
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
        // After both axes are stopped and moved to their end, their final values are written once
        // more.
        apply();
    }

    @Override
    public void animate(long millisecondsLeft) {
        implementation.animate(millisecondsLeft);
        apply();
    }

    private void apply() {
        // For example, with xAnimation at 5 and yAnimation null, only setTranslationX(5) runs and
        // the y translation is left alone.
        if (xAnimation != null) {
            target.setTranslationX(xAnimation.getValue());
        }

        if (yAnimation != null) {
            target.setTranslationY(yAnimation.getValue());
        }
    }
}
