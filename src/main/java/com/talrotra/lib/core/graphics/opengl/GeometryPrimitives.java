package com.talrotra.lib.core.graphics.opengl;

/**
 * Contains geometry info as constants.
 */
public final class GeometryPrimitives {
    /** Number of floats used for defining xyz coordinates */
    public static final short FLOATS_PER_POSITION = 3;

    /** FLOATS_PER_POSITION * VERTICES_IN_PRIMITIVE_USING_STRIP */
    public static final short FLOATS_ON_POSITIONS_STRIP = 12;

    /** FLOATS_PER_POSITION * VERTICES_IN_PRIMITIVE_USING_LIST */
    public static final short FLOATS_ON_POSITIONS_LIST = 18;

    /** Number of floats used for define (u, v) coordinates */
    public static final short FLOATS_PER_TEXCOORD = 2;

    /** FLOATS_PER_TEXCOORD * VERTICES_IN_PRIMITIVE_USING_STRIP */
    public static final short FLOATS_ON_TEXCOORDS_STRIP = 8;

    /** FLOATS_PER_TEXCOORD * VERTICES_IN_PRIMITIVE_USING_LIST */
    public static final short FLOATS_ON_TEXCOORDS_LIST = 12;

    /** Sums position coordinate and texture coordinates */
    public static final short FLOATS_PER_VERTEX = FLOATS_PER_POSITION + FLOATS_PER_TEXCOORD;

    /**
     * Number of vertices of a four-vertex primitive drawn as a list of triangles:
     * 2 triangles =&gt; 6 vertices instead of 4.
     */
    public static final int VERTICES_IN_PRIMITIVE_USING_LIST = 6;

    /**
     * Number of vertices of a four-vertex primitive drawn as a triangle strip.
     */
    public static final int VERTICES_IN_PRIMITIVE_USING_STRIP = 4;

    /**
     * Holds constants only and is never instantiated. The short values are literals and must stay
     * equal to the products named in their comments, for example 3 * 4 = 12 and 2 * 6 = 12.
     */
    private GeometryPrimitives() {
    }
}
