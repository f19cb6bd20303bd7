package com.talrotra.lib.ui;

import android.os.Handler;
import android.os.Message;

import com.talrotra.lib.utils.delegate.Code0;

/**
 * Imagine a door which is closed when you enter a place. The door can
 * only be opened by turning three independent levers. After you move all the levers you may go out.
 * Each lever is turned by a handler message: time has passed, preparations finished, data loading finished.
 *
 * Peculiarities
 *  <LI>State of "opened" the barrier may only get once (not more often than once), no reverse</LI>
 */
public final class Barrier implements Handler.Callback
{

    private boolean delegateHasBeenExecuted = false;

    public static final int MESSAGE_TIME_HAS_PASSED = 0;
    public static final int MESSAGE_PREPARATIONS_FINISHED = 1;
    public static final int MESSAGE_DATA_LOADING_FINISHED = 2;





    private boolean timeHasPassed = false;
    private boolean preparationsFinished = false;
    private boolean dataLoadingFinished = false;

    private final Code0 delegate;

    public Barrier( Code0 delegate )
    {
        this.delegate = delegate;
    }

    @Override
    public boolean handleMessage( Message msg )
    {
        // Messages may arrive in any order; other message codes change no flag but are still
        // reported as handled.
        if ( msg.what == MESSAGE_TIME_HAS_PASSED )
        {
            timeHasPassed = true;
        }
        if ( MESSAGE_PREPARATIONS_FINISHED == msg.what )
        {
            preparationsFinished = true;
        }
        if ( MESSAGE_DATA_LOADING_FINISHED == msg.what )
        {
            dataLoadingFinished = true;
        }

        // Flags are never reset, so once all three are set, this flag keeps repeated or late
        // messages from running the delegate again.
        if ( !delegateHasBeenExecuted && timeHasPassed && preparationsFinished && dataLoadingFinished )
        {
            if ( null != delegate )
                delegate.invoke();
            // Set even with a null delegate, so the barrier counts as opened either way.
            delegateHasBeenExecuted = true;
        }

        // Returning true means the Handler's own handleMessage is not called for any message.
        return true;
    }
}
