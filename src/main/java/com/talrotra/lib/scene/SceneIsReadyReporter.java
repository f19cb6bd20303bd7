/*
 * Turns the ready-to-render event into an empty message sent to a Handler, leaving every other
 * scene event a no-op through NullSceneListener.
 */
package com.talrotra.lib.scene;

import android.os.Handler;

import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;

public final class SceneIsReadyReporter extends NullSceneListener
{
    /**
     * Holds the reportDestination handler passed to the constructor.
     */
    private final Handler splashScreenRemover;

    private final int reportMessage;


    public SceneIsReadyReporter( Handler reportDestination, int reportMessage )
    {
        if ( reportDestination == null )
            throw new IllegalArgumentException( "'reportDestination' must be non-null reference" );

        this.splashScreenRemover = reportDestination;
        this.reportMessage = reportMessage;
    }

    @Override
    public void onReadyToRender( Scene scene, AtlasesLoader textures )
    {
        // Sends one message per call and ignores the scene and atlases; the handler processes it
        // on its own thread.
        splashScreenRemover.sendEmptyMessage( reportMessage );
    }
}
