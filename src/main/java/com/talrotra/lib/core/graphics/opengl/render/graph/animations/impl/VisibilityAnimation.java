/*
 * Shows or hides a node based on the current frame value of a KeyFrameAnimation. A
 * single-animatable VectorAnimationImpl handles stepping, restarting, stopping and cycle-end
 * listeners. After each of restart, stopAtTheEnd and animate, apply turns the frame value into the
 * node's visibility flag.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl;

import com.talrotra.lib.core.graphics.animation.KeyFrameAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.SceneNodeAnimationListener;

public final class VisibilityAnimation implements ControlledSceneNodeAnimation {

    private final KeyFrameAnimation keyFrames;
    /**
     * The node itself is kept, because visibility is set on the node and not on its
     * Transformation.
     */
    private final SceneNode target;
    private final VectorAnimationImpl implementation;

    public VisibilityAnimation(SceneNode target,
                               KeyFrameAnimation keyFrames) {
        if (keyFrames == null) {
            throw new IllegalArgumentException("\'keyFrames\' must be non-null reference");
        }

        this.keyFrames = keyFrames;
        this.target = target;
        implementation = new VectorAnimationImpl(keyFrames, this);
    }

    @Override
    public VisibilityAnimation makeCopy(SceneNode newTarget) {
        // Copies the key frames for the new node; the return type narrows to VisibilityAnimation.
        return new VisibilityAnimation(newTarget, keyFrames.makeCopy());
    }

    @Override
    public void restart() {
        implementation.restart();
        // Applies at once, so the node's visibility matches the restarted frame without waiting
        // for animate.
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
    public void removeOnCycleEndListeners() {
        implementation.removeOnCycleEndListeners();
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
        // Only a frame value of exactly 0 hides the node and any other value shows it, so frames
        // 1, 0, 1 make the node visible, hidden, visible.
        if (keyFrames.getFrameValue() == 0) {
            target.setVisible(false);
        } else {
            target.setVisible(true);
        }
    }
}
