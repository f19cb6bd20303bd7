package com.talrotra.lib.scene;

/**
 * Single no-argument callback, separate from SceneListener, which declares its own
 * onSceneGraphPopulated.
 */
public interface Listener
{
    void sceneGraphPopulated();
}
