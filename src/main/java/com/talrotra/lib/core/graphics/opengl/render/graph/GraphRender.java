package com.talrotra.lib.core.graphics.opengl.render.graph;

import com.talrotra.lib.core.graphics.opengl.GeometryPrimitives;
import com.talrotra.lib.core.graphics.opengl.Render;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;
import com.talrotra.lib.core.graphics.opengl.texture.PatchOnAtlas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.microedition.khronos.opengles.GL10;

/**
 * GraphRender assumes that scene is a tree structure where each
 * parent passes own transformations and color multiplier to the underlying nodes.
 * <br><br>
 * Scene is separated into layers ordered by priority. A movable layer is drawn with
 * the base shift and scale, other layers with the scroll shift and scale.
 * <br><br>
 * The scene is traversed depth-first with an explicit traversal front instead of recursion.
 * <br><br>
 * Attention! Modification of the scene MUST be done under the monitor object returned by {@link #getMonitor()}.
 */
public final class GraphRender implements Render {
    /** Protects scene from many writers. */
    private final Object traversalLock = new Object();
    /**
     * Shared work list, used as a stack with items taken from the end, so traversals are
     * depth-first; it is used only while holding traversalLock.
     */
    private final ArrayList<SceneNode> traversalFront = new ArrayList<SceneNode>();

    /** Single memory allocation for layers comparisons in binary search. */
    private final Layer referenceLayer = new Layer();

    /** Layers of the scene in the order of their presence (ascending by priority). */
    private final ArrayList<Layer> layers = new ArrayList<Layer>(EXPECTED_LAYERS_COUNT);

    /** Map with nodes names as keys and nodes found by {@link #findNodeByName(String)} as values. */
    private final WeakHashMap<String, SceneNode> nodesByNamesCache = new WeakHashMap<String, SceneNode>();

    /**
     * Both stacks are sized by the maximum depth. Nesting visible nodes deeper than that overflows
     * the color stack, which throws IllegalStateException.
     */
    private final MatrixStack2D matrixStack;

    private final ColorMultiplyStack colorStack;

    /** OpenGL used for all the rendering operations. */
    private GL10 gl = null;

    // Assets
    private AtlasesStorage textures = null;

    /** Stored texture patch using on previous node. */
    private PatchOnAtlas currentTexturePatch = null;

    /** Handle of the texture currently bound in OpenGL. */
    private int currentTextureHandle = 0;

    // Scale factors
    private float xScaleRatio = 1.0f;
    private float yScaleRatio = 1.0f;

    /** Base X shift. */
    private float baseX = 0.0f;

    /** Base Y shift. */
    private float baseY = 0.0f;

    /**
     * Sets the vertical components scale ratio.
     *
     * @param yScaleRatio desired vertical scale coefficient
     */
    public void setYScaleRatio(final float yScaleRatio) {
        this.yScaleRatio = yScaleRatio;
    }

    /**
     * Sets the horizontal components scale ratio.
     *
     * @param xScaleRatio desired horizontal scale coefficient
     */
    public void setXScaleRatio(final float xScaleRatio) {
        this.xScaleRatio = xScaleRatio;
    }

    /**
     * Constructs renderer for the scene composed by {@link SceneNode}s.
     *
     * @param textures loaded textures atlases
     * @param gl current OpenGL10 instance
     * @param maxSceneDepth is a maximum child nesting of scene to render
     */
    public GraphRender(final AtlasesStorage textures, final GL10 gl, final int maxSceneDepth) {
        if (null == gl) {
            throw new IllegalArgumentException("'gl' must be non-null reference");
        } else if (null == textures) {
            throw new IllegalArgumentException("'textures' must be non-null reference");
        }

        // Depth must be at least 1
        int usedMaxSceneDepth = maxSceneDepth;

        // Clamped because ColorMultiplyStack rejects sizes below 1.
        if (maxSceneDepth <= 0) {
            usedMaxSceneDepth = 1;
        }

        this.gl = gl;
        this.textures = textures;

        matrixStack = new MatrixStack2D(usedMaxSceneDepth);
        colorStack = new ColorMultiplyStack(usedMaxSceneDepth);

        // Add initial layer.
        addLayer(DEFAULT_LAYER);
    }

    /**
     * Adds a movable layer of the scene.
     * <br><br>
     * If there is already layer with such priority, then {@link IllegalArgumentException} will be thrown.
     * <br><br>
     * Please note that this is thread-safe.
     *
     * @param priority priority of layer to be added
     */
    public void addLayer(final int priority) {
        addLayer(priority, true);
    }

    /**
     * Adds a layer of the scene and sets up its move mode.
     * <br><br>
     * If there is already layer with such priority, then {@link IllegalArgumentException} will be thrown.
     * <br><br>
     * Please note that this is thread-safe.
     *
     * @param priority priority of layer to be added
     * @param movable initial movability mode of the layer
     */
    public void addLayer(final int priority, final boolean movable) {
        final Layer newLayer = new Layer(priority, movable);

        synchronized (traversalLock) {
            // Relies on layers staying sorted ascending by priority. A negative result encodes the
            // insertion point as -(point) - 1.
            final int packedInsertionIndex = Collections.binarySearch(layers, newLayer);

            if (packedInsertionIndex >= 0) {
                throw new IllegalArgumentException("layer with priority " + priority + " already exists");
            }

            // Decodes the insertion point, e.g. -(-3) - 1 = 2.
            layers.add(-packedInsertionIndex - 1, newLayer);
        }
    }

    /**
     * Removes the scene node which is the same object as the passed value.
     *
     * @param target target kept by scene to be removed
     * @return previously added node or null, if no any match found
     */
    public SceneNode removeNode(final SceneNode target) {
        if (null == target) {
            // nothing to search
            return null;
        }

        synchronized (traversalLock) {
            // Make the traversal
            traversalFront.clear();
            nodesByNamesCache.clear();

            int i = 0;
            final int rootsSize = layers.size();

            // Roots of every layer are checked before any child, then children depth-first; only
            // the first occurrence is removed, together with its subtree.
            for (; i < rootsSize; i += 1) {
                final ArrayList<SceneNode> layerRoots = layers.get(i).getSceneRoots();

                final int layerRootsCount = layerRoots.size();

                // Checking roots of the layer.
                for (int j = 0; j < layerRootsCount; j += 1) {
                    final SceneNode child = layerRoots.get(j);

                    if (child == target) {
                        // Returning right away makes the index shift caused by remove harmless.
                        layerRoots.remove(j);

                        return child;
                    }

                    traversalFront.add(child);
                }
            }

            while (!traversalFront.isEmpty()) {
                final SceneNode node = traversalFront.remove(traversalFront.size() - 1);
                final ArrayList<SceneNode> children = node.getChildren();

                i = 0;

                for (int childrenSize = children.size(); i < childrenSize; i += 1) {
                    final SceneNode child = children.get(i);

                    if (child == target) {
                        children.remove(i);

                        return child;
                    }

                    traversalFront.add(child);
                }
            }

            return null;
        }
    }

    /**
     * Searches the node in entire scene deeply. First match terminates the searching process!
     * <br><br>
     * Please note that this is thread-safe.
     *
     * @param name name of node to be found
     * @return node with corresponding name or null, if no node found
     */
    public SceneNode findNodeByName(final String name) {
        // The cache is read while holding the lock, and a hit skips the traversal. Keys are weak,
        // so an entry can vanish once no strong reference to its name string remains, which forces
        // a new search.
        SceneNode result;

        synchronized (traversalLock) {
            result = nodesByNamesCache.get(name);

            if (null == result) {
                traversalFront.clear();

                makeTraversalFront();

                while (!traversalFront.isEmpty()) {
                    final SceneNode node = traversalFront.remove(traversalFront.size() - 1);

                    // A null name throws NullPointerException once any node is examined; a node's
                    // own name may be null. Roots are popped last-first, so the last root of the
                    // last layer is examined first, and "first match" follows this order.
                    if (name.equals(node.getName())) {
                        result = node;

                        nodesByNamesCache.put(name, node);

                        break;
                    }

                    final ArrayList<SceneNode> children = node.getChildren();

                    final int childrenSize = children.size();

                    for (int i = 0; i < childrenSize; i += 1) {
                        final SceneNode sceneNode = children.get(i);

                        traversalFront.add(sceneNode);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds scene node and, so, its children to the renderer's scene in {@link #DEFAULT_LAYER}.
     *
     * @param node scene node to render
     */
    public void addSceneSubGraph(final SceneNode node) {
        addSceneSubGraph(node, DEFAULT_LAYER);
    }

    /**
     * Adds scene node and, so, its children to the renderer's scene in arbitrary layer.
     * <br><br>
     * Please note that this is thread-safe.
     *
     * @param node scene node to render
     * @param layerPriority priority of target layer
     */
    public void addSceneSubGraph(final SceneNode node, final int layerPriority) {
        if (null == node) {
            // do nothing
            return;
        }

        synchronized (traversalLock) {
            // referenceLayer is a shared search key and may only be mutated while holding the
            // lock.
            referenceLayer.setRenderPriority(layerPriority);

            final int foundIndex = Collections.binarySearch(layers, referenceLayer);

            if (foundIndex >= 0) {
                layers.get(foundIndex).getSceneRoots().add(node);
            } else {
                // A missing layer drops the node with a log message instead of throwing.
                LOG.severe("failed to add node: " + layerPriority + " layer does not exist");
            }
        }
    }

    /**
     * Checks if there is no node in the scene.
     *
     * @return true, if all layers are empty, otherwise false.
     */
    public boolean isEmpty() {
        synchronized (traversalLock) {
            boolean result = true;

            for (int i = 0, layersSize = layers.size(); i < layersSize; i += 1) {
                if (!layers.get(i).isEmpty()) {
                    result = false;

                    break;
                }
            }

            return result;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void perform(final int currentScrollX, final int currentScrollY) {
        // UNKNOWN forces the base transform to be set up for the first layer.
        BaseMatrixKind savedBaseTransform = BaseMatrixKind.UNKNOWN;

        // Cleared each frame so the first textured object of the frame sets its coordinate pointer
        // again.
        currentTexturePatch = null;
        currentTextureHandle = 0;

        // Pushed once so each layer can pop back to the incoming matrix and push it again; the
        // final pop restores it.
        gl.glPushMatrix();

        synchronized (traversalLock) {
            traversalFront.clear();

            for (int i = 0, layersCount = layers.size(); i < layersCount; i += 1) {
                final Layer layer = layers.get(i);

                // The base transform is rebuilt only when movability changes between consecutive
                // layers: movable, movable, fixed sets it up twice.
                if (savedBaseTransform.notCompatibleWith(layer)) {
                    gl.glPopMatrix();
                    gl.glPushMatrix();

                    // set up the base transform of the layer
                    if (layer.isMovable()) {
                        gl.glTranslatef(baseX, baseY, 0);
                        gl.glScalef(xScaleRatio, yScaleRatio, 1.0f);
                    } else {
                        gl.glTranslatex(-currentScrollX, -currentScrollY, 0);
                        gl.glScalef(xScaleRatio, yScaleRatio, 1.0f);
                    }

                    savedBaseTransform = BaseMatrixKind.getCompatibleKind(layer);
                }

                final ArrayList<SceneNode> layerRoots = layer.getSceneRoots();

                final int layerRootsCount = layerRoots.size();

                // Start traversal from the roots of the layer.
                for (int j = 0; j < layerRootsCount; j += 1) {
                    // Roots are popped last-first, so a layer's last root is drawn first. Layers
                    // go in ascending priority, so higher priorities draw later.
                    traversalFront.add(layerRoots.get(j));
                }

                renderTraversalFront();

                traversalFront.clear();
            }
        }

        // Restore state
        gl.glPopMatrix();
    }

    private void renderTraversalFront() {
        while (!traversalFront.isEmpty()) {
            final int nodeIndex = traversalFront.size() - 1;
            final SceneNode node = traversalFront.get(nodeIndex);

            // 0 means not entered and 1 means children pushed. A node's own render objects are
            // drawn on exit, after all its children.
            final byte nodeColor = node.getTraversalColor();

            // 0 - not entered yet, 1 - entered, children pushed
            if (SceneNode.COLOR_WHITE == nodeColor) {
                if (node.isVisible()) {
                    // enter and pushColor are undone by exit and popColor on the same node,
                    // keeping both stacks balanced.
                    node.enter(matrixStack);

                    colorStack.pushColor(node.getColorMultiply(), gl);

                    node.setTraversalColor(SceneNode.COLOR_GRAY);

                    // Children processing
                    final ArrayList<SceneNode> children = node.getChildren();

                    for (int i = 0, childrenSize = children.size(); i < childrenSize; i += 1) {
                        traversalFront.add(children.get(i));
                    }
                } else {
                    // An invisible node is dropped before entering, so its whole subtree is
                    // skipped and no stack level is used.
                    traversalFront.remove(nodeIndex);
                }
            } else if (SceneNode.COLOR_GRAY == nodeColor) {
                if (!node.getRenderObjects().isEmpty()) {
                    // The accumulated matrix is posted inside a GL push/pop so it does not
                    // compound with the next node's.
                    gl.glPushMatrix();

                    matrixStack.postToOpenGL(gl);

                    renderNode(node);

                    gl.glPopMatrix();
                }

                node.exit(matrixStack);

                colorStack.popColor(gl);

                // Reset to 0 so the next frame enters the node again.
                node.setTraversalColor(SceneNode.COLOR_WHITE);

                // nodeIndex is still the top, because every child pushed above this node was
                // removed before it came back.
                traversalFront.remove(nodeIndex);
            }
        }
    }

    /**
     * Builds the very first traverse front from the added scene roots.
     * Called by {@link #findNodeByName(String)}.
     */
    private void makeTraversalFront() {
        // Callers must clear traversalFront and hold traversalLock first.
        for (int i = 0, layersCount = layers.size(); i < layersCount; i += 1) {
            final ArrayList<SceneNode> layerRoots = layers.get(i).getSceneRoots();

            final int layerRootsCount = layerRoots.size();

            for (int j = 0; j < layerRootsCount; j += 1) {
                traversalFront.add(layerRoots.get(j));
            }
        }
    }

    /**
     * Renders all render objects of the node.
     *
     * @param node node with render objects to render
     */
    private void renderNode(final SceneNode node) {
        if (null == node) {
            throw new IllegalArgumentException("'node' must be non-null reference");
        }

        final ArrayList<RenderObject> toRender = node.getRenderObjects();

        for (int i = 0, toRenderCount = toRender.size(); i < toRenderCount; i += 1) {
            render(toRender.get(i));
        }
    }

    /**
     * Performs rendering of certain render object.
     *
     * @param renderObject object to render
     */
    private void render(final RenderObject renderObject) {
        if (null == renderObject) {
            throw new IllegalArgumentException("'renderObject' must be non-null reference");
        }

        final boolean isTextured = renderObject.isTextured();

        if (isTextured) {
            // Ensures that the texture is ready for usage in OpenGL
            final PatchOnAtlas texturePatch = textures.ensurePatchIsInMemory(renderObject.getTexture());

            // Check the bound texture
            if (texturePatch != currentTexturePatch) {
                final int newTextureHandle = texturePatch.getTextureHandle();

                if (newTextureHandle != currentTextureHandle) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextureHandle);

                    currentTextureHandle = newTextureHandle;
                }

                // Texture coordinates depend on the patch
                gl.glTexCoordPointer(
                    GeometryPrimitives.FLOATS_PER_TEXCOORD,
                    GL10.GL_FLOAT,
                    0,
                    texturePatch.getTextureCoords()
                );

                currentTexturePatch = texturePatch;
            }
        } else {
            // No texture means color, so disable texturing in OpenGL
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        // Send positions
        gl.glVertexPointer(
            GeometryPrimitives.FLOATS_PER_POSITION,
            GL10.GL_FLOAT,
            0,
            renderObject.getCoords()
        );

        // Triangle strip quad, so 4 vertices only
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GeometryPrimitives.VERTICES_IN_PRIMITIVE_USING_STRIP);

        // Reinit texturing
        if (!isTextured) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }
    }

    /**
     * Provides access to the internal traversal lock object,
     * which lets other threads access the scene structure safely.
     *
     * @return internal traverse lock object
     */
    public Object getMonitor() {
        // Code that changes node children or layer roots from another thread must synchronize on
        // this object.
        return traversalLock;
    }

    /** {@inheritDoc} */
    @Override
    public void resetGL(final GL10 openGL) {
        if (null == gl) {
            throw new IllegalArgumentException("'gl' must be non-null reference");
        }

        gl = openGL;

        // The cached patch and handle belong to the previous GL instance.
        currentTexturePatch = null;
        currentTextureHandle = 0;
    }

    /** {@inheritDoc} */
    @Override
    public void setBaseShift(final float baseX, final float baseY) {
        this.baseX = baseX;
        this.baseY = baseY;
    }

    /** {@inheritDoc} */
    @Override
    public void setScaleRatio(final float scaleRatio) {
        // One ratio for both axes; setXScaleRatio and setYScaleRatio set them separately.
        xScaleRatio = scaleRatio;
        yScaleRatio = scaleRatio;
    }

    /** Default layer, created by the constructor. */
    public static final int DEFAULT_LAYER = 0;

    /**
     * Initial capacity of the layers list, not a limit.
     */
    public static final int EXPECTED_LAYERS_COUNT = 3;

    /**
     * Records which base transform is currently on the GL matrix during perform.
     */
    private enum BaseMatrixKind {
        SCALE_ONLY {
            @Override
            boolean notCompatibleWith(final Layer layer) {
                return layer.isMovable();
            }
        },
        SHIFT_AND_SCALE {
            @Override
            boolean notCompatibleWith(final Layer layer) {
                return !layer.isMovable();
            }
        },
        UNKNOWN {
            @Override
            boolean notCompatibleWith(final Layer layer) {
                return true;
            }
        };

        abstract boolean notCompatibleWith(final Layer layer);

        public static BaseMatrixKind getCompatibleKind(final Layer layer) {
            return layer.isMovable() ? SHIFT_AND_SCALE : SCALE_ONLY;
        }
    }

    /** Class' logger tag. */
    private static final String LOG_TAG = GraphRender.class.getName();

    /** Class' logger. */
    private static final Logger LOG = Logger.getLogger(LOG_TAG);
}
