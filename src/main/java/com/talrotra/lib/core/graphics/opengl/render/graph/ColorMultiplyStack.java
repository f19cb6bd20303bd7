package com.talrotra.lib.core.graphics.opengl.render.graph;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stack of accumulated color multipliers used by {@link GraphRender},
 * so that a node's color multiplier affects only the node and its children.
 *
 * Attention! This class is not thread-safe!
 */
final class ColorMultiplyStack {
    /** Number of channels per color */
    private static final int CHANNELS_PER_COLOR = 4;

    /** Memory offset for (R, G, B, A) elements */
    private static final int R = 0, G = 1, B = 2, A = 3;

    // Accumulated colors and flags telling which levels changed the GL color
    private final float[] stack;
    /**
     * changes[level] is true only when pushing that level called glColor4f, so popping restores
     * the parent color only in that case.
     */
    private final boolean[] changes;

    // Keeping the current position
    private int stackTopPointer = 0;

    /**
     * Constructs stack for color processing for the nodes, which is tied to {@link GraphRender}.
     *
     * @param size size of stack position count
     */
    ColorMultiplyStack(final int size) {
        if (size <= 0) {
            throw new IllegalArgumentException(size + " is illegal size for a colors stack");
        }

        // One slot per level plus level 0, which holds the identity (1, 1, 1, 1) that the first
        // push multiplies with.
        changes = new boolean[size + 1];

        Arrays.fill(changes, false);

        // size + 1, because 0-position exists for storing multiplication identity
        stack = new float[(size + 1) * CHANNELS_PER_COLOR];

        Arrays.fill(stack, 1.0f);

        // New adding must start after storing multiply identity.
        stackTopPointer = CHANNELS_PER_COLOR;
    }

    /**
     * Pushes the color multiplied by the current top color.
     *
     * @param color new color to save on stack
     * @param gl current OpenGL10 instance
     */
    void pushColor(final MinimalistColor color, final GL10 gl) {
        // With size 2 the array has 12 floats and the pointer starts at 4, so the third push
        // overflows.
        if (stackTopPointer >= stack.length) {
            throw new IllegalStateException("stack overflow");
        }

        final int parentPointer = stackTopPointer - CHANNELS_PER_COLOR;

        final float topR = stack[parentPointer + R];
        final float topG = stack[parentPointer + G];
        final float topB = stack[parentPointer + B];
        final float topA = stack[parentPointer + A];

        // A null color inherits the parent's value and sends nothing to OpenGL.
        if (null == color) {
            stack[stackTopPointer + R] = topR;
            stack[stackTopPointer + G] = topG;
            stack[stackTopPointer + B] = topB;
            stack[stackTopPointer + A] = topA;
        } else {
            // RGB are also scaled by the new alpha: parent (1, 1, 1, 1) with color R = 0.5, A =
            // 0.5 gives R = 0.25, A = 0.5.
            final float newA = topA * color.getA();
            final float newR = color.getA() * topR * color.getR();
            final float newG = color.getA() * topG * color.getG();
            final float newB = color.getA() * topB * color.getB();

            stack[stackTopPointer + R] = newR;
            stack[stackTopPointer + G] = newG;
            stack[stackTopPointer + B] = newB;
            stack[stackTopPointer + A] = newA;

            gl.glColor4f(newR, newG, newB, newA);

            changes[stackTopPointer / CHANNELS_PER_COLOR] = true;
        }

        stackTopPointer += CHANNELS_PER_COLOR;
    }

    /**
     * Pops the top color and restores the parent's color if the popped one changed it.
     *
     * @param gl current OpenGL10 instance
     */
    void popColor(final GL10 gl) {
        // A pointer at 4 means only the identity level is left.
        if (CHANNELS_PER_COLOR >= stackTopPointer) {
            throw new IllegalStateException("stack underflow");
        }

        stackTopPointer -= CHANNELS_PER_COLOR;

        final int removedColorIndex = stackTopPointer / CHANNELS_PER_COLOR;

        if (changes[removedColorIndex]) {
            // The parent is level removedColorIndex - 1; reaching level 0 restores (1, 1, 1, 1).
            final int current = stackTopPointer - CHANNELS_PER_COLOR;

            final float topR = stack[current + R];
            final float topG = stack[current + G];
            final float topB = stack[current + B];
            final float topA = stack[current + A];

            gl.glColor4f(topR, topG, topB, topA);

            changes[removedColorIndex] = false;
        }
    }
}
