/*
 * Scales every renderer not on the ignore list by actual width over design width and leaves the
 * base shift untouched, so content keeps its top edge and any height difference falls at the
 * bottom.
 */
package com.talrotra.lib.scene.scale;

import com.talrotra.lib.core.graphics.opengl.Render;
import com.talrotra.lib.core.graphics.opengl.surface.SurfaceController;
import com.talrotra.lib.scene.ScalePolicy;

import java.util.HashSet;

public final class FitWidthStickToTopPolicy implements ScalePolicy {
    private final HashSet<Class<?>> ignoreList = new HashSet<Class<?>>();

    private final int originalWidth;

    public FitWidthStickToTopPolicy(final int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void ignore(final Class<?> renderClass) {
        if (renderClass != null) {
            ignoreList.add(renderClass);
        }
    }

    @Override
    public void apply(final SurfaceController target, final int actualWidth, final int actualHeight) {
        // A 480-wide design on a 720-wide surface gives a ratio of 1.5; the actual height plays no
        // part.
        final float scaleRatio = (float) actualWidth / (float) originalWidth;

        final Render[] renderers = target.getSystems().getAllRenderers();
        final int allRenderersLength = renderers.length;

        for (int i = 0; i < allRenderersLength; i++) {
            final Render render = renderers[i];
            if (!ignoreList.contains(render.getClass())) {
                render.setScaleRatio(scaleRatio);
            }
        }
    }
}
