package com.talrotra.lib.core.graphics.opengl.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Allocates the buffers handed to OpenGL.
 */
public final class DataBuffersUtils {
    private static final int BYTES_PER_FLOAT = 4;

    private DataBuffersUtils() {
    }

    /**
     * A direct buffer in native byte order, as OpenGL needs, holding the given number of floats.
     */
    public static FloatBuffer allocateFloatBuffer(final int floats) {
        return ByteBuffer.allocateDirect(floats * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
