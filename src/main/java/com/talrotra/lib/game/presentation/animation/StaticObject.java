/*
 * Creates a fixed scene object from raw screen-object data and keeps the animation node it adds to
 * the scene. The constructor derives an animation id from the object's kind or name and asks the
 * factory for a copy of that animation's loop graph. It points the graph's image template at the
 * object's own phased image and adds the graph to the scene at the object's position and scale.
 * Removal later takes that same node back out of the scene it was added to.
 */
package com.talrotra.lib.game.presentation.animation;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.ui.explorer.parts.script.RawGameScreenObjectData;

final class StaticObject implements AnimatedObject {

    private final String rawName;

    private final int objectPhase;
    private final String objectName;

    private final Scene scene;
    private final Animation object;

    /**
     * Uses the object's name when its kind is the literal "unknown", otherwise its kind; e.g. kind
     * "unknown" with name "door" gives "door", while kind "chest" gives "chest".
     */
    static String idFromObject(RawGameScreenObjectData data) {
        return "unknown".equals(data.getFullName().getKind()) ? data.getFullName().getName() : data.getFullName().getKind();
    }

    StaticObject(RawGameScreenObjectData data, Scene scene, AnimationsFactory animationsFactory, float contentScale) throws ContentNotFoundException {

        if (data == null) throw new IllegalArgumentException("'data' must be non-null reference");
        if (scene == null) throw new IllegalArgumentException("'scene' must be non-null reference");
        if (animationsFactory == null) throw new IllegalArgumentException("'animationsFactory' must be non-null reference");

        rawName = data.getRawName();

        objectPhase = data.getFullName().getObjectPhase();
        objectName = data.getFullName().getName();

        String id = idFromObject(data);

        final AnimationId idDecoder = new AnimationId(id);

        // Works on a copy from the factory, so the template substitution below changes only this
        // object's graph.
        AnimatedSceneGraph sceneGraph = animationsFactory.makeAnimationCopy(idDecoder.getAnimationLoopId());

        // The image file name is the object's name with its phase plus ".png"; it replaces
        // "action_target_template" in the copied graph before the graph is added to the scene.
        String internalName = data.getFullName().getNameWithPhase() + ".png";

        sceneGraph.substituteIfContainsTemplate("action_target_template", internalName);

        SceneNode sceneNode = scene.addSceneGraphInstance(sceneGraph, data.getRawName(), data.getX(), data.getY(), contentScale);


        this.scene = scene;

        this.object = new Animation(sceneGraph, sceneNode);
    }

    @Override
    public AnimatedSceneGraph produceAnimation() {
        // Always returns null; the graph this object shows is reached through getCurrentAnimation.
        return null;
    }

    @Override
    public void removeAnimation() {
        // Removes the root of the node this object added, from the scene it was given at
        // construction.
        scene.removeNodeInstance(object.getGraphRoot());
    }

    void place(int x, int y) {
        object.place(x, y);
    }

    String getRawName() {
        return rawName;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    @Override
    public AnimatedSceneGraph getCurrentAnimation() {
        return object.getAnimation();
    }

    @Override
    public int getObjectState() {
        return objectPhase;
    }
}
