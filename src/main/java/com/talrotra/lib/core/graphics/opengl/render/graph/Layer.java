package com.talrotra.lib.core.graphics.opengl.render.graph;

import java.util.ArrayList;

/**
 * Layer of the scene: holds the scene roots and has own render priority
 * (layers with greater priority are rendered later).
 *
 * @see GraphRender
 */
final class Layer implements Comparable<Layer> {
    /** Scene roots of the layer. */
    private final ArrayList<SceneNode> sceneRoots;

    /** Render priority of the layer. */
    private int renderPriority;

    /** Keeps movability mode for base transformation setup See {@link #isMovable()}. */
    private final boolean movable;

    /** Constructs a movable layer with zero priority. */
    Layer() {
        // Used as a reusable key for binary searches; it holds no roots.
        this.sceneRoots = new ArrayList<SceneNode>();

        renderPriority = 0;

        movable = true;
    }

    /**
     * Defines layer with its priority and movability mode.
     *
     * @param renderPriority priority of the new layer
     * @param movable initial movability mode of the layer
     */
    Layer(final int renderPriority, final boolean movable) {
        this.sceneRoots = new ArrayList<SceneNode>();

        this.renderPriority = renderPriority;

        this.movable = movable;
    }

    /**
     * Returns the scene roots of the layer.
     * The returned list may be modified to manipulate the scene roots.
     *
     * @return layer scene roots
     */
    ArrayList<SceneNode> getSceneRoots() {
        // The live list is returned, not a copy; GraphRender changes it under its traversal lock.
        return sceneRoots;
    }

    /**
     * Sets the new layer priority.
     *
     * @param renderPriority new priority of the layer
     */
    void setRenderPriority(final int renderPriority) {
        // Priority is the sort key, so it must only change on a layer that is not stored in a
        // sorted list.
        this.renderPriority = renderPriority;
    }

    /**
     * Indicates if layer is movable.
     *
     * @return movability of layer
     */
    boolean isMovable() {
        return movable;
    }

    /**
     * Indicates if layer is empty — is there any scene root.
     *
     * @return true, if no any scene root added to layer, otherwise false.
     */
    boolean isEmpty() {
        return sceneRoots.isEmpty();
    }

    /**
     * More priority — more value.
     *
     * @param other layer to compare with
     * @return 0, if priority values equal, less than 0 if this priority is less and vice versa
     */
    @Override
    public int compareTo(final Layer other) {
        if (null == other) {
            throw new IllegalArgumentException("'other' must be non-null reference");
        }

        // Only priority counts: layers with equal priority compare equal whatever their
        // movability.
        return renderPriority - other.renderPriority;
    }
}
