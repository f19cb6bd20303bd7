/*
 * Schedules ambient animations that are spliced into the scene graphs of animated objects at
 * random intervals. A main-looper Handler re-posts one message to itself with a delay between
 * minDelay and maxDelay. Each time it fires, it drops finished runners and, once atlases are
 * registered and candidate preparation has finished, submits launchRandomAnimation to the
 * factory's thread pool. prepareAnimations builds the weighted candidate list from the objects'
 * configured animations, and prepareAtlasesIfNeed loads the atlas maps once. All three runnables
 * hold monitor for their whole run, so a launch never reads a half-built candidate list.
 */
package com.talrotra.lib.game.presentation.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.animation.TaskAnimationsProcessing;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.AnimationsObserver;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.core.graphics.resources.bitmap.RawAtlas;
import com.talrotra.lib.game.presentation.SoundsProducer;
import com.talrotra.lib.game.screen.Animations;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.game.screen.ObjectAnimationsSetup;
import com.talrotra.lib.game.screen.WeightedFileSource;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.utils.StreamUtils;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.file.FilesUtils;
import com.talrotra.lib.utils.mutable.MutableIntHolder;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class AmbientAnimationsPlayer {

    private static final String LOG_TAG = AmbientAnimationsPlayer.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Fallback delays in milliseconds, used when the config gives no value, so by default a launch
     * is attempted every 4000 to 8000 ms.
     */
    private static final int DEFAULT_AMBIENTS_MIN_DELAY = 4000;
    private static final int DEFAULT_AMBIENTS_MAX_DELAY = 8000;

    /**
     * The only message code the callback handles; any other code is reported back to the Handler
     * as unhandled.
     */
    private static final int MESSAGE_PLAY_AMBIENT_ANIMATION = 0;

    /**
     * Held by each runnable for its whole run, so candidate rebuilds, launches and atlas loading
     * never overlap.
     */
    private final Object monitor = new Object();

    /**
     * Volatile because the scene's atlas callback sets it while the main-thread handler reads it;
     * until it is true, ticks launch nothing.
     */
    private volatile boolean atlasesAreReady = false;
    /**
     * Never reset, so atlases are loaded at most once per player, even if that load fails.
     */
    private boolean atlasesPreparationIssued = false;

    /**
     * Weighted candidates built by prepareRandomAnimations; each one's tag names the graph or
     * object it will be spliced into.
     */
    private final ArrayList<WeightedFileSource> ambientAnimations = new ArrayList<WeightedFileSource>();
    private final ArrayList<AnimatedObject> animatedObjects = new ArrayList<AnimatedObject>();
    /**
     * The latest candidate rebuild; ticks skip launching until it is done.
     */
    private Future animationsPreparation = null;
    /**
     * Futures of submitted launches; every access synchronizes on the list itself, because the
     * main thread and stopAnimationsScheduling both touch it.
     */
    private final ArrayList<Future> animationRunners = new ArrayList<Future>();

    private final Random random;

    private final ExecutorService threadPool;
    private final Handler scheduler;

    private final Config gameConfig;
    private final AnimationsFactory animationsFactory;
    private final Scene scene;
    private final long minDelay;
    private final long maxDelay;
    private final SoundsProducer soundsProducer;

    /**
     * scene and soundsProducer are not checked; a null soundsProducer just disables ambient
     * sounds. A configured delay that is not a number makes Long.parseLong throw out of the
     * constructor.
     */
    AmbientAnimationsPlayer(Scene scene, AnimationsFactory animationsFactory, Config gameConfig,
                            SoundsProducer soundsProducer) {
        if(animationsFactory == null) {
            throw new IllegalArgumentException("'animationsFactory' must be non-null reference");
        }
        if(gameConfig == null) {
            throw new IllegalArgumentException("'gameConfig' must be non-null reference");
        }
        this.random = new Random();
        Handler.Callback animationLauncher = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                boolean handled;
                if(message.what == MESSAGE_PLAY_AMBIENT_ANIMATION) {
                    synchronized(animationRunners) {
                        // A finished future is dropped by moving the last entry into its slot,
                        // which avoids shifting the rest of the list.
                        for(int i = 0; i < animationRunners.size(); ++i) {
                            if(animationRunners.get(i).isDone()) {
                                int last = animationRunners.size() - 1;
                                animationRunners.set(i, animationRunners.get(last));
                                animationRunners.remove(last);
                            }
                        }
                        // Read into a local so that the null check and isDone test the same
                        // future, even if prepareAnimations replaces the field meanwhile.
                        Future animationsPreparationLocal = animationsPreparation;
                        if(atlasesAreReady && (animationsPreparationLocal == null ||
                                animationsPreparationLocal.isDone())) {
                            animationRunners.add(threadPool.submit(launchRandomAnimation));
                        }
                    }
                    // The delay is uniform between the bounds, for example 4000 + 0.25 * (8000 -
                    // 4000) = 5000 ms; the cast truncates fractions.
                    long delay = (long) (minDelay +
                            random.nextFloat() * (maxDelay - minDelay));
                    // Re-posting on every tick keeps the loop alive, even when nothing was
                    // launched, until stopAnimationsScheduling removes the pending message.
                    scheduler.sendEmptyMessageDelayed(MESSAGE_PLAY_AMBIENT_ANIMATION, delay);
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        };
        this.threadPool = animationsFactory.getThreadPool();
        this.scheduler = new Handler(Looper.getMainLooper(), animationLauncher);
        this.soundsProducer = soundsProducer;
        this.gameConfig = gameConfig;
        this.animationsFactory = animationsFactory;
        this.scene = scene;
        String defaultAmbientsMinDelay = gameConfig.getDefaultAmbientAnimationsMinDelay();
        String defaultAmbientsMaxDelay = gameConfig.getDefaultAmbientAnimationsMaxDelay();
        this.minDelay = defaultAmbientsMinDelay == null ? DEFAULT_AMBIENTS_MIN_DELAY :
                Long.parseLong(defaultAmbientsMinDelay);
        this.maxDelay = defaultAmbientsMaxDelay == null ? DEFAULT_AMBIENTS_MAX_DELAY :
                Long.parseLong(defaultAmbientsMaxDelay);
    }

    /**
     * A null array is ignored. The call blocks until the previous rebuild ends, so animatedObjects
     * is not cleared while that rebuild reads it. If the wait fails, the error is logged and no
     * new rebuild is submitted.
     */
    void prepareAnimations(Collection<? extends AnimatedObject> ... toBeAnimated) {
        if(toBeAnimated != null) {
            try {
                if(animationsPreparation != null) {
                    animationsPreparation.get();
                }
                animatedObjects.clear();
                for(int i = 0; i < toBeAnimated.length; ++i) {
                    animatedObjects.addAll(toBeAnimated[i]);
                }
                animationsPreparation = threadPool.submit(prepareRandomAnimations);
            } catch(final InterruptedException interrupted) {
                LOG.fine("interrupted");
            } catch(final ExecutionException failure) {
                LOG.severe("failure: " + failure.getMessage());
            } catch(final Throwable unexpectedFailure) {
                LOG.severe("unexpected failure: " + unexpectedFailure.getMessage());
            }
        }
    }

    /**
     * Atlases count as ready only later, when the scene invokes the callback in prepareAtlases.
     */
    public void prepareAtlasesIfNeed() {
        if (!atlasesPreparationIssued) {
            atlasesPreparationIssued = true;
            threadPool.submit(prepareAtlases);
        }
    }

    /**
     * Removing the pending message ends the self-rescheduling loop, and cancel(true) interrupts
     * running launches. A launch that has already spliced its graph in still restores the node
     * through its cycle-end callback.
     */
    void stopAnimationsScheduling() {
        scheduler.removeMessages(MESSAGE_PLAY_AMBIENT_ANIMATION);
        synchronized(animationRunners) {
            for(int i = 0, animationRunnersSize = animationRunners.size();
                i < animationRunnersSize; ++i) {
                animationRunners.get(i).cancel(true);
            }
            animationRunners.clear();
        }
    }

    /**
     * Starts the loop at once. Each message re-posts itself, so call this only while no message is
     * pending, or a second independent chain starts.
     */
    void resumeAnimationsScheduling() {
        scheduler.sendEmptyMessage(MESSAGE_PLAY_AMBIENT_ANIMATION);
    }

    /**
     * Picks one weighted candidate, loads its animation and splices it, under the render monitor,
     * into the graph its tag names.
     */
    private final Runnable launchRandomAnimation = new Runnable() {

        // Scratch list for replaceNodeOrNull, reused across launches; launches hold monitor, so
        // they never use it at the same time.
        private final ArrayList<SceneNode> traversalFront = new ArrayList<SceneNode>();

        private void doRun() {
            // Draws a uniform value in [0, 1) against the weights normalized by
            // prepareRandomAnimations; a null result skips this launch.
            WeightedFileSource animationFile = WeightedFileSource.findIntervalByWeightOrNull(
                    ambientAnimations, random.nextFloat());
            if(animationFile != null) {
                // Set while this entry plays; cleared at cycle end or when the launch does not play.
                animationFile.forceSkip(true);
                // Loading and wrapping happen before the render monitor is taken, so only the
                // graph swap holds it.
                final AnimatedSceneGraph
                        substitution = animationsFactory.loadAnimation(animationFile.getFileSource());
                // The wrapper carries the marker name, so at cycle end replaceNodeOrNull can find
                // it and put the original node back.
                final SceneNode node = new SceneNode(gameConfig.getAmbientAnimationMarker());
                node.addChildren(substitution.getSceneRoots());
                synchronized(scene.getGraphRenderMonitor()) {
                    // The tag is either the object's current graph or the object itself, as set in
                    // prepareRandomAnimations.
                    Object tag = animationFile.getTag();
                    try {
                        // Checked under the render monitor, so a launch cancelled by
                        // stopAnimationsScheduling makes no change to the scene.
                        if(Thread.currentThread().isInterrupted()) {
                            animationFile.forceSkip(false);
                            return;
                        }
                        if(tag instanceof AnimatedSceneGraph) {
                            doSubstitution(new Animation(substitution, node), (AnimatedSceneGraph) tag,
                                    null, animationFile);
                        } else {
                            // The object had no current graph when candidates were built, so it is
                            // asked for one to host the substitution.
                            final AnimatedObject victim = (AnimatedObject) tag;
                            doSubstitution(new Animation(substitution, node), victim.produceAnimation(),
                                    victim, animationFile);
                        }
                    } catch(final ContentNotFoundException failure) {
                        animationFile.forceSkip(false);
                        LOG.severe(failure.getMessage());
                    }
                }
                // The sound is looked up by the candidate's uid.
                if(soundsProducer != null) {
                    soundsProducer.forcePlayAmbientSound(animationFile.getUid());
                }
            }
        }

        // Swaps the marker node for the substitution root and registers its node animations with
        // the scene animator. After the root animations finish one cycle, it unregisters them and
        // undoes the swap.
        private void doSubstitution(Animation substitution,
                                    final AnimatedSceneGraph victimAnimation,
                                    final AnimatedObject victim,
                                    final WeightedFileSource animationFile) {
            // Null means the graph has no node with the marker name, so there is nothing to
            // replace.
            final SceneNode oldNode = victimAnimation.replaceNodeOrNull(
                    gameConfig.getAmbientAnimationMarker(), substitution.getGraphRoot(), traversalFront);
            if(oldNode != null) {
                final ArrayList<ControlledSceneNodeAnimation> substitutionAnimations =
                        substitution.getAnimation().getAllAnimations();
                final TaskAnimationsProcessing animator = scene.getAnimationsProcessing();
                for(int i = 0, substitutionAnimationsSize = substitutionAnimations.size();
                    i < substitutionAnimationsSize; ++i) {
                    animator.addAnimatable(substitutionAnimations.get(i));
                }
                AnimationsObserver cycleEndWaiter = new AnimationsObserver(substitution.getAnimation().getRootsAnimations());
                cycleEndWaiter.waitCycleEnd(new Code0() {
                    @Override
                    public void invoke() {
                        // The callback fires later, outside the launch's lock, so it takes the
                        // render monitor again before touching the graph.
                        synchronized (scene.getGraphRenderMonitor()) {
                            for (int i = 0, substitutionAnimationsSize = substitutionAnimations.size();
                                 i < substitutionAnimationsSize; ++i) {
                                animator.removeAnimatable(substitutionAnimations.get(i));
                            }
                            // With no victim, the graph belongs to the object and the original
                            // node goes back; otherwise the graph was produced for this launch and
                            // is dropped with the object's animation.
                            if (victim == null) {
                                victimAnimation.replaceNodeOrNull(
                                        gameConfig.getAmbientAnimationMarker(), oldNode, traversalFront);
                            } else {
                                victim.removeAnimation();
                            }
                            animationFile.forceSkip(false);
                        }
                    }
                });
            } else {
                // No marker was found, so a graph produced for this launch is discarded at once
                // and the candidate is freed.
                if (victim != null) {
                    victim.removeAnimation();
                }
                animationFile.forceSkip(false);
            }
        }

        @Override
        public void run() {
            synchronized(monitor) {
                // Nothing is drawn before candidates exist.
                if(!ambientAnimations.isEmpty()) {
                    doRun();
                }
            }
        }
    };

    /**
     * Rebuilds ambientAnimations from animatedObjects, using each object's configured animations
     * for its current name and state.
     */
    private final Runnable prepareRandomAnimations = new Runnable() {

        private void doRun() throws InterruptedException, ExecutionException {
            ambientAnimations.clear();
            for(int aoi = 0, animatedObjectsSize = animatedObjects.size(); aoi < animatedObjectsSize; ++aoi) {
                final AnimatedObject animatedObject = animatedObjects.get(aoi);
                // Objects with no configured animations contribute no candidates.
                final Animations animations = gameConfig.getAnimationsByNameOrNull(
                        animatedObject.getObjectName());
                if(animations != null) {
                    final ArrayList<ObjectAnimationsSetup>
                            weightedAnimations = animations.getWeightedAnimations();
                    for(int i = 0, weightedAnimationsSize = weightedAnimations.size();
                        i < weightedAnimationsSize; ++i) {
                        // Each setup offers at most one file for the object's current state; null
                        // means none applies.
                        WeightedFileSource animation = weightedAnimations.get(i).animationForStateOrNull(
                                animatedObject.getObjectState());
                        if (animation != null) {
                            animation = animation.makeCopy();
                            final Object currentAnimation = animatedObject.getCurrentAnimation();
                            // The tag decides the splice target: the current graph when there is
                            // one, otherwise the object, which then produces a graph on demand.
                            animation.setTag(currentAnimation == null ? animatedObject : currentAnimation);
                            ambientAnimations.add(animation);
                        }
                    }
                }
            }
            // Normalized so that the [0, 1) draw in launchRandomAnimation maps onto the
            // candidates.
            WeightedFileSource.normalizeWeights(ambientAnimations);
        }

        @Override
        public void run() {
            try {
                synchronized(monitor) {
                    doRun();
                }
            } catch(final InterruptedException e) {

            } catch(final ExecutionException failure) {
                LOG.severe(failure.getMessage());
            }
        }
    };

    /**
     * Parses every atlas map found under the animations folder and registers the resulting atlases
     * with the scene.
     */
    private final Runnable prepareAtlases = new Runnable() {

        private void doRun() {
            try {
                // One parser serves every file; setInput rebinds it to each reader in turn.
                final XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                final XmlPullParser parser = parserFactory.newPullParser();
                final File animationsStore = gameConfig.getAnimationsFolder();
                final HashSet<String>
                        possibleAtlases = FilesUtils.findAllFiles(animationsStore, ".xml");
                final MutableIntHolder counter = new MutableIntHolder();
                final ArrayList<RawAtlas> preparedAtlases = new ArrayList<RawAtlas>();
                for(String possibleAtlas : possibleAtlases) {
                    // Only .xml files whose relative path contains "/atlas_" are treated as atlas
                    // maps.
                    if(possibleAtlas.contains("/atlas_")) {
                        final File atlasMapFile = new File(animationsStore, possibleAtlas);
                        final FileReader reader = new FileReader(atlasMapFile);
                        try {
                            parser.setInput(reader);
                            AtlasesLoader.parseIncludedAtlas(animationsFactory.getContext(), parser, counter,
                                    preparedAtlases, atlasMapFile);
                        } catch (Throwable e) {
                            LOG.warning("failed to load ambient animations atlas: " + e.getMessage());
                        } finally {
                            StreamUtils.close(reader);
                        }
                    }
                }
                LOG.info("prepared " + counter.getValue() + " atlases");
                // Readiness flips only when the scene runs the callback, not when this call
                // returns.
                scene.registerNewAtlases(preparedAtlases, new Code0() {
                    @Override
                    public void invoke() {
                        atlasesAreReady = true;
                    }
                });
            } catch(Throwable failure) {
                LOG.severe("failed to load ambient animations atlases: " + failure.getMessage());
            }
        }

        @Override
        public void run() {
            synchronized(monitor) {
               doRun();
            }
        }
    };
}
