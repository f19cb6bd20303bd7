package com.talrotra.lib.core.graphics.opengl.render.graph;

/** Stores constants with matrix shape information. */
final class MatrixInfo {
    /** All the matrices have fixed size: 4 x 4. */
    static final int MATRIX_SIZE = 4;

    /** Number of floats in one matrix. */
    static final int ELEMENTS_PER_MATRIX = MATRIX_SIZE * MATRIX_SIZE;

    /**
     * Constants only, never instantiated; 4 x 4 gives 16 elements.
     */
    private MatrixInfo() {
    }
}
