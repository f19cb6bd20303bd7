/*
 * A scene-graph node that holds child nodes, render objects and its own Transformation, plus a
 * visibility flag, a colour multiplier and a free tag. enter pushes the node's transform onto a
 * MatrixStack2D and applies it, unless the transform is identity. exit pops it again, so each
 * enter must be matched by one exit on the same stack.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph;

import com.talrotra.lib.utils.containers.ContainersUtils;

import java.util.ArrayList;

public final class SceneNode {
    private static final int EXPECTED_RENDER_OBJECTS_COUNT = 2;

    @SuppressWarnings("UnusedDeclaration")
    public static final byte COLOR_WHITE = 0x00;
    @SuppressWarnings("UnusedDeclaration")
    public static final byte COLOR_GRAY = 0x01;
    @SuppressWarnings("UnusedDeclaration")
    public static final byte COLOR_BLACK = 0x02;
    /**
     * Mark for a graph traversal, using the COLOR_ constants; the node only stores it.
     */
    private byte traversalColor = COLOR_WHITE;
    private final String name;
    private final ArrayList<SceneNode> children = new ArrayList<SceneNode>();
    private final ArrayList<RenderObject> renderObjects =
                new ArrayList<RenderObject>(EXPECTED_RENDER_OBJECTS_COUNT);
    private boolean isVisible = true;

    /**
     * Each node owns a copy, so changing it never alters the shared IDENTITY instance.
     */
    private final Transformation transformation = Transformation.IDENTITY.makeCopy();
    /**
     * Set by enter when it pushed, so exit pops only in that case; a second enter before exit
     * would overwrite it.
     */
    private boolean wasMatrixPushed = false;

    private MinimalistColor colorMultiply = null;

    private Object tag;

    public SceneNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public byte getTraversalColor() {
        return traversalColor;
    }

    public void setTraversalColor(byte color) {
        this.traversalColor = color;
    }

    /**
     * Null is ignored, and the same child may be added more than once.
     */
    public void addChild(SceneNode child) {
        if (child == null) {
            return ;
        }

        children.add(child);
    }

    public void addContent(RenderObject renderObject) {
        if (renderObject == null) {
            return ;
        }

        renderObjects.add(renderObject);
    }

    /**
     * Returns the live list, not a copy, so edits made through it change the node's children.
     */
    public ArrayList<SceneNode> getChildren() {
        return children;
    }

    public ArrayList<RenderObject> getRenderObjects() {
        return renderObjects;
    }

    void enter(MatrixStack2D stack) {
        if (stack == null) {
            throw new IllegalArgumentException("'stack' must be non-null reference");
        }

        // An identity transform pushes nothing, so the parent's matrix stays the top.
        if (transformation.isIdentity()) {
            wasMatrixPushed = false;
        }
        else {
            // Rebuilds the rotation/scale matrix if a setter changed it. It must run before the
            // matrix is read below, because a copied Transformation starts with an unbuilt matrix.
            transformation.bakeUpScaleRotationMatrix();

            stack.pushMatrix();
            wasMatrixPushed = true;

            // Translation is applied to the top before rotation and scale, so content is scaled
            // and rotated first and then moved.
            if (!transformation.hasIdentityTranslation()) {
                stack.translate(transformation.getTranslationX(), transformation.getTranslationY());
            }

            if (!transformation.hasIdentityScaleAndRotation()) {
                if (!transformation.hasIdentityPivot()) {
                    final float matrixPivotX = transformation.getPivotX();
                    final float matrixPivotY = transformation.getPivotY();

                    // Moves to the pivot, applies rotation and scale, then moves back by the pivot
                    // divided by the scale factors; a zero scale makes that offset infinite or
                    // NaN.
                    stack.translate(matrixPivotX, matrixPivotY);
                    stack.multiply(transformation.getRotationAndScaleMatrix(), 0);
                    stack.translate(-matrixPivotX / transformation.getScaleX(),
                            -matrixPivotY / transformation.getScaleY());
                }
                else {
                    stack.multiply(transformation.getRotationAndScaleMatrix(), 0);
                }
            }
        }
    }

    void exit(MatrixStack2D stack) {
        if (stack == null) {
            throw new IllegalArgumentException("'stack' must be non-null reference");
        }

        // Pops only what enter pushed, which keeps the stack depth balanced.
        if (wasMatrixPushed) {
            wasMatrixPushed = false;
            stack.popMatrix();
        }
    }

    public Transformation getTransformation() {
        return transformation;
    }

    /**
     * Marks the transformation as non-identity even for (1, 1), since every setter clears the
     * identity flag.
     */
    public void setScale(float x, float y) {
        transformation.setScaleX(x);
        transformation.setScaleY(y);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public MinimalistColor getColorMultiply() {
        return colorMultiply;
    }

    public void setColorMultiply(MinimalistColor colorMultiply) {
        this.colorMultiply = colorMultiply;
    }

    /**
     * A null list is ignored.
     */
    public void addChildren(ArrayList<SceneNode> newChildren) {
        if (newChildren != null) {
            ContainersUtils.addAll(children, newChildren);
        }
    }
}
