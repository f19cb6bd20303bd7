/*
 * Keeps a stack of column-major matrices, as used by android.opengl.Matrix, in one flat array.
 * pushMatrix copies the top into the next slot, translate and multiply change only the top in
 * place, and popMatrix drops back to the slot below. postToOpenGL converts the top to fixed point
 * and multiplies it onto the current GL matrix, so each push needs a matching pop around the
 * change it brackets.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph;

import android.opengl.Matrix;

import com.talrotra.lib.utils.FixedPoint;

import javax.microedition.khronos.opengles.GL10;

final class MatrixStack2D {
    /**
     * Scratch space for multiply, so the product is not written over the top while it is still
     * being read.
     */
    private final float matrixOpResult[] = new float[MatrixInfo.ELEMENTS_PER_MATRIX];

    // zoom and rotation transform a float point matrix
    private final float stack[];
    /**
     * Fixed-point copy of the top matrix, refilled on every postToOpenGL call.
     */
    private final int stackTop[] = new int[MatrixInfo.ELEMENTS_PER_MATRIX];

    /**
     * Offset of the top matrix in stack; it starts at 0 and moves by whole matrices.
     */
    private int stackTopPointer = 0;

    MatrixStack2D(int maxDepth) {
        stack = new float[maxDepth * MatrixInfo.ELEMENTS_PER_MATRIX];
        // Only the first slot is set to identity; deeper slots are filled when pushMatrix copies
        // into them.
        Matrix.setIdentityM(stack, 0);
    }

    void pushMatrix() {
        final int newStackTop = stackTopPointer + MatrixInfo.ELEMENTS_PER_MATRIX;
        // With maxDepth 3 the slots start at 0, E and 2E; pushing from 2E gives 3E, which equals
        // stack.length, so it throws.
        if (newStackTop == stack.length) {
            throw new StackOverflowError();
        }

        System.arraycopy(stack, stackTopPointer, stack, newStackTop, MatrixInfo.ELEMENTS_PER_MATRIX);
        stackTopPointer = newStackTop;
    }

    void popMatrix() {
        if (stackTopPointer == 0) {
            throw new IllegalStateException("stack underflow");
        }

        stackTopPointer -= MatrixInfo.ELEMENTS_PER_MATRIX;
    }

    void translate(float x, float y) {
        // Elements 12 and 13 hold the x and y translation, and the new values are the top times a
        // translation by (x, y), ignoring z. Example: with [0]=2, [4]=0 and [12]=5, translate(3,
        // 4) sets [12] to 2*3+0*4+5=11.
        final int xIndex = stackTopPointer + 12;
        final int yIndex = stackTopPointer + 13;

        stack[xIndex] = stack[stackTopPointer + 0] * x + stack[stackTopPointer + 4] * y +
                stack[xIndex];
        stack[yIndex] = stack[stackTopPointer + 1] * x + stack[stackTopPointer + 5] * y +
                stack[yIndex];
    }

    void multiply(final float[] matrix, int rhsOffset) {
        Matrix.multiplyMM(matrixOpResult, 0,  /* lhs */stack, stackTopPointer,
                matrix /* rhs */, rhsOffset);
        System.arraycopy(matrixOpResult, 0, stack, stackTopPointer, MatrixInfo.ELEMENTS_PER_MATRIX);
    }

    void postToOpenGL(GL10 gl) {
        if (gl == null) {
            throw new IllegalArgumentException("'gl' must be non-null reference");
        }

        composeFixedPointMatrix();
        gl.glMultMatrixx(stackTop, 0);
    }

    private void composeFixedPointMatrix() {
        for (int i = 0; i < MatrixInfo.ELEMENTS_PER_MATRIX; ++i) {
            stackTop[i] = FixedPoint.toFixed(stack[stackTopPointer + i]);
        }
    }

}
