/*
 * Animation of a scene node that can be restarted, stopped at its end and observed through
 * cycle-end listeners.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations;

import com.talrotra.lib.core.graphics.animation.Animatable;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;

public interface ControlledSceneNodeAnimation extends Animatable {
    void restart();
    void stopAtTheEnd();
    void removeOnCycleEndListener(SceneNodeAnimationListener listener);
    void addOnCycleEndListener(SceneNodeAnimationListener listener);
    void removeOnCycleEndListeners();

    /**
     * Makes a copy of this animation for newTarget.
     */
    ControlledSceneNodeAnimation makeCopy(SceneNode newTarget);
}
