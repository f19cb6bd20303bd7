/*
 * Stores pending and sent billing requests through InAppBillingDataAccess, doing all database work
 * on one background thread. The constructor queues a task that opens the database, loads both
 * lists and hands them to the stateRestored callback on that thread. The executor is
 * single-threaded, so later handle calls run after that first task, in the order they were
 * submitted, and find dataAccess already set. shutdown lets the queue drain for a bounded time and
 * then closes the database.
 */
package com.talrotra.lib.billing.core.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talrotra.lib.billing.core.db.InAppBillingDataAccess;
import com.talrotra.lib.billing.core.db.InAppBillingDatabaseHelper;
import com.talrotra.lib.billing.core.db.RawInAppBillingRequest;
import com.talrotra.lib.utils.delegate.Code2;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Controls the state of the service in an asynchronous manner.
 * All operations are performed on an auxiliary "I/O thread" in order
 * to simplify the implementation and remove it from main thread.
 */
final class ServiceStatePersister {

    private final static String LOG_TAG = ServiceStatePersister.class.getName();
    private final static Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Longest time shutdown waits for queued writes, in milliseconds, before interrupting them.
     */
    private final static int MILLISECONDS_TO_ACCOMPLISH_TASKS = 500;

    /**
     * Tasks run one at a time in submission order, so database and dataAccess are used only on
     * this thread, apart from the close in shutdown and finalize.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Both are set by the first queued task and stay null if opening the database fails.
     */
    private SQLiteDatabase database = null;
    private InAppBillingDataAccess dataAccess = null;

    ServiceStatePersister(final Context context, final Code2<ArrayList<RawInAppBillingRequest>, ArrayList<RawInAppBillingRequest>> stateRestored) {

        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (stateRestored == null) {
            throw new IllegalArgumentException("'stateRestored' must be non-null reference");
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    database = new InAppBillingDatabaseHelper(context).getWritableDatabase();
                    dataAccess = new InAppBillingDataAccess(database);

                    ArrayList<RawInAppBillingRequest> pending = dataAccess.loadPendingRequests();
                    ArrayList<RawInAppBillingRequest> sent = dataAccess.loadSentRequests();
                    // The callback runs on the I/O thread, not the caller's, and receives pending
                    // requests first and sent requests second.
                    stateRestored.invoke(pending, sent);
                } catch (SQLiteException e) {
                    LOG.severe("failed to get writable data base");
                    e.printStackTrace();
                } catch (Throwable e) {
                    LOG.severe("unexpected exception");
                    e.printStackTrace();
                }
            }
        });
    }

    void shutdown() {
        try {
            executor.shutdown();
            // If the queue has not drained within 500 ms, shutdownNow interrupts the running task
            // and drops those still waiting.
            if (!executor.awaitTermination(MILLISECONDS_TO_ACCOMPLISH_TASKS, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOG.severe("failed to accomplish all tasks: thread being interrupted");
            executor.shutdownNow();
        } finally {
            // The database is closed whether or not the tasks finished, and the null keeps
            // finalize from closing it a second time.
            if (database != null) {
                database.close();
            }
            database = null;
        }
    }

    /**
     * When add is true the request is stored. When it is false the row is deleted by the request's
     * database id.
     */
    void handlePendingRequest(final BillingService.BillingRequest request, final boolean add) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (add) {
                    dataAccess.addPendingRequest(request);
                } else {
                    dataAccess.removePendingRequest(request.getDbId());
                }
            }
        });
    }

    void handleSentRequest(final BillingService.BillingRequest request, final boolean add) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (add) {
                    dataAccess.addSentRequest(request);
                } else {
                    dataAccess.removeSentRequest(request.getDbId());
                }
            }
        });
    }

    /**
     * Closes the database if shutdown was never called before this object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (database != null) {
            database.close();
        }
    }
}
