/*
 * Keeps one clickable object's animation in the scene: a looping graph placed at an origin, which
 * a click transition graph can replace, with image templates in each graph filled in from the
 * action source and target names. Every intoInitialState overload ends in one of two private forms
 * that remove the current node, copy the loop animation named by idDecoder and add it at the
 * stored origin. animateTransition adds the click graph, replaces currentAnimation and fires a
 * callback when its root animations finish a cycle. actionTarget supplies the name and state that
 * the ambient player looks up, so an overload that sets it must run before getObjectName or
 * getObjectState.
 */
package com.talrotra.lib.game.presentation.animation;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.AnimationsObserver;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.ui.explorer.parts.script.ObjectAnimationRequest;
import com.talrotra.lib.ui.explorer.parts.script.ObjectName;
import com.talrotra.lib.utils.delegate.Code0;

import java.util.ArrayList;

final class AnimatedClickableObject implements AnimatedObject {

    /**
     * The origin is reused by the overloads that take no coordinates and by animateTransition.
     */
    private int originX;
    private int originY;
    /**
     * Null before the first intoInitialState and after removeAnimation.
     */
    private Animation currentAnimation;
    /**
     * Supplies the loop, on-click and instance ids; overloads that take an animationId replace it.
     */
    private AnimationId idDecoder;
    private final Scene scene;
    private final AnimationsFactory animationsFactory;
    private final float contentScale;
    private ObjectName actionTarget; //!< last stable state animation target
    /**
     * Stored only for the getters; nothing here reads it.
     */
    private String uid;
    private String containerUid;
    /**
     * Names from the last template substitution; animateTransition reuses them so the click graph
     * shows the same images.
     */
    private String actionSourceName;
    private String actionTargetName;

    /**
     * Fields are reset before the argument checks; contentScale is not checked.
     */
    AnimatedClickableObject(final String animationId, final Scene scene, final AnimationsFactory animationsFactory,
                            final float contentScale) {
        this.currentAnimation = null;
        this.uid = null;
        this.containerUid = null;
        this.actionSourceName = null;
        this.actionTargetName = null;
        this.actionTarget = null;
        if(animationId == null) {
            throw new IllegalArgumentException("'animationId' must be non-null reference");
        }
        if(scene == null) {
            throw new IllegalArgumentException("'scene' must be non-null reference");
        }
        if(animationsFactory == null) {
            throw new IllegalArgumentException("'animationsFactory' must be non-null reference");
        }
        this.idDecoder = new AnimationId(animationId);
        this.scene = scene;
        this.animationsFactory = animationsFactory;
        this.contentScale = contentScale;
    }

    /**
     * The previous node leaves the scene before the new copy is loaded, and the origin is stored
     * even if loading then fails.
     */
    private void intoInitialState(final int x, final int y, final String actionSource, final String actionTarget)
            throws ContentNotFoundException {
        removeFromScene(currentAnimation);
        this.originX = x;
        this.originY = y;
        final AnimatedSceneGraph animation  = animationsFactory.makeAnimationCopy(
                idDecoder.getAnimationLoopId());
        // A null destination makes actionSource fill action_source_template directly.
        substituteTemplates(animation, actionSource, actionTarget, null);
        final SceneNode node = scene.addSceneGraphInstance(
                animation,
                idDecoder.getAnimationId(),
                x,
                y,
                contentScale);
        this.currentAnimation = new Animation(animation, node);
    }

    /**
     * Rebuilds without template substitution and leaves the remembered source and target names as
     * they were.
     */
    private void intoInitialState(final int x, final int y)
            throws ContentNotFoundException {
        removeFromScene(currentAnimation);
        this.originX = x;
        this.originY = y;
        final AnimatedSceneGraph animation  = animationsFactory.makeAnimationCopy(
                idDecoder.getAnimationLoopId());
        final SceneNode node = scene.addSceneGraphInstance(
                animation,
                idDecoder.getAnimationId(),
                x,
                y,
                contentScale);
        this.currentAnimation = new Animation(animation, node);
    }

    /**
     * Null source or target strings become NULL_NAME. actionTarget is assigned only after the
     * scene update succeeds, so a ContentNotFoundException keeps the previous target.
     */
    void intoInitialState(final int x, final int y, final ObjectAnimationRequest dataSource)
            throws ContentNotFoundException {
        if(dataSource == null) {
            throw new IllegalArgumentException("'dataSource' must be non-null reference");
        }
        final String actionSourceString = dataSource.getActionSource();
        final String actionTargetString = dataSource.getActionTarget();
        final ObjectName actionSource, target;
        if(actionSourceString == null) {
            actionSource = ObjectName.NULL_NAME;
        } else {
            actionSource = ObjectName.fromNameWithPhase(actionSourceString);
        }
        if(actionTargetString == null) {
            target = ObjectName.NULL_NAME;
        } else {
            target = ObjectName.fromNameWithPhase(actionTargetString);
        }
        intoInitialState(x, y, actionSource.getNameWithPhase(), target.getNameWithPhase());
        this.actionTarget = target;
    }

    /**
     * actionTarget is set before the rebuild, so it changes even when loading fails.
     */
    void intoInitialState(final String animationId, final ObjectName actionTarget)
            throws ContentNotFoundException {
        this.idDecoder = new AnimationId(animationId);
        this.actionTarget = actionTarget;
        intoInitialState(originX, originY);
    }

    /**
     * actionTarget must be non-null here, because getNameWithPhase is called on it.
     */
    void intoInitialState(final String animationId, final String actionSource, final ObjectName actionTarget)
            throws ContentNotFoundException {
        this.idDecoder = new AnimationId(animationId);
        this.actionTarget = actionTarget;
        intoInitialState(originX, originY, actionSource, actionTarget.getNameWithPhase());
    }

    void intoInitialState(final String animationId, final ObjectAnimationRequest dataSource)
            throws ContentNotFoundException {
        this.idDecoder = new AnimationId(animationId);
        intoInitialState(originX, originY, dataSource);
    }

    /**
     * Null names are replaced by NULL_NAME before their strings are taken.
     */
    private void substituteTemplates(final AnimatedSceneGraph animation,
                                     final ObjectName actionSource,
                                     final ObjectName actionTarget,
                                     final String destinationActionSourceString) {
        final ObjectName sourceName = actionSource == null ? ObjectName.NULL_NAME : actionSource;
        final ObjectName targetName = actionTarget == null ? ObjectName.NULL_NAME : actionTarget;
        substituteTemplates(animation, sourceName.getNameWithPhase(),
                targetName.getNameWithPhase(), destinationActionSourceString);
    }

    /**
     * Records the names for animateTransition and appends ".png"; for example, target "door" fills
     * action_target_template with "door.png". With a destination, the old source fills
     * action_start_source_template and the destination fills action_source_template.
     */
    private void substituteTemplates(final AnimatedSceneGraph animation,
                                     final String actionSource,
                                     final String actionTarget,
                                     final String destinationActionSourceString) {
        this.actionSourceName = actionSource;
        this.actionTargetName = actionTarget;
        animation.substituteIfContainsTemplate("action_target_template", actionTarget + ".png");
        if(destinationActionSourceString == null) {
            animation.substituteIfContainsTemplate("action_source_template",
                    actionSource + ".png");
        } else {
            animation.substituteIfContainsTemplate("action_start_source_template",
                    actionSource + ".png");
            ObjectName objectName = ObjectName.fromNameWithPhase(destinationActionSourceString);
            animation.substituteIfContainsTemplate("action_source_template",
                    objectName.getNameWithPhase() + ".png");
        }
    }

    /**
     * A null destination selects the default on-click id; otherwise the id for that destination is
     * used.
     */
    private String getOnClickAnimationId(final String destinationAnimationId) {
        final String onClickAnimationId;
        if(destinationAnimationId == null) {
            onClickAnimationId = idDecoder.getOnClickAnimationId();
        } else {
            onClickAnimationId = idDecoder.getOnClickAnimationId(destinationAnimationId);
        }
        return onClickAnimationId;
    }

    /**
     * Builds the click graph from a fresh copy, fills its templates and swaps it in at the stored
     * origin in place of the current node.
     */
    void animateTransition(final String destinationAnimationId,
                           final String destinationActionSource,
                           final ObjectAnimationRequest animationRequest,
                           final Code0 onTransitionEnd)
            throws ContentNotFoundException {
        final AnimatedSceneGraph animation = animationsFactory.makeAnimationCopy(
                getOnClickAnimationId(destinationAnimationId));
        final ArrayList<ControlledSceneNodeAnimation> rootsAnimations =
                animation.getRootsAnimations();
        // Without root animations there is no cycle to wait for, so onTransitionEnd runs at once
        // after the new node replaces currentAnimation.
        if (!rootsAnimations.isEmpty()) {
            // The observer is attached before the node enters the scene.
            AnimationsObserver cycleEndWaiter = new AnimationsObserver(rootsAnimations);
            cycleEndWaiter.waitCycleEnd(onTransitionEnd);
            // The remembered names and the destination source are applied first. A request then
            // applies its own source and target, and those become the remembered names.
            substituteTemplates(animation, actionSourceName, actionTargetName, destinationActionSource);
            if (animationRequest != null) {
                final String actionSourceString = animationRequest.getActionSource();
                final String actionTargetString = animationRequest.getActionTarget();
                final ObjectName actionSource, actionTarget;
                if (actionSourceString == null) {
                    actionSource = ObjectName.NULL_NAME;
                } else {
                    actionSource = ObjectName.fromNameWithPhase(actionSourceString);
                }
                if (actionTargetString == null) {
                    actionTarget = ObjectName.NULL_NAME;
                } else {
                    actionTarget = ObjectName.fromNameWithPhase(actionTargetString);
                }
                substituteTemplates(animation, actionSource, actionTarget, null);
            }
            // The new node is added before the old one is removed, so the object is never missing
            // from the graph between the two calls.
            final SceneNode node = scene.addSceneGraphInstance(
                    animation,
                    idDecoder.getAnimationId(),
                    originX,
                    originY,
                    contentScale);
            removeFromScene(currentAnimation);
            this.currentAnimation = new Animation(animation, node);
        } else {
            // This branch does no template substitution.
            final SceneNode node = scene.addSceneGraphInstance(
                    animation,
                    idDecoder.getAnimationId(),
                    originX,
                    originY,
                    contentScale);
            removeFromScene(currentAnimation);
            this.currentAnimation = new Animation(animation, node);
            // Runs synchronously here, so onTransitionEnd must be non-null even in this branch.
            onTransitionEnd.invoke();
        }
    }

    /**
     * The origin is updated even when nothing is shown, so the next intoInitialState places the
     * node there.
     */
    void placeTo(final int x, final int y) {
        this.originX = x;
        this.originY = y;
        if(currentAnimation != null) {
            currentAnimation.place(x, y);
        }
    }

    /**
     * Requires a current animation. After removeAnimation this throws NullPointerException.
     */
    void waitAnimationCycleEnd(final Code0 code) {
        final ArrayList<ControlledSceneNodeAnimation> rootsAnimations =
                currentAnimation.getAnimation().getRootsAnimations();
        AnimationsObserver cycleEndWaiter = new AnimationsObserver(rootsAnimations);
        cycleEndWaiter.waitCycleEnd(code);
    }

    @Override
    public void removeAnimation() {
        // A second call does nothing, because removeFromScene skips null.
        removeFromScene(currentAnimation);
        this.currentAnimation = null;
    }

    private void removeFromScene(final Animation target) {
        if(target != null) {
            scene.removeNodeInstance(target.getGraphRoot());
        }
    }

    String getUid() {
        return uid;
    }

    String getContainerUid() {
        return containerUid;
    }

    void setUid(final String myUid, final String containerUid) {
        this.uid = myUid;
        this.containerUid = containerUid;
    }

    int getY() {
        return originY;
    }

    int getX() {
        return originX;
    }

    /**
     * Throws NullPointerException until some overload has set actionTarget; getObjectName below
     * has the same precondition.
     */
    @Override
    public int getObjectState() {
        return actionTarget.getObjectPhase();
    }

    @Override
    public String getObjectName() {
        return actionTarget.getName();
    }

    @Override
    public AnimatedSceneGraph getCurrentAnimation() {
        // Null when no node is shown, which makes the ambient player tag the object itself
        // instead.
        return currentAnimation == null ? null : currentAnimation.getAnimation();
    }

    @Override
    public AnimatedSceneGraph produceAnimation() {
        return null;
    }
}
