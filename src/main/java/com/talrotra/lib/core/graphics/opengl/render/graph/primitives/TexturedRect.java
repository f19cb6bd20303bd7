/*
 * Holds a textured rectangle for the render graph: a four-vertex triangle-strip position buffer
 * spanning (0,0) to (width,height) at z = -2, plus a texture id that can be changed later. Copies
 * made by makeCopy share the same coordinate buffer but keep their own texture id, so setTextureId
 * on a copy leaves the prototype unchanged.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.primitives;

import com.talrotra.lib.core.graphics.opengl.GeometryPrimitives;
import com.talrotra.lib.core.graphics.opengl.render.graph.RenderObject;
import com.talrotra.lib.core.graphics.opengl.utils.DataBuffersUtils;

import java.nio.FloatBuffer;

public final class TexturedRect implements RenderObject {
    private int textureId;
    private final FloatBuffer coords;

    private TexturedRect(final TexturedRect prototype) {
        coords = prototype.coords;
        textureId = prototype.textureId;
    }

    public TexturedRect(final int textureId, final float width, final float height) {
        this.textureId = textureId;
        coords = DataBuffersUtils.allocateFloatBuffer(GeometryPrimitives.VERTICES_IN_PRIMITIVE_USING_STRIP * GeometryPrimitives.FLOATS_PER_POSITION);
        // The vertex order (0,0), (w,0), (0,h), (w,h) lets a triangle strip form two triangles
        // covering the rectangle.
        coords.put(0).put(0).put(-2)
                .put(width).put(0).put(-2)
                .put(0).put(height).put(-2)
                .put(width).put(height).put(-2);
        // Rewind so readers of getCoords start at the first float.
        coords.position(0);
    }

    public void setTextureId(final int textureId) {
        this.textureId = textureId;
    }

    @Override
    public int getTexture() {
        return textureId;
    }

    @Override
    public boolean isTextured() {
        return true;
    }

    @Override
    public FloatBuffer getCoords() {
        return coords;
    }

    @Override
    public RenderObject makeCopy() {
        return new TexturedRect(this);
    }
}
