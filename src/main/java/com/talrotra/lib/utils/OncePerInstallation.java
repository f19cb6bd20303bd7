/*
 * Runs a task at most once by keeping a boolean flag in a private SharedPreferences file, under
 * the key "once_per_installation_" plus the caller's unique name. runSync and runAsync both check
 * the flag with hasNotRanYet() and commit it as true before starting the task. runAsync keeps the
 * executor's Future under futureLock until the task ends. cancel() uses that Future to interrupt a
 * pending run and reset the flag, so a later call runs the task again.
 */
package com.talrotra.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrotra.lib.utils.delegate.Code0;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Class contains convenient routine for launching any code with the restriction: run
 * once per application installation. While the application remains installed, this kind of
 * routine will be executed only once. When the application is reinstalled, all the stored
 * once-per-installation calls become available again.
 * 
 */
public final class OncePerInstallation {
    
    
    /**
     * One preferences file holds the records of every instance; each record is told apart only by
     * its key.
     */
    private static final String PREFERENCES_FILE = "com.talrotra.lib.utils.OncePerInstallation";
    
    private static final String LOG_TAG = OncePerInstallation.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);
    
    
    private final SharedPreferences preferences;
    
    /**
     * Two instances built with the same unique name share this key and therefore share one flag.
     */
    private final String preferenceRecordUid;
    private final Object futureLock = new Object();
    
    /**
     * Non-null only between submitting an async task and its end or cancellation; always read and
     * written under futureLock.
     */
    private Future<?> future = null;
    
    
    public OncePerInstallation(final Context context, final String uniqueName) {
        super();
        
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }
        
        if (uniqueName == null) {
            throw new IllegalArgumentException("'uniqueName' must be non-null reference");
        }
        
        // For example, the unique name "intro" gives the key "once_per_installation_intro".
        preferenceRecordUid = "once_per_installation_" + uniqueName;
        preferences = context.getSharedPreferences(PREFERENCES_FILE
                , android.content.Context.MODE_PRIVATE);
    }

    
    
    public boolean hasNotRanYet() {
        // A missing key defaults to false, so this returns true until a run has committed true.
        return !preferences.getBoolean(preferenceRecordUid, false);
    }
    
    
    
    private void saveExecutionStatusToPreferences(final boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(preferenceRecordUid, value);
        // commit() writes synchronously, so the flag is stored before the caller goes on to start
        // the task.
        editor.commit();
    }
    
    
    
    
    public boolean runSync(final Code0 task) {
        if (task == null) {
            throw new IllegalArgumentException("'task' must be non-null reference");
        }
        
        if (hasNotRanYet()) {
            // The flag is set before invoking the task, so a task that throws still counts as run,
            // and its exception reaches the caller.
            saveExecutionStatusToPreferences(true);
            
            task.invoke();
            return true;
        }
        
        return false;
    }
    
    
    

    public void runAsync(final ExecutorService threadPool, final Code0 task
            , final Code0 onCompletion) {
        // Delegates with no onActualRun callback.
        runAsync(threadPool, task, onCompletion, null);
    }
    
    

    public void runAsync(final ExecutorService threadPool, final Code0 task
            , final Code0 onCompletion, final Code0 onActualRun) {
        if (threadPool == null) {
            throw new IllegalArgumentException("'threadPool' must be non-null reference");
        }
        
        if (task == null) {
            throw new IllegalArgumentException("'task' must be non-null reference");
        }
        
        if (hasNotRanYet()) {
            saveExecutionStatusToPreferences(true);
            
            // Called on the caller's thread, before the task is submitted to the pool.
            if (onActualRun != null) {
                onActualRun.invoke();
            }
            
            synchronized (futureLock) {
                future = threadPool.submit(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            task.invoke();
                        } finally {
                            // Clearing the Future in finally means cancel() does nothing once the
                            // task has ended, even if it threw; onCompletion below runs only when
                            // the task returns normally.
                            synchronized (futureLock) {
                                future = null;
                            }
                        }
                        notifyCompletion(onCompletion);
                    }
                    
                });
            }
        } else {
            LOG.info(preferenceRecordUid + " has already been executed");
            
            // When the task already ran, onCompletion is called synchronously on the caller's
            // thread.
            notifyCompletion(onCompletion);
        }
    }
    
    
    
    private void notifyCompletion(final Code0 onCompletion) {
        if (onCompletion != null) {
            LOG.info(preferenceRecordUid + ": executing on-completion routine");
            
            onCompletion.invoke();
        }
    }
    
    
    
    public void cancel() {
        synchronized (futureLock) {
            if (future != null) {
                LOG.info(preferenceRecordUid + " has been cancelled");
                
                // cancel(true) interrupts the worker if the task has already started; committing
                // false afterwards lets the next runSync or runAsync execute it again.
                future.cancel(true);
                future = null;
                
                saveExecutionStatusToPreferences(false);
            }
        }
    }

    
}
