/*
 * Drawable content of a scene node: coordinates, an optional texture and a copy method.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph;

import java.nio.FloatBuffer;

public interface RenderObject {
    public boolean isTextured();
    public int getTexture();
    public FloatBuffer getCoords();

    public RenderObject makeCopy();
}
