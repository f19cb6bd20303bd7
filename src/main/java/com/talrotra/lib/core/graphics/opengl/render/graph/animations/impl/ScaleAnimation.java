/*
 * Scales a node along x and y with two independent, optional key-frame interpolators whose values
 * go into the node's Transformation. Both are passed to a VectorAnimationImpl, which advances,
 * restarts and stops them together and raises cycle-end events. After each of those steps, apply
 * copies the current values into scaleX and scaleY.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl;

import com.talrotra.lib.core.graphics.animation.KeyFrameInterpolator;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.Transformation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.SceneNodeAnimationListener;

public final class ScaleAnimation implements ControlledSceneNodeAnimation {

    private final VectorAnimationImpl implementation;
    private final KeyFrameInterpolator xScaleAnimation;
    private final KeyFrameInterpolator yScaleAnimation;
    /**
     * Fetched from the node once at construction; apply writes the scale values here.
     */
    private Transformation target;

    public ScaleAnimation(SceneNode target,
                          KeyFrameInterpolator xScaleAnimation,
                          KeyFrameInterpolator yScaleAnimation) {
        if (target == null) {
            throw new IllegalArgumentException("'target' must be non-null reference");
        }

        this.target = target.getTransformation();
        // Either interpolator may be null; the helper and apply both skip a null axis.
        implementation = new VectorAnimationImpl(xScaleAnimation, yScaleAnimation, this);
        this.xScaleAnimation = xScaleAnimation;
        this.yScaleAnimation = yScaleAnimation;
    }

    @Override
    public ScaleAnimation makeCopy(SceneNode newTarget) {
        // The return type narrows to ScaleAnimation; each non-null interpolator is copied and a
        // null one stays null.
        return new ScaleAnimation(newTarget, xScaleAnimation == null ? null : xScaleAnimation.makeCopy(),
                yScaleAnimation != null ? yScaleAnimation.makeCopy() : null);
    }

    @Override
    public void restart() {
        implementation.restart();
        // Writes the restarted values now, so the node does not show the old scale until the next
        // frame.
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
        // A null axis leaves that scale factor as it was last set; for example, with only x
        // present and at 2, setScaleX(2) runs and scaleY is unchanged.
        if (xScaleAnimation != null) {
            target.setScaleX(xScaleAnimation.getValue());
        }

        if (yScaleAnimation != null) {
            target.setScaleY(yScaleAnimation.getValue());
        }
    }
}
