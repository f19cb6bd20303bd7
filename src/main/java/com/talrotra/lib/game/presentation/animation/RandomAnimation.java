/*
 * Gives a screen object that names a random animation the AnimatedObject behaviour the ambient
 * player uses. produceAnimation copies the "random_animation_" graph for that name, adds it to the
 * scene at the object's position, and remembers it so removeAnimation can take it off again.
 * getCurrentAnimation always returns null. The object state prefers the data's explicit phase.
 */
package com.talrotra.lib.game.presentation.animation;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.ui.explorer.parts.script.RawGameScreenObjectData;

/**
 * Represents object that must be randomly animated
 */
final class RandomAnimation implements AnimatedObject {
    private final RawGameScreenObjectData dataSource;
    private final AnimationsFactory animationsFactory;
    private final float contentScale;
    private final Scene scene;
    private Animation animation;
    /**
     * Guards the animation field between produceAnimation and removeAnimation; the scene node
     * itself is added outside this lock.
     */
    private final Object monitor = new Object();

    RandomAnimation(RawGameScreenObjectData dataSource, Scene scene,
                    AnimationsFactory animationsFactory, float contentScale) {
        this.dataSource = dataSource;
        this.animationsFactory = animationsFactory;
        this.contentScale = contentScale;
        this.scene = scene;
    }

    @Override
    public void removeAnimation() {
        synchronized (monitor) {
            // After the first removal the field is null, so repeated calls do nothing.
            if (null != animation) {
                scene.removeNodeInstance(animation.getGraphRoot());
                animation = null;
            }
        }
    }

    @Override
    public String getObjectName() {
        return dataSource.getFullName().getName();
    }

    @Override
    public AnimatedSceneGraph produceAnimation() throws ContentNotFoundException {
        final AnimatedSceneGraph graphAnimations = animationsFactory.makeAnimationCopy(
                "random_animation_" + dataSource.getRandomAnimation());
        final SceneNode animationRoot = scene.addSceneGraphInstance(graphAnimations, dataSource.getRawName(),
                dataSource.getX(), dataSource.getY(), contentScale);
        synchronized (monitor) {
            animation = new Animation(graphAnimations, animationRoot);
        }
        return graphAnimations;
    }

    @Override
    public AnimatedSceneGraph getCurrentAnimation() {
        return null;
    }

    @Override
    public int getObjectState() {
        int explicitState = dataSource.getObjectPhase();
        // Integer.MIN_VALUE marks that no explicit phase was given; the phase encoded in the
        // object's full name is used instead.
        if (Integer.MIN_VALUE == explicitState) {
            explicitState = dataSource.getFullName().getObjectPhase();
        }
        return explicitState;
    }
}
