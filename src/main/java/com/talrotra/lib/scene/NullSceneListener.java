package com.talrotra.lib.scene;

import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;

/**
 * Implements every SceneListener method as an empty body, so subclasses such as
 * AsyncSceneGraphLoader, SceneIsReadyReporter and ShowToastOnError override only the events they
 * act on. Being abstract, it is never created directly.
 */
public abstract class NullSceneListener implements SceneListener
{
    @Override
    public void onReadyToRender( Scene scene, AtlasesLoader textures )
    {}

    @Override
    public void onSceneGraphsCleared()
    {}

    @Override
    public void onSceneGraphPopulated()
    {}

    @Override
    public void onRenderRestarted()
    {}

    @Override
    public void onRenderUnavailable()
    {}

    @Override
    public void onException( Exception exception, String message )
    {}
}
