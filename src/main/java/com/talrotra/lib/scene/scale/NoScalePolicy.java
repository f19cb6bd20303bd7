/*
 * Scale policy whose apply does nothing, so renderers keep whatever scale ratio and base shift
 * they already had.
 */
package com.talrotra.lib.scene.scale;

import com.talrotra.lib.core.graphics.opengl.surface.SurfaceController;
import com.talrotra.lib.scene.ScalePolicy;

public final class NoScalePolicy implements ScalePolicy {

    public NoScalePolicy() {
    }

    @Override
    public void apply(final SurfaceController target, final int actualWidth, final int actualHeight) { }
}
