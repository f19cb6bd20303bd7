/*
 * Keeps one animated progress indicator per clickable uid, drawn at a fixed layer at the
 * clickable's position. Showing an indicator for a uid that already has one only moves it.
 * updateIndicator moves it when its object moves. Hiding by uid removes the scene node and reports
 * whether an entry existed, and clear removes every indicator. The class has no locking of its
 * own; OnScreenObjectsAnimation calls it only while holding its monitor.
 */
package com.talrotra.lib.game.presentation.animation;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.Transformation;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.scene.Scene;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Class is responsible for showing and hiding progress indicators near clickable objects
 */
final class ProgressIndicators {

    /**
     * Pairs an indicator's graph with the scene root node it was added as; only the node is used
     * to move or remove it.
     */
    private final static class ProgressIndicator {
        private final AnimatedSceneGraph animation;
        private final SceneNode sceneGraphRoot;

        ProgressIndicator(AnimatedSceneGraph animation, SceneNode sceneGraphRoot) {
            this.animation = animation;
            this.sceneGraphRoot = sceneGraphRoot;
        }

        AnimatedSceneGraph getAnimation() {
            return animation;
        }

        SceneNode getSceneGraphRoot() {
            return sceneGraphRoot;
        }

        /**
         * Moves the indicator by overwriting the root node's translation directly. The scale set
         * when the node was added is left as it was.
         */
        void updatePosition(int newX, int newY) {
            final Transformation transformation = sceneGraphRoot.getTransformation();
            transformation.setTranslationX(newX);
            transformation.setTranslationY(newY);
        }
    }

    private final HashMap<String, ProgressIndicator> progressIndicators = new HashMap<String, ProgressIndicator>();
    /**
     * Same value as OnScreenObjectsAnimation.PROGRESS_INDICATORS_LAYER.
     */
    static final int SCENE_LAYER = 100;

    private static final String LOG_TAG = ProgressIndicators.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private Scene scene;
    private AnimationsFactory animationsFactory;

    ProgressIndicators(AnimationsFactory animationsFactory, Scene scene) {
        if (null == animationsFactory) {
            throw new IllegalArgumentException("'animationsFactory' must be non-null reference");
        }
        if (null == scene) {
            throw new IllegalArgumentException("'scene' must be non-null reference");
        }

        this.scene = scene;
        this.animationsFactory = animationsFactory;
    }

    /**
     * A null origin is ignored. Each uid gets its own copy of the "progress_indicator" animation,
     * added under a node name that ends with the uid, so indicators for different objects stay
     * distinct. If the animation is missing, this is logged and nothing is shown.
     */
    void showProgressIndicator(AnimatedClickableObject origin, float contentScale) {
        if (null != origin) {
            try {
                final String uid = origin.getUid();
                final ProgressIndicator existing = progressIndicators.get(uid);
                if (null == existing) {
                    final AnimatedSceneGraph animation = animationsFactory.makeAnimationCopy("progress_indicator");
                    final SceneNode graphRoot = scene.addSceneGraphInstance(animation,
                            "progress_indicator" + uid, SCENE_LAYER, origin.getX(), origin.getY(), contentScale);
                    progressIndicators.put(uid, new ProgressIndicator(animation, graphRoot));
                } else {
                    existing.updatePosition(origin.getX(), origin.getY());
                }
            } catch (ContentNotFoundException e) {
                LOG.severe("'progress_indicator' animation has not been found");
            }
        }
    }

    /**
     * Hides progress indicator for the AJAX query with specified uid
     * @param uid AJAX query's uid
     * @return <code>true</code> in case related progress indicator has been closed and
     * <code>false</code> if we got unpredicted state (absent references)
     */
    boolean hideProgressIndicator(String uid) {
        // The entry is removed from the map before its node is removed, so a second call for the
        // same uid returns false.
        final ProgressIndicator progressIndicator = progressIndicators.remove(uid);
        final boolean hidden;
        if (null != progressIndicator) {
            hideProgressIndicator(progressIndicator);
            hidden = true;
        } else {
            LOG.severe("unable to find progress indicator for the object with uid " + uid);
            hidden = false;
        }
        return hidden;
    }

    private void hideProgressIndicator(ProgressIndicator progressIndicator) {
        scene.removeNodeInstance(progressIndicator.getSceneGraphRoot());
    }

    /**
     * Each node is removed from the scene before the map is emptied, so no indicator is left drawn
     * without an entry.
     */
    void clear() {
        for (final Iterator<ProgressIndicator> iterator = progressIndicators.values().iterator(); iterator.hasNext(); ) {
            final ProgressIndicator progressIndicator = iterator.next();
            hideProgressIndicator(progressIndicator);
        }
        progressIndicators.clear();
    }

    /**
     * An unknown uid is ignored, so moving an object that has no indicator does nothing.
     */
    void updateIndicator(String uid, int x, int y) {
        final ProgressIndicator progressIndicator = progressIndicators.get(uid);
        if (null != progressIndicator) {
            progressIndicator.updatePosition(x, y);
        }
    }
}
