package com.talrotra.lib.scene;

import com.talrotra.lib.core.graphics.opengl.surface.SurfaceController;

/**
 * Single-method strategy whose apply receives a SurfaceController together with a width and a
 * height.
 */
public interface ScalePolicy
{
    void apply( SurfaceController surfaceController, int width, int height );
}
