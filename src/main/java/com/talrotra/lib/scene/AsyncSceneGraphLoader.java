/*
 * Loads an animated scene graph from an XML FileSource on a background AsyncTask and adds it to
 * the scene once the scene is ready to render. onReadyToRender stores the scene and atlases and
 * calls restart, which on the UI thread cancels any running task and starts a new one. Success or
 * failure is kept in loadingState. Cancellation or a load error marks the load failed, and
 * onRenderRestarted then retries it. When a Handler is set, it gets a message each time a task
 * finishes without being cancelled.
 */
package com.talrotra.lib.scene;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.utils.file.FileSource;

import java.util.logging.Logger;

public final class AsyncSceneGraphLoader extends NullSceneListener
{
    private static final String LOG_TAG = AsyncSceneGraphLoader.class.getName();

    private static final Logger LOG = Logger.getLogger( LOG_TAG );

    private final Activity context;
    private final FileSource xmlResource;

    /**
     * Volatile because restart assigns it inside a UI-thread runnable, while onPause reads and
     * clears it on whichever thread calls it.
     */
    private volatile AsyncTask< Void, Void, Void > asyncTask = null;

    /**
     * Both are set by onReadyToRender and read on the background thread; if restart runs before
     * them, the load throws, is caught, and is marked failed.
     */
    private Scene scene;
    private AtlasesLoader textures;

    //sent to handler on loading completion
    private Handler optionalListener = null;
    private int messageToListener = 0;

    public static final int LOADING_STATE_FAILED = 0;

    public static final int LOADING_STATE_DONE = 2;

    /**
     * Starts as done so that onRenderRestarted does nothing before a load has failed.
     */
    private volatile int loadingState = LOADING_STATE_DONE;

    public AsyncSceneGraphLoader( Activity context, FileSource xmlResource )
    {
        if ( context == null )
            throw new IllegalArgumentException( "'context' must be non-null reference" );

        if ( xmlResource == null )
            throw new IllegalArgumentException( "'xmlResource' must be non-null reference" );

        this.context = context;
        this.xmlResource = xmlResource;
    }

    /**
     * The message also goes out after a load that failed with an exception, because doInBackground
     * catches it and onPostExecute still runs; only a cancelled task skips it.
     */
    public void setCompletionListener( Handler listener, int messageToSendOnCompletion )
    {
        this.optionalListener = listener;
        this.messageToListener = messageToSendOnCompletion;
    }

    public void restart()
    {
        // The task is created and started inside a UI-thread runnable, since AsyncTask expects to
        // be set up on the main thread.
        context.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if ( asyncTask != null )
                {
                    // Interrupts the previous load so that two tasks do not both add a graph to
                    // the scene.
                    asyncTask.cancel( true );
                }

                asyncTask = new AsyncTask< Void, Void, Void >()
                {
                    @Override
                    protected void onPostExecute( Void aVoid )
                    {
                        if ( AsyncSceneGraphLoader.this.optionalListener != null )
                        {
                            AsyncSceneGraphLoader.this.optionalListener.sendEmptyMessage( messageToListener );
                        }
                    }

                    @Override
                    protected void onCancelled()
                    {
                        super.onCancelled();
                        // Marking the cancelled load as failed lets the next onRenderRestarted
                        // start it again.
                        loadingState = LOADING_STATE_FAILED;
                    }

                    @Override
                    protected Void doInBackground( Void... params )
                    {
                        try
                        {
                            long start = SystemClock.elapsedRealtime();

                            AnimatedSceneGraph loader = new AnimatedSceneGraph( context, textures );
                            loader.load( xmlResource );
                            scene.addAnimatedSceneGraph( loader );
                            loadingState = LOADING_STATE_DONE;

                            long delta = SystemClock.elapsedRealtime() - start;

                            LOG.fine( "execution time: " + delta );
                        }
                        catch ( Throwable tr )
                        {
                            LOG.severe( "failed to load the scene graph: " + tr );
                            loadingState = LOADING_STATE_FAILED;
                        }
                        return null;
                    }
                }.execute();
            }
        } );
    }

    @Override
    public void onReadyToRender( Scene scene, AtlasesLoader textures )
    {
        if ( scene == null )
            throw new IllegalArgumentException( "'scene' must be non-null reference" );

        if ( textures == null )
            throw new IllegalArgumentException( "'textures' must be non-null reference" );

        this.scene = scene;
        this.textures = textures;

        // Each ready-to-render event reloads the graph, replacing any task still running.
        restart();
    }

    @Override
    public void onRenderRestarted()
    {
        // A load that succeeded is not repeated when rendering restarts.
        if ( loadingState == LOADING_STATE_FAILED )
        {
            restart();
        }
    }

    public void onPause()
    {
        if ( asyncTask != null )
        {
            // Cancelling sets the state to failed through onCancelled, so the load is rerun on the
            // next render restart.
            asyncTask.cancel( true );
            asyncTask = null;
        }
    }
}
