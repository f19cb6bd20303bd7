/*
 * Reads an XML list of animations once, at construction, and keeps one loaded scene graph per
 * animation name as a prototype. Entries are loaded on the constructing thread unless marked with
 * delayed_load="true"; those are queued and loaded by a single task on the thread pool. That task
 * writes into the same prototype map that callers read, so lookups lock the map. Callers either
 * get a copy of a prototype, or borrow the prototype itself with poll and return it with putBack.
 * Each thread uses its own traversal context for loading and copying.
 */
package com.talrotra.lib.game.presentation.animation;

import android.content.Context;
import android.content.res.Resources;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.lib.utils.file.XmlProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads prototype animations listed in an XML file and makes copies of them.
 * Animations of the same sharing group that refer to the same file share one
 * loaded prototype. Animations marked with <code>delayed_load</code> are loaded
 * in the background on the given thread pool.
 */
public final class AnimationsFactory {

    private static final String LOG_TAG = AnimationsFactory.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private static final int EXPECTED_DFS_STACK_CAPACITY = 64;

    /**
     * Gives each thread its own traversal context with an initial stack capacity of 64. The
     * constructing thread, the pool thread and callers of makeAnimationCopy therefore never share
     * one traversal stack.
     */
    private final ThreadLocal<AnimatedSceneGraph.TreeTraversalContext> threadLocalContext =
            new ThreadLocal<AnimatedSceneGraph.TreeTraversalContext>() {
                @Override
                protected AnimatedSceneGraph.TreeTraversalContext initialValue() {
                    return new AnimatedSceneGraph.TreeTraversalContext(EXPECTED_DFS_STACK_CAPACITY);
                }
            };

    /**
     * Keyed by animation name. Eager entries are put here before the background task is submitted.
     * Every later access, including the task's writes, synchronizes on this map.
     */
    private final HashMap<String, AnimatedSceneGraph> sceneGraphsPrototypes = new HashMap<>();
    private final Context context;
    private final ExecutorService threadPool;
    private final AtlasesLoader textures; // not null

    /**
     * Creates an animation loading facility and reads the animations list.
     *
     * @param _context        non-null context that is required to get access for
     *                        resources.
     * @param _threadPool     pool used to load animations marked for delayed loading.
     * @param _animationsListFile an XML file description with animations.
     * @param _textures       non-null loader of the textures that animations require.
     * @throws IllegalArgumentException if context, list file or textures is null reference.
     */
    public AnimationsFactory(Context _context,
                             ExecutorService _threadPool,
                             FileSource _animationsListFile,
                             AtlasesLoader _textures) {
        if (_context == null) {
            throw new IllegalArgumentException("'_context' must be non-null reference");
        }
        if (_textures == null) {
            throw new IllegalArgumentException("'_textures' must be non-null reference");
        }
        if (_animationsListFile == null) {
            throw new IllegalArgumentException("'animationsListFile' must be non-null reference");
        }
        // _threadPool is not checked here; it is only used when at least one entry was queued for
        // delayed loading.
        threadPool = _threadPool;
        context = _context;
        textures = _textures;

        Resources resources = context.getResources();
        // Taken once from the constructing thread and reused for every eager load the visitor
        // performs.
        final AnimatedSceneGraph.TreeTraversalContext traversalContext = threadLocalContext.get();
        XmlProvider xmlProvider = _animationsListFile.asXmlFile(resources);
        try {
            final ArrayList<DelayedLoad> delayedLoadQueue = new ArrayList<>();
            // Maps a sharing group name to a map from file name to the prototype loaded from that
            // file. The background runnable captures it, so it stays in use after the constructor
            // returns.
            final HashMap<String, HashMap<String, AnimatedSceneGraph>> sharingGroups = new HashMap<>();
            XmlPullParser parser = xmlProvider.open();

            XmlTraversal.visitNodes("animation", "graph_animations", parser, new XmlNodeVisitor() {
                @Override
                public void visit(XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
                    String animationName = nodeHolder.getAttributeValue(null, "name");
                    String animationFile = nodeHolder.getAttributeValue(null, "file");
                    String canBeLoadedDelayed = nodeHolder.getAttributeValue(null, "delayed_load");
                    // An entry without a name or file is logged with its line number and skipped;
                    // the traversal goes on with the next entry.
                    if (animationName == null || animationFile == null) {
                        LOG.severe("found 'graph_animations' without 'name' or 'file' attribute: " +
                                "xml " + _animationsListFile + " line #" + nodeHolder.getLineNumber());
                        return;
                    }
                    String sharingGroupName = nodeHolder.getAttributeValue(null, "sharing_group");
                    // Without a sharing_group attribute the name is null. No null key is ever
                    // stored, so sharingGroup stays null and the entry gets its own prototype.
                    HashMap<String, AnimatedSceneGraph> sharingGroup = sharingGroups.get(sharingGroupName);
                    if (sharingGroupName != null && sharingGroup == null) {
                        sharingGroup = new HashMap<String, AnimatedSceneGraph>();
                        sharingGroups.put(sharingGroupName, sharingGroup);
                    }
                    FileSource fileSource = FileSource.make(animationFile, ".xml", "xml", context);

                    // Only the exact string "true" defers loading; a missing attribute or any
                    // other value loads now.
                    if (!"true".equals(canBeLoadedDelayed)) {
                        // Example: entries "a" and "b" in group "g", both with file "f.xml". "a"
                        // loads a prototype and stores it under "f.xml" in "g". "b" finds it, so
                        // names "a" and "b" refer to the same object.
                        AnimatedSceneGraph shared = sharingGroup != null ?
                                sharingGroup.get(animationFile) : null;
                        AnimatedSceneGraph prototype = shared;
                        if (prototype == null) {
                            prototype = new AnimatedSceneGraph(context, textures);
                            prototype.load(fileSource, traversalContext.getTraversalFront());
                        }
                        // Only a newly loaded prototype is recorded, so the first one loaded for a
                        // file stays the shared one.
                        if (sharingGroup != null && shared == null) {
                            sharingGroup.put(animationFile, prototype);
                        }
                        // A later entry with the same name replaces the earlier prototype.
                        sceneGraphsPrototypes.put(animationName, prototype);
                    } else {
                        delayedLoadQueue.add(new DelayedLoad(fileSource, animationFile,
                                animationName, sharingGroupName));
                    }
                }
            });

            // All delayed entries run in list order inside one task. The constructor returns
            // without waiting, so hasAnimation reports false for a delayed name until its turn has
            // passed.
            if (!delayedLoadQueue.isEmpty()) {
                _threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The previous priority is saved so the finally block can restore it
                        // before the pool thread is reused.
                        final int priority = Thread.currentThread().getPriority();
                        try {
                            // slightly below normal priority for background loading
                            Thread.currentThread().setPriority(4);
                            int count = delayedLoadQueue.size();
                            for (int q = 0; q < count; q++) {
                                DelayedLoad delayedLoad = delayedLoadQueue.get(q);
                                // Eager entries were already stored in their groups before this
                                // task was submitted. A delayed entry with the same group and file
                                // therefore reuses the eager prototype instead of loading again.
                                HashMap<String, AnimatedSceneGraph> sharingGroup =
                                        sharingGroups.get(delayedLoad.sharingGroup);
                                AnimatedSceneGraph shared = sharingGroup != null ?
                                        sharingGroup.get(delayedLoad.animationFile) : null;
                                AnimatedSceneGraph prototype = shared;
                                if (prototype == null) {
                                    prototype = new AnimatedSceneGraph(context, textures);
                                    // Uses the pool thread's own traversal context, not the one
                                    // captured by the constructor.
                                    prototype.load(delayedLoad.source, threadLocalContext.get().getTraversalFront());
                                }
                                if (shared == null && sharingGroup != null) {
                                    sharingGroup.put(delayedLoad.animationFile, prototype);
                                }
                                // Callers may be reading the map on other threads while this task
                                // runs.
                                synchronized (sceneGraphsPrototypes) {
                                    sceneGraphsPrototypes.put(delayedLoad.animationName, prototype);
                                }
                            }
                        } finally {
                            Thread.currentThread().setPriority(priority);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // On a read or parse error, the prototypes added before the failure stay available.
            // Because submitting comes after the traversal, a failure during traversal leaves the
            // delayed entries unloaded.
            LOG.severe("failed to load animations set from " + _animationsListFile + ": " + e);
            e.printStackTrace(System.err);
        } catch (XmlPullParserException e) {
            LOG.severe("failed to load animations set from " + _animationsListFile + ": " + e);
            e.printStackTrace(System.err);
        } finally {
            // Runs on success and on failure. The background task uses only data already taken
            // from the XML, so closing here does not affect it.
            xmlProvider.close();
        }
    }

    /**
     * Loads a fresh scene graph with the caller thread's context. It is neither stored in the
     * prototype map nor shared.
     */
    AnimatedSceneGraph loadAnimation(FileSource fileSource) {
        if (fileSource == null) {
            throw new IllegalArgumentException("'fileSource' must be non-null reference");
        }
        AnimatedSceneGraph animation = new AnimatedSceneGraph(context, textures);
        animation.load(fileSource, threadLocalContext.get().getTraversalFront());
        return animation;
    }

    /**
     * Makes a copy of the loaded prototype animation with the given name.
     *
     * @param animationName name of a previously loaded animation, as defined in the
     *                      animations list XML file.
     * @return a copy of the prototype.
     * @throws ContentNotFoundException if no animation with this name is loaded.
     */
    AnimatedSceneGraph makeAnimationCopy(String animationName) throws ContentNotFoundException {
        AnimatedSceneGraph entity;
        // Only the lookup holds the lock; the copy is made outside it.
        synchronized (sceneGraphsPrototypes) {
            entity = sceneGraphsPrototypes.get(animationName);
        }
        if (entity == null) {
            throw new ContentNotFoundException("scene graph", animationName);
        }
        // Copies with the caller thread's context, so threads can copy at the same time without
        // sharing traversal state.
        return entity.makeCopy(threadLocalContext.get());
    }

    /**
     * Removes and returns the prototype itself, or null if the name is absent. Until putBack is
     * called, makeAnimationCopy throws for this name and hasAnimation returns false.
     */
    AnimatedSceneGraph poll(String animationName) throws ContentNotFoundException {
        synchronized (sceneGraphsPrototypes) {
            return sceneGraphsPrototypes.remove(animationName);
        }
    }

    /**
     * A null entity or name is ignored. The animations are restarted before reinsertion, so the
     * next borrower starts from the beginning, and any entry already under that name is replaced.
     */
    void putBack(AnimatedSceneGraph entity, String animationName) {
        if (entity == null || animationName == null) {
            return;
        }
        synchronized (sceneGraphsPrototypes) {
            entity.restartAnimations();
            sceneGraphsPrototypes.put(animationName, entity);
        }
    }

    ExecutorService getThreadPool() {
        return threadPool;
    }

    Context getContext() {
        return context;
    }

    /**
     * A false result can also mean the name is still queued for delayed loading or is currently
     * borrowed through poll.
     */
    public boolean hasAnimation(String animationName) {
        synchronized (sceneGraphsPrototypes) {
            return sceneGraphsPrototypes.containsKey(animationName);
        }
    }

    /**
     * Holds everything the background task needs to load one queued entry and register it under
     * its name and sharing group.
     */
    private static final class DelayedLoad {

        private final FileSource source;
        private final String animationFile;
        private final String animationName;
        private final String sharingGroup;

        private DelayedLoad(FileSource source, String animationFile, String animationName, String sharingGroup) {
            this.source = source;
            this.animationFile = animationFile;
            this.animationName = animationName;
            this.sharingGroup = sharingGroup;
        }

    }

}
