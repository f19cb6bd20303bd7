/*
 * Shows the message of each reported scene exception as a long toast, ignoring the exception
 * object; other events are no-ops.
 */
package com.talrotra.lib.scene;

import android.app.Activity;
import android.widget.Toast;

public final class ShowToastOnError extends NullSceneListener
{
    private final Activity context;

    public ShowToastOnError( Activity context )
    {
        if ( context == null )
            throw new IllegalArgumentException( "'context' must be non-null reference" );

        this.context = context;
    }

    @Override
    public void onException( final Exception error, final String message )
    {
        // onException may be called off the main thread, and a Toast has to be shown from the UI
        // thread, so the call is posted there.
        context.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText( context, message , Toast.LENGTH_LONG ).show();
            }
        } );
    }
}
