/*
 * Lets the ambient player look up an object's animations by name and state, and splice into its
 * current graph or one produced on demand.
 */
package com.talrotra.lib.game.presentation.animation;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;

public interface AnimatedObject {

    public String getObjectName();

    public int getObjectState();

    public AnimatedSceneGraph produceAnimation() throws ContentNotFoundException;

    public AnimatedSceneGraph getCurrentAnimation();

    public void removeAnimation();
}
