/*
 * Callback that receives the animation whose cycle has just finished.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations;

public interface SceneNodeAnimationListener {
    public void onCycleFinished(ControlledSceneNodeAnimation sender);
}
