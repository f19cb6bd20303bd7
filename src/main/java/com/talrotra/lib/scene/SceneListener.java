/*
 * Lifecycle callbacks for a scene: errors, populated and cleared graphs, and render readiness,
 * loss and restart. NullSceneListener supplies empty defaults for all of them.
 */
package com.talrotra.lib.scene;

import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;

public interface SceneListener
{
    void onException( Exception exception, String defaultString );

    void onSceneGraphPopulated();

    void onReadyToRender( Scene scene, AtlasesLoader atlasesLoader );

    void onRenderUnavailable();

    void onRenderRestarted();

    void onSceneGraphsCleared();
}
