package com.talrotra.lib.game.presentation.animation;

import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.Transformation;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;

/**
 * Defines an object that is used to encapsulate pair: <code>(AnimatedSceneGraph, SceneNode
 * graphRoot)</code>. This is helper class and should not be used on it's own.
 * <p/>
 * Placing the animation moves its root node.
 * <p/>
 * <b>Thread safty</b>: this object is <b>NOT</b> thread-safe.
 *
 */
final class Animation {

    private final AnimatedSceneGraph animationLoader;
    private final SceneNode graphRoot;

    Animation(AnimatedSceneGraph animationLoader, SceneNode sceneRoot) {
        this.animationLoader = animationLoader;
        this.graphRoot = sceneRoot;
    }

    AnimatedSceneGraph getAnimation() {
        return animationLoader;
    }

    SceneNode getGraphRoot() {
        return graphRoot;
    }

    /**
     * Only the X and Y translation of the root's own transformation are set, so placing again
     * overwrites the position rather than adding to it. The other parts of the transformation are
     * left as they are.
     */
    void place(int x, int y) {
        Transformation transformation = graphRoot.getTransformation();
        transformation.setTranslationX(x);
        transformation.setTranslationY(y);
    }

}
