/*
 * Scales every renderer not on the ignore list so the design width fills the actual width, then
 * shifts it down so the scaled design bottom meets the actual bottom. The ratio and shift are
 * recomputed from the stored design size on each apply call, so a class must be ignored before
 * apply for that pass to skip it.
 */
package com.talrotra.lib.scene.scale;

import com.talrotra.lib.core.graphics.opengl.Render;
import com.talrotra.lib.core.graphics.opengl.surface.SurfaceController;
import com.talrotra.lib.scene.ScalePolicy;

import java.util.HashSet;

public final class FitWidthStickToBottomPolicy implements ScalePolicy {
    private final HashSet<Class<?>> ignoreList = new HashSet<Class<?>>();

    private final int originalWidth;
    private final int originalHeight;

    public FitWidthStickToBottomPolicy(final int originalWidth, final int originalHeight) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }

    /**
     * Null is skipped, and matching uses the exact class from getClass, so a subclass of an
     * ignored renderer class is still scaled.
     */
    public void ignore(final Class<?> renderClass) {
        if (renderClass != null) {
            ignoreList.add(renderClass);
        }
    }

    @Override
    public void apply(final SurfaceController target, final int actualWidth, final int actualHeight) {
        final float scaleRatio = (float) actualWidth / (float) originalWidth;

        final Render[] renderers = target.getSystems().getAllRenderers();
        final int allRenderersLength = renderers.length;

        for (int i = 0; i < allRenderersLength; i++) {
            final Render render = renderers[i];
            if (!ignoreList.contains(render.getClass())) {
                render.setScaleRatio(scaleRatio);
                // With a 480x800 design on a 720x1280 surface the ratio is 1.5, the scaled height
                // is 1200 and the vertical shift is 1280 - 1200 = 80.
                render.setBaseShift(0, actualHeight - (originalHeight * scaleRatio));
            }
        }
    }
}
