package com.talrotra.lib.scene;

import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;

import java.util.ArrayList;

/**
 * Forwards every scene event to each added listener, in the order they were added.
 */
public final class SetOfSceneListeners implements SceneListener
{
    private final ArrayList<SceneListener> listeners = new ArrayList<SceneListener>();

    public void addListener( SceneListener listener )
    {
        listeners.add( listener );
    }

    @Override
    public void onException( Exception exception, String defaultString )
    {
        for ( int i = 0; i < listeners.size(); ++i )
            listeners.get( i ).onException( exception, defaultString );
    }

    @Override
    public void onSceneGraphPopulated()
    {
        for ( int i = 0; i < listeners.size(); ++i )
            listeners.get( i ).onSceneGraphPopulated();
    }

    @Override
    public void onReadyToRender( Scene scene, AtlasesLoader atlasesLoader )
    {
        for ( int i = 0; i < listeners.size(); ++i )
            listeners.get( i ).onReadyToRender( scene, atlasesLoader );
    }

    @Override
    public void onRenderUnavailable()
    {
        for ( int i = 0; i < listeners.size(); ++i )
            listeners.get( i ).onRenderUnavailable();
    }

    @Override
    public void onRenderRestarted()
    {
        for ( int i = 0; i < listeners.size(); ++i )
            listeners.get( i ).onRenderRestarted();
    }

    @Override
    public void onSceneGraphsCleared()
    {
        for ( int i = 0; i < listeners.size(); ++i )
            listeners.get( i ).onSceneGraphsCleared();
    }
}
