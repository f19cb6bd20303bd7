/*
 * Keeps the scene's animated picture of a game screen in step with the screen events it receives
 * as a GameScreenEventsAdapter. On a page load, objectsFound and animatedObjectFound fill maps of
 * static objects keyed by id, clickable objects keyed by uid, and a list of randomly animated
 * objects, and pageProcessingFinished then hands all of them to the ambient player. Around an AJAX
 * query, onAjaxStarted shows a progress indicator and pauses ambient scheduling. onAjaxFinished
 * hides the indicator and, on success, remembers the queried clickable as transitionSource.
 * Between afterAjaxProcessingStart and afterAjaxProcessingEnd, incoming objects update or reuse
 * existing ones and are recorded as survivors, so anything not reported again is removed at the
 * end. All shared state is guarded by one monitor, which the animation-end callbacks also take.
 */
package com.talrotra.lib.game.presentation.animation;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.AnimationsObserver;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.game.Resolutions;
import com.talrotra.lib.game.presentation.SoundsProducer;
import com.talrotra.lib.game.screen.Action;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.ui.explorer.parts.script.AjaxQueryInfo;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;
import com.talrotra.lib.ui.explorer.parts.script.ObjectAnimationRequest;
import com.talrotra.lib.ui.explorer.parts.script.ObjectName;
import com.talrotra.lib.ui.explorer.parts.script.RawGameScreenObjectData;
import com.talrotra.lib.utils.delegate.Code0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

public final class OnScreenObjectsAnimation extends GameScreenEventsAdapter {
    /**
     * Layer for the progress indicators; it has the same value as ProgressIndicators.SCENE_LAYER,
     * which is the layer actually used when indicators are added.
     */
    public static final int PROGRESS_INDICATORS_LAYER = 100;
    /**
     * One-shot animations started by kind name go one layer above the progress indicators, so they
     * are drawn on top of them.
     */
    public static final int ONE_SHOT_ANIMATIONS_LAYER = PROGRESS_INDICATORS_LAYER + 1;

    private static final String LOG_TAG = OnScreenObjectsAnimation.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);
    private final Object monitor = new Object();
    private final Scene scene;
    /**
     * Seeded from the nanosecond clock, so actionOnLoad can pick a different animation of an
     * action on each run.
     */
    private final Random random = new Random(System.nanoTime());
    private final HashMap<String, AnimatedClickableObject> clickableObjects = new HashMap<String, AnimatedClickableObject>();
    private final HashMap<String, StaticObject> staticObjects = new HashMap<String, StaticObject>();
    private final ArrayList<RandomAnimation> randomlyAnimated = new ArrayList<RandomAnimation>();
    /**
     * Holds the one-shot animations still playing; each entry removes itself when its cycle ends,
     * and noShotAnimations reports whether the list is empty.
     */
    private final ArrayList<AnimatedSceneGraph> oneShotAnimations = new ArrayList<AnimatedSceneGraph>(1);
    /**
     * Positioned "last_frame_stays:" and "looped:" animations; nothing observes them, so they stay
     * on screen until clearAnimations removes them and returns them to the factory.
     */
    private final ArrayList<Animation> stoppedAtFinalFrame = new ArrayList<Animation>(1);
    private final Config gameConfig;
    private final AnimationsFactory animationsFactory;
    private final Resolutions resolutions;
    private final ProgressIndicators progressIndicators;
    private final AmbientAnimationsPlayer ambientAnimationsPlayer;
    // Keeps reference to the object of the last successful AJAX query
    private AnimatedClickableObject transitionSource = null;
    /**
     * Ids and uids of the clickables that were reported again while AJAX results were processed;
     * afterAjaxProcessingEnd removes every clickable whose key is not in this set and then empties
     * it.
     */
    private final Set<String> survivedAfterAjaxObjects = new HashSet<String>();
    /**
     * True only between afterAjaxProcessingStart and afterAjaxProcessingEnd; it switches
     * objectsFoundImpl and animatedObjectFound from creating objects to updating the existing
     * ones.
     */
    private boolean processingAjaxResults = false;
    /**
     * Records only the explicit stop and resume calls. onAjaxStarted pauses the player without
     * touching this flag, so onAjaxFinished resumes scheduling only when the last explicit call
     * was a resume. It starts as true, so nothing resumes until resumeAnimationsScheduling is
     * called once.
     */
    private boolean ambientAnimationsStopped = true;
    /**
     * The latest screen objects by id, rebuilt on each objectsFound; after AJAX processing it is
     * used to find what now sits in a clickable's container.
     */
    private HashMap<String, RawGameScreenObjectData> objectsSet = new HashMap<String, RawGameScreenObjectData>();

    /**
     * The four collaborators are checked for null. The progress indicators and the ambient player
     * are then built over the same scene and factory, and soundsProducer is passed on only to the
     * ambient player.
     */
    public OnScreenObjectsAnimation(Scene scene, AnimationsFactory animationsFactory, Config gameConfig,
                                    Resolutions resolutions, SoundsProducer soundsProducer) {
        if (null == scene) {
            throw new IllegalArgumentException("'scene' must be non-null reference");
        }
        if (null == animationsFactory) {
            throw new IllegalArgumentException("'animationsFactory' must be non-null reference");
        }
        if (null == gameConfig) {
            throw new IllegalArgumentException("'gameConfig' must be non-null reference");
        }
        if (null == resolutions) {
            throw new IllegalArgumentException("'resolutions' must be non-null reference");
        }

        this.scene = scene;
        this.animationsFactory = animationsFactory;
        this.gameConfig = gameConfig;
        this.resolutions = resolutions;

        progressIndicators = new ProgressIndicators(animationsFactory, scene);
        ambientAnimationsPlayer = new AmbientAnimationsPlayer(scene, animationsFactory, gameConfig, soundsProducer);
    }

    // adds new clickable object
    private void registerClickable(AnimatedClickableObject clickable, String uid, String containerUid) {
        // The uid is set before the put so that a later getUid() matches the map key. The
        // container uid is what afterAjaxProcessingEnd and noClickableInside match screen objects
        // against.
        clickable.setUid(uid, containerUid);
        clickableObjects.put(uid, clickable);
    }

    private static void logContentNotFound(ContentNotFoundException e) {
        LOG.severe("failed to add animated object on screen (some content was not found): " + e.getMessage());
    }

    /**
     * Called from afterAjaxProcessingEnd with the monitor held, when the container of the clicked
     * object now holds a plain screen object. The clickable is not destroyed: it plays its
     * transition with an empty animation id and is then re-keyed, so that both its uid and its
     * container uid become the new object's id.
     */
    private void animateAjaxDisappearing(RawGameScreenObjectData newObject) {
        try {
            transitionSource.animateTransition("", null, null, new Code0() {
                // The clickable is captured here because the field is set to null at the end of
                // this method, before the transition-end callback runs.
                private final AnimatedClickableObject me = transitionSource;
                @Override
                public void invoke() {
                    // The callback runs after the transition ends, outside this call, so it takes
                    // the monitor again before changing the object.
                    synchronized (monitor) {
                        try {
                            ObjectName objectName = newObject.getFullName();
                            // With an unknown kind the initial state is chosen by the object's
                            // name; otherwise it is chosen by its kind with an empty second
                            // argument.
                            if (objectName.isKindUnknown()) {
                                me.intoInitialState(objectName.getName(), objectName);
                            } else {
                                me.intoInitialState(objectName.getKind(), "", objectName);
                            }
                        } catch (ContentNotFoundException e) {
                            logContentNotFound(e);
                        }
                    }
                }
            });
        } catch (ContentNotFoundException e) {
            logContentNotFound(e);
        }
        // This runs even if animateTransition threw, so the object is still moved and re-keyed
        // after a content error.
        clickableObjects.remove(transitionSource.getUid());
        transitionSource.placeTo(newObject.getX(), newObject.getY());
        registerClickable(transitionSource, newObject.getId(), newObject.getId());
        transitionSource = null;
    }

    @Override
    public void actionOnLoad(String actionName) {
        try {
            // The config lookup runs outside the monitor; only starting the animation touches
            // shared state. An unknown action, or one without animations, plays nothing.
            final Action action = gameConfig.getActionByNameOrNull(actionName);
            if (null != action && action.hasAnimations()) {
                final String animationName = action.getRandomAnimation(random);
                synchronized (monitor) {
                    playOneShotAnimation(animationName);
                }
            }
        } catch (ContentNotFoundException e) {
            logContentNotFound(e);
        }
    }

    /**
     * Reuses the clicked object for the new request instead of creating another one. It moves the
     * object to the request's position and plays the request's transition. When the transition
     * ends, the object enters the request's initial state, and it is re-keyed from its old uid to
     * the request's object uid. Returns that new uid, or null when no successful query left a
     * source.
     */
    private String animateAjaxTransformation(final ObjectAnimationRequest request)
            throws ContentNotFoundException {
        String updatedUid = null;
        if (null == transitionSource) {
            LOG.severe("illegal state: null == transitionSource");
        } else {
            transitionSource.placeTo(request.getX(), request.getY());
            transitionSource.animateTransition(request.getAnimationId(), request.getActionSource(), request, new Code0() {
                // Captured for the callback because transitionSource is set to null a few lines
                // below.
                private final AnimatedClickableObject me = transitionSource;
                @Override
                public void invoke() {
                    synchronized (monitor) {
                        try {
                            me.intoInitialState(request.getAnimationId(), request);
                        } catch (ContentNotFoundException e) {
                            logContentNotFound(e);
                        }
                    }
                }
            });
            clickableObjects.remove(transitionSource.getUid());
            registerClickable(transitionSource, request.getObjectUid(), request.getContainerId());
            transitionSource = null;
            updatedUid = request.getObjectUid();
        }
        return updatedUid;
    }

    @Override
    public void onAjaxFinished(AjaxQueryInfo query) {
        synchronized (monitor) {
            // hideProgressIndicator returns false when no indicator is stored under this uid; then
            // every indicator is removed, so none can stay on screen.
            if (!progressIndicators.hideProgressIndicator(query.getUid())) {
                progressIndicators.clear();
            }

            // Only a "success" status keeps a clickable for the transition. Any other status
            // clears it, so afterAjaxProcessingEnd and updateObject create fresh objects instead.
            // A uid with no clickable also leaves it null.
            if ("success".equals(query.getStatus())) {
                transitionSource = clickableObjects.get(query.getUid());
            } else {
                transitionSource = null;
            }

            // Ambient scheduling is resumed only if it was not stopped explicitly, for example by
            // onPause.
            if (!ambientAnimationsStopped) {
                resumeAnimationsScheduling();
            }
        }
    }

    @Override
    public void onAjaxStarted(AjaxQueryInfo query) {
        synchronized (monitor) {
            // With a null query no indicator is shown, but ambient scheduling is still paused.
            if (null != query) {
                progressIndicators.showProgressIndicator(clickableObjects.get(query.getUid()),
                        resolutions.getContentScale());
            }
            ambientAnimationsPlayer.stopAnimationsScheduling();
        }
    }

    @Override
    public void afterAjaxProcessingStart() {
        synchronized (monitor) {
            processingAjaxResults = true;
        }
    }

    @Override
    public void afterAjaxProcessingEnd() {
        synchronized (monitor) {
            processingAjaxResults = false;
            // If the clicked object's container id now names a plain screen object, the clickable
            // is turned into that object. Its new key is newObject's id, so marking that id as
            // survived keeps it through the sweep below.
            if (null != transitionSource) {
                RawGameScreenObjectData newObject = objectsSet.get(transitionSource.getContainerUid());
                if (null != newObject) {
                    animateAjaxDisappearing(newObject);
                    survivedAfterAjaxObjects.add(newObject.getId());
                }
            }
            try {
                // Each clickable not marked as survived is removed. If its container id still
                // names a screen object that has no static counterpart, a static object is created
                // in its place. A content error while creating it is logged, and the clickable is
                // still removed.
                for (final Iterator<Map.Entry<String, AnimatedClickableObject>> animatedObjectIterator
                             = clickableObjects.entrySet().iterator(); animatedObjectIterator.hasNext(); ) {
                    final Map.Entry<String, AnimatedClickableObject> next = animatedObjectIterator.next();
                    if (!survivedAfterAjaxObjects.contains(next.getKey())) {
                        try {
                            RawGameScreenObjectData instead = objectsSet.get(next.getValue().getContainerUid());
                            if (null != instead && !staticObjects.containsKey(instead.getId())) {
                                staticObjects.put(instead.getId(), new StaticObject(instead, scene, animationsFactory,
                                        resolutions.getContentScale()));
                            }
                        } catch (ContentNotFoundException e) {
                            logContentNotFound(e);
                        }
                        next.getValue().removeAnimation();
                        // Removing through the iterator lets the map shrink during the loop
                        // without a ConcurrentModificationException.
                        animatedObjectIterator.remove();
                    }
                }
            } finally {
                // Cleared in a finally block so the next AJAX round starts with an empty set even
                // if the sweep throws.
                survivedAfterAjaxObjects.clear();
            }
            // Unlike pageProcessingFinished, this does not pass randomlyAnimated, because an AJAX
            // update does not rebuild that list.
            ambientAnimationsPlayer.prepareAnimations(staticObjects.values(), clickableObjects.values());
        }
    }

    @Override
    public void pageProcessingFinished() {
        synchronized (monitor) {
            ambientAnimationsPlayer.prepareAnimations(staticObjects.values(), clickableObjects.values(), randomlyAnimated);
        }
    }

    /**
     * Linear scan of the clickables; returns true when none has a container uid equal to objectId,
     * and also when there are no clickables.
     */
    private boolean noClickableInside(final String objectId) {
        boolean result = true;
        for (final Iterator<AnimatedClickableObject> clickableObjectIterator
                     = clickableObjects.values().iterator(); clickableObjectIterator.hasNext(); ) {
            final AnimatedClickableObject clickable = clickableObjectIterator.next();
            if (clickable.getContainerUid().equals(objectId)) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public void objectsFound(ArrayList<RawGameScreenObjectData> objects) {
        synchronized (monitor) {
            objectsFoundImpl(objects);
        }
    }

    private void objectsFoundImpl(ArrayList<RawGameScreenObjectData> objects) {
        // Cleared first, so it only ever reflects the list from the latest call.
        objectsSet.clear();
        float contentScale = resolutions.getContentScale();
        for (int i = 0, len = objects.size(); i < len; ++i) {
            final RawGameScreenObjectData object = objects.get(i);
            final String objectId = object.getId();
            // Objects without an id are skipped entirely and are not even stored in objectsSet.
            if (null != objectId) {
                try {
                    objectsSet.put(objectId, object);
                    final StaticObject staticIconObject;
                    // During AJAX processing, existing objects are only updated. A static object
                    // with the same raw name is moved, and one with a different raw name is
                    // rebuilt. A clickable under this id is moved and marked as survived. An id
                    // with neither is only kept in objectsSet, for the sweep in
                    // afterAjaxProcessingEnd.
                    if (processingAjaxResults) {
                        staticIconObject = staticObjects.get(objectId);
                        if (null != staticIconObject) {
                            if (object.getRawName().equals(staticIconObject.getRawName())) {
                                staticIconObject.place(object.getX(), object.getY());
                            } else {
                                // The old scene node is removed before the replacement is stored,
                                // so the stale picture does not remain.
                                staticIconObject.removeAnimation();
                                staticObjects.put(objectId, new StaticObject(object, scene, animationsFactory, contentScale));
                            }
                        } else {
                            AnimatedClickableObject clickableObject = clickableObjects.get(objectId);
                            if (null != clickableObject) {
                                clickableObject.placeTo(object.getX(), object.getY());
                                survivedAfterAjaxObjects.add(objectId);
                            }
                        }
                    } else {
                        // On a normal page load, the animation id is derived from the object. If
                        // the factory has no loop animation for it, the object gets a random
                        // animation when it names one. Otherwise it becomes a static object.
                        String objectAnimationIdTemplate = StaticObject.idFromObject(object);
                        AnimationId animationId = new AnimationId(objectAnimationIdTemplate);
                        if (!animationsFactory.hasAnimation(animationId.getAnimationLoopId())) {
                            String randomAnimation = object.getRandomAnimation();
                            if (null != randomAnimation) {
                                randomlyAnimated.add(new RandomAnimation(object, scene, animationsFactory, contentScale));
                            }
                        } else {
                            // A static object is skipped when a clickable already sits in this
                            // container; this only sees clickables registered before this call.
                            if (noClickableInside(objectId)) {
                                staticObjects.put(objectId, new StaticObject(object, scene, animationsFactory, contentScale));
                            }
                        }
                    }
                } catch (ContentNotFoundException e) {
                    logContentNotFound(e);
                }
            }
        }
    }

    @Override
    public void animatedObjectFound(final ObjectAnimationRequest request) {
        synchronized (monitor) {
            if (null == request) {
                LOG.warning("came null animation request: WTF? 0_o");
            } else {
                LOG.info("animation request has come: " + request);
                try {
                    // During AJAX processing, a clickable request updates or reuses an existing
                    // object, and the resulting uid is marked as survived; otherwise a new
                    // clickable is created. For other requests, the kind prefix picks the
                    // behaviour. "one_shot" plays at the one-shot layer and removes itself when
                    // done. "last_frame_stays:" and "looped:" are placed at the request's position
                    // and kept. Any other kind is ignored.
                    if (request.isClickable()) {
                        if (processingAjaxResults) {
                            final String uid = updateObject(request);
                            survivedAfterAjaxObjects.add(uid);
                        } else {
                            newClickableObject(request);
                        }
                    } else {
                        final String animationKind = request.getKind();
                        if (animationKind.startsWith("one_shot")) {
                            playOneShotAnimation(animationKind);
                        } else {
                            if (animationKind.startsWith("last_frame_stays:") || animationKind.startsWith("looped:")) {
                                playOneShotAnimation(request);
                            }
                        }
                    }
                } catch (ContentNotFoundException e) {
                    logContentNotFound(e);
                }
            }
        }
    }

    /**
     * Takes a graph from the factory for this kind and tracks it in oneShotAnimations. It is added
     * at the one-shot layer at position 0, 0. An observer waits for one cycle, then removes the
     * node, returns the graph and drops it from the list. A graph without root animations would
     * never report a cycle end, so it is returned at once.
     */
    private void playOneShotAnimation(final String animationKind) throws ContentNotFoundException {
        final AnimatedSceneGraph animation = animationsFactory.poll(animationKind);
        if (null != animation && animation.getRootsAnimations().size() > 0) {
            oneShotAnimations.add(animation);
            final SceneNode sceneNode = scene.addSceneGraphInstance(animation, animationKind,
                    ONE_SHOT_ANIMATIONS_LAYER, 0, 0, resolutions.getContentScale());
            AnimationsObserver cycleEndWaiter = new AnimationsObserver(animation.getRootsAnimations());
            cycleEndWaiter.waitCycleEnd(new Code0() {
                @Override
                public void invoke() {
                    // The callback runs after the cycle ends. Only the list edit needs the
                    // monitor; removing the node and returning the graph happen outside it.
                    scene.removeNodeInstance(sceneNode);
                    animationsFactory.putBack(animation, animationKind);
                    synchronized (monitor) {
                        oneShotAnimations.remove(animation);
                    }
                }
            });
        } else {
            if (null != animation) {
                animationsFactory.putBack(animation, animationKind);
            }
        }
    }

    /**
     * Unlike the kind-only overload, this places the graph at the request's coordinates and does
     * not watch for its end. It is stored in stoppedAtFinalFrame and is not counted by
     * noShotAnimations.
     */
    private void playOneShotAnimation(final ObjectAnimationRequest request)
            throws ContentNotFoundException {
        final String animationKind = request.getKind();
        final AnimatedSceneGraph animation = animationsFactory.poll(animationKind);
        if (null != animation && animation.getRootsAnimations().size() > 0) {
            final SceneNode sceneNode = scene.addSceneGraphInstance(animation, animationKind,
                    request.getX(), request.getY(), resolutions.getContentScale());
            stoppedAtFinalFrame.add(new Animation(animation, sceneNode));
        } else {
            if (null != animation) {
                animationsFactory.putBack(animation, animationKind);
            }
        }
    }

    /**
     * Decides how a clickable reported during AJAX processing maps onto what is already on screen.
     * A clickable under the same object uid is only moved. A static object in the container is
     * replaced by a new clickable. Otherwise an old clickable in that container is reused or
     * replaced. For example, with clicked object "a" in container "c" and a request for object "b"
     * in container "c", both lookups miss, and the scan finds "a". Because "a" is
     * transitionSource, it is transformed and re-keyed to "b".
     */
    private String updateObject(ObjectAnimationRequest request) throws ContentNotFoundException {
        final AnimatedClickableObject clickableObject = clickableObjects.get(request.getObjectUid());
        final StaticObject staticObject = staticObjects.get(request.getContainerId());
        final String updatedObjectUid;
        if (null == clickableObject && null == staticObject) {
            AnimatedClickableObject go = clickableObjects.get(request.getContainerId());
            if (null == go) {
                // The scan returns right after any map removal, so the iterator is never advanced
                // after the map changes.
                for (Iterator<AnimatedClickableObject> iterator = clickableObjects.values().iterator();
                     iterator.hasNext(); ) {
                    final AnimatedClickableObject clickable = iterator.next();
                    if (clickable.getContainerUid().equals(request.getContainerId())) {
                        if (transitionSource == clickable) {
                            updatedObjectUid = animateAjaxTransformation(request);
                            return updatedObjectUid;
                        } else {
                            clickableObjects.remove(clickable.getUid());
                            clickable.removeAnimation();
                            updatedObjectUid = newClickableObject(request);
                            return updatedObjectUid;
                        }
                    }
                }
            }
            if (null != go) {
                clickableObjects.remove(request.getContainerId());
                go.removeAnimation();
                updatedObjectUid = newClickableObject(request);
            } else {
                updatedObjectUid = newClickableObject(request);
            }
        } else {
            if (null != clickableObject) {
                int x = request.getX();
                int y = request.getY();
                clickableObject.placeTo(x, y);
                updatedObjectUid = request.getObjectUid();
                // Indicators are keyed by the clickable's uid, so the progress indicator follows
                // the moved object.
                progressIndicators.updateIndicator(updatedObjectUid, x, y);
            } else {
                staticObject.removeAnimation();
                staticObjects.remove(request.getContainerId());
                updatedObjectUid = newClickableObject(request);
            }

        }
        return updatedObjectUid;
    }

    /**
     * Builds a clickable from the request's animation id and puts it into its initial state at the
     * request's position. It is registered under the request's object uid and container id, and
     * that uid is returned.
     */
    private String newClickableObject(ObjectAnimationRequest request) throws ContentNotFoundException {
        float contentScale = resolutions.getContentScale();
        AnimatedClickableObject clickable = new AnimatedClickableObject(request.getAnimationId(), scene, animationsFactory,
                contentScale);
        clickable.intoInitialState(request.getX(), request.getY(), request);
        String uid = request.getObjectUid();
        registerClickable(clickable, uid, request.getContainerId());
        return uid;
    }

    public void clearAnimations() {
        synchronized (monitor) {
            // Sets ambientAnimationsStopped, so a later onAjaxFinished will not restart scheduling
            // by itself.
            stopAnimationsScheduling();
            for (Iterator<AnimatedClickableObject> iterator = clickableObjects.values().iterator(); iterator.hasNext(); ) {
                final AnimatedClickableObject object = iterator.next();
                object.removeAnimation();
            }
            for (Iterator<StaticObject> iterator = staticObjects.values().iterator(); iterator.hasNext(); ) {
                final StaticObject object = iterator.next();
                object.removeAnimation();
            }
            for (int i = 0, len = randomlyAnimated.size(); i < len; ++i) {
                randomlyAnimated.get(i).removeAnimation();
            }
            // These graphs are returned to the factory under their root node's name. Running
            // one-shot animations are not touched; they remove themselves when their cycle ends.
            for (int i = 0, len = stoppedAtFinalFrame.size(); i < len; ++i) {
                final Animation animation = stoppedAtFinalFrame.get(i);
                scene.removeNodeInstance(animation.getGraphRoot());
                animationsFactory.putBack(animation.getAnimation(), animation.getGraphRoot().getName());
            }
            // objectsSet and transitionSource are not reset here; only the on-screen objects and
            // the indicators are.
            stoppedAtFinalFrame.clear();
            clickableObjects.clear();
            staticObjects.clear();
            randomlyAnimated.clear();
            progressIndicators.clear();
        }
    }

    /**
     * True when no animation started through playOneShotAnimation(String) is still playing.
     */
    public boolean noShotAnimations() {
        synchronized (monitor) {
            return oneShotAnimations.isEmpty();
        }
    }

    public void stopAnimationsScheduling() {
        // Pauses the ambient player and records the pause, so AJAX completion does not resume it.
        synchronized (monitor) {
            ambientAnimationsPlayer.stopAnimationsScheduling();
            ambientAnimationsStopped = true;
        }
    }

    public void resumeAnimationsScheduling() {
        // Resumes the ambient player and records it, so each later onAjaxFinished resumes
        // scheduling after its AJAX pause.
        synchronized (monitor) {
            ambientAnimationsPlayer.resumeAnimationsScheduling();
            ambientAnimationsStopped = false;
        }
    }

    public void onPause() {
        stopAnimationsScheduling();
    }

    public void onResume() {
        resumeAnimationsScheduling();
    }

    public void optionalDataIsReady() {
        synchronized (monitor) {
            // Runs under the monitor so atlas preparation does not overlap with prepareAnimations
            // calls from the event handlers.
            ambientAnimationsPlayer.prepareAtlasesIfNeed();
        }
    }
}
