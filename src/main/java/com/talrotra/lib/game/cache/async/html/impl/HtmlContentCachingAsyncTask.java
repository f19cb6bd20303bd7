/*
 * Refreshes a local HTML content cache on an AsyncTask. doInBackground loads the remote file list
 * with retries and has a CacheMaintainer work out which files to fetch and which to delete. It
 * then submits one download Runnable per file to the shared executor, deletes the stale files, and
 * waits on the loadedFiles monitor to write each new file's MD5 to the cache database. Sub tasks
 * share loadedFiles, tasksRemain and a synchronized issue list with the background thread. Results
 * reach the listener on the UI thread through onPostExecute or onCancelled, which call it
 * directly, so setProgressListener must be called before execute.
 */
package com.talrotra.lib.game.cache.async.html.impl;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.talrotra.lib.core.db.cache.HtmlContentCacheDataAccess;
import com.talrotra.lib.core.db.cache.HtmlContentCacheDatabaseHelper;
import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.files.CacheMaintainer;
import com.talrotra.lib.game.cache.files.FailureKind;
import com.talrotra.lib.game.cache.files.FileDownloader;
import com.talrotra.lib.game.cache.files.RelativePathFile;
import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;
import com.talrotra.lib.game.cache.remote.HtmlContentResources;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.CancellationChecker;
import com.talrotra.lib.utils.NoSdCardException;
import com.talrotra.lib.utils.file.FileAndHash;
import com.talrotra.lib.utils.file.FilesUtils;
import com.talrotra.lib.utils.file.LowOnInternalStorageException;
import com.talrotra.lib.utils.http.WiFiNetworkRequiresSignOnException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads HTML-content resources into local cache.
 * 
 * Basic workflow:
 * 
 * 1. Loads config file with Files List (loadConfig())
 * 
 * 2. Compare Files List from config with locally cached files list (computeDiff()).
 * 
 * 3. Loads those files that are absent locally or modified.
 * 
 * 4. Removes locally cached files that are absent in remote Files List.
 * 
 * 5. Updates DB with cached files MD5-hashes.
 * 
 */
public final class HtmlContentCachingAsyncTask extends AsyncTask<Void, Void, List<FileLoadingIssue>> {

    private static final String LOG_TAG = HtmlContentCachingAsyncTask.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Read timeout handed to every FileDownloader created below, one per file.
     */
    private static final int FILE_DOWNLOAD_TIMEOUT_MILLISECONDS = 30000;
    /**
     * Each file is downloaded at most twice; an IOException on the last attempt goes on to the
     * outer catch blocks that classify it.
     */
    private static final int CONTENT_LOADING_MAX_ATTEMPTS_COUNT = 2;
    /**
     * The remote file list gets up to six loadConfig calls before the task gives up and reports
     * why.
     */
    private static final int CONFIG_LOADING_MAX_ATTEMPTS_COUNT = 6;

    /**
     * Immutable single-issue result returned when cancellation is seen while the config is
     * loading; like the other task-wide issues, it has no file path.
     */
    private static final List<FileLoadingIssue> TASK_CANCELLED = Collections.singletonList(new FileLoadingIssue("",
            CachingIssue.ISSUE_CANCELLED));

    private final Context context;
    private final UsageTracker eventsTracker;
    private final HtmlContentResources remoteHtmlResources;
    private final RemoteResourcesConfig remoteHtmlResourcesConfig;
    /**
     * Futures of submitted downloads, guarded by their own monitor so that cleanUp on another
     * thread never sees the list half-changed while doInBackground adds to it.
     */
    private final ArrayList<Future<?>> subTasks = new ArrayList<Future<?>>();
    /**
     * Downloaded files and their MD5s waiting to be written to the database; its monitor also
     * guards tasksRemain and is the object sub tasks notify.
     */
    private final ArrayList<FileAndHash> loadedFiles = new ArrayList<FileAndHash>();
    private final ExecutorService threadPool;
    private final CancellationChecker cancellationChecker;

    private String login;
    private String password;
    /**
     * Total number of files to download, set once before any sub task is submitted.
     */
    private int tasksCount;
    /**
     * Volatile so onProgressUpdate on the UI thread reads the latest count; writes happen under
     * the loadedFiles lock.
     */
    private volatile int tasksRemain;
    private HtmlContentCachingListener listener = null;

    public HtmlContentCachingAsyncTask(final Activity context, final UsageTracker usageTracker,
            final ExecutorService threadPool, final RemoteResourcesConfig config, final String currentResourcesDigest) {

        if (context == null)
            throw new IllegalArgumentException("'context' must be non-null reference");

        if (usageTracker == null)
            throw new IllegalArgumentException("'usageTracker' must be non-null reference");

        if (threadPool == null)
            throw new IllegalArgumentException("'threadPool' must be non-null reference");

        if (config == null)
            throw new IllegalArgumentException("'config' must be non-null reference");

        // Validates the config on the calling thread, so a bad config fails here and not later in
        // the background.
        config.checkAllFieldsAreNotNull();

        this.context = context;
        this.remoteHtmlResourcesConfig = config;
        this.eventsTracker = usageTracker;
        this.threadPool = threadPool;
        // Handed to HtmlContentResources and to each download so that long operations can stop
        // when the task is cancelled or the running thread is interrupted.
        this.cancellationChecker =  new CancellationChecker() {
            @Override
            public boolean isCancelled() { return taskWasCancelled(); }
        };
        this.remoteHtmlResources = new HtmlContentResources(context, config, currentResourcesDigest, cancellationChecker);
    }

    public void setHttpAuthCredentials(final String login, final String password) {
        this.login = login;
        this.password = password;
    }

    public void setProgressListener(final HtmlContentCachingListener listener) {
        this.listener = listener;
    }

    /**
     * True for a pool thread whose Future was cancelled with interruption by cleanUp, and for any
     * thread once the AsyncTask itself is cancelled.
     */
    private boolean taskWasCancelled() {
        return Thread.currentThread().isInterrupted() || isCancelled();
    }

    /**
     * Interrupts running downloads and drops pending ones; clearing the list makes a second call
     * do nothing. It is reached from both completion callbacks and from the cancel check in
     * processLoadedFiles.
     */
    private void cleanUp() {
        synchronized (subTasks) {
            for (int i = 0, len = subTasks.size(); i < len; ++i) {
                subTasks.get(i).cancel(true);
            }
            subTasks.clear();
        }
    }

    /**
     * The severity name is sent as the event's third argument.
     */
    private void remoteLogError(final String message, final Level severity) {
        // Log errors remotely
        eventsTracker.trackEvent("exception.expected", message, severity.getName());
    }

    private void localLogError(final String message, final Level severity) {
        LOG.log(severity, message);
    }

    /**
     * Logs to both sinks; sub tasks use only localLogError for per-file failures.
     */
    private void logError(final String message, final Level severity) {
        remoteLogError(message, severity);
        localLogError(message, severity);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // One call per finished file, since each sub task publishes progress in its finally block;
        // with 10 files and tasksRemain at 3 the listener gets 7 of 10.
        final int completedTasksCount = tasksCount - tasksRemain;
        listener.progressUpdated(completedTasksCount, tasksCount);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this in place of onPostExecute after cancellation, so in-flight
        // downloads must be stopped here too.
        cleanUp();

        // Log cancellation events remotely
        eventsTracker.trackEvent("app.system", "html cache update cancel", Level.INFO.toString());

        listener.finishedWithIssues(Collections.singleton(CachingIssue.ISSUE_CANCELLED));
    }

    @Override
    protected void onPostExecute(List<FileLoadingIssue> loadingIssues) {
        cleanUp();

        // Only a non-null empty list counts as success; a null list takes the issues branch with
        // an empty set.
        if (loadingIssues != null && loadingIssues.isEmpty()) {
            listener.finishedWell(remoteHtmlResources.getResourcesDigest());
        } else {
            // The set keeps each issue kind once, so five files that all fail with
            // ISSUE_NO_NETWORK give one entry.
            final HashSet<CachingIssue> issues = new HashSet<CachingIssue>();

            if (loadingIssues != null) {
                for (final FileLoadingIssue issue : loadingIssues) {
                    issues.add(issue.getIssue());

                    // Only unknown issues that carry an exception produce an unexpected-exception
                    // event naming its class.
                    if (issue.getIssue() == CachingIssue.ISSUE_UNKNOWN && issue.getExceptionClass() != null) {
                        // Log unknown exceptions remotely
                        eventsTracker.trackEvent("exception.unexpected", "content update exception: " + issue.getExceptionClass());
                    }
                }
            }

            for (final CachingIssue issue : issues) {
                // Log issues remotely
                eventsTracker.trackEvent("exception.expected", "content update issue: " + issue);
            }

            listener.finishedWithIssues(issues);
        }
    }

    @Override
    protected List<FileLoadingIssue> doInBackground(Void... params) {

        // Installs credentials before any network access below.
        setupLoginPassword();

        final CacheMaintainer cacheMaintainer = new CacheMaintainer(remoteHtmlResources);
        // Synchronized list prevents concurrent modification exceptions.
        List<FileLoadingIssue> loadingIssues = Collections.synchronizedList(new ArrayList<FileLoadingIssue>());

        // A declared exception from loadConfig skips the remaining attempts and goes straight to
        // its catch block.
        boolean configLoadingSucceeded = false;
        int attemptsMadeToLoadConfig = 0;

        try {
            // Load server Files List
            while (CONFIG_LOADING_MAX_ATTEMPTS_COUNT > attemptsMadeToLoadConfig && !configLoadingSucceeded) {
                // A false result means this attempt failed; cancellation is checked after every
                // attempt, so a cancel takes effect within one attempt.
                configLoadingSucceeded = cacheMaintainer.loadConfig();
                attemptsMadeToLoadConfig++;
                if (taskWasCancelled()) {
                    LOG.info("html content caching async task has been interrupted");
                    return TASK_CANCELLED;
                }
            }
            // All six attempts failed; handleConfigLoadingError picks one issue that describes
            // why.
            if (!configLoadingSucceeded) {
                handleConfigLoadingError(cacheMaintainer, loadingIssues);
                return loadingIssues;
            }

        } catch (final WiFiNetworkRequiresSignOnException e) {
            logError("wi-fi requires sign-on", Level.INFO);
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_WIFI_NETWORK_REQUIRES_SIGN_ON));
            return loadingIssues;
        }

        catch (final LowOnInternalStorageException e) {
            logError("low on external storage", Level.INFO);
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_NOT_ENOUGH_INTERNAL_SPACE));
            return loadingIssues;
        }

        catch (final NoSdCardException e) {
            logError("no sd card", Level.INFO);
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_NO_SD_CARD));
            return loadingIssues;
        }

        // Load the files that are different locally and on the server
        cacheMaintainer.computeDiff();

        // Setting tasksRemain before any submission ensures processLoadedFiles waits for every
        // file; with no files it stays 0 and no waiting happens.
        final List<RelativePathFile> filesToLoad = cacheMaintainer.getFilesToLoad();
        tasksRemain = tasksCount = filesToLoad.size();

        // Download files
        try {
            // Stops before any download is submitted if cancellation came during computeDiff.
            throwIfInterrupted();

            // Loads a single file.
            for (final RelativePathFile file : filesToLoad) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        FileDownloader httpClient = null;
                        try {
                            // Checked for each file so that unusable storage becomes a
                            // FileNotFoundException that the NO_SD_CARD branch below reports.
                            if (!AndroidSystemUtils.isExternalStorageWritable()) {
                                throw new FileNotFoundException("SD-card is unavailable");
                            }

                            httpClient = new FileDownloader(remoteHtmlResourcesConfig, file.getFile(),
                                    file.getRelativePath(), FILE_DOWNLOAD_TIMEOUT_MILLISECONDS);

                            // Make 2 attempts at downloading the file.
                            for (int iterationNumber = 0; iterationNumber < CONTENT_LOADING_MAX_ATTEMPTS_COUNT; iterationNumber++) {
                                try {
                                    // Downloads the file, observing the shared cancellation
                                    // checker.
                                    httpClient.invoke(1, cancellationChecker);

                                    final String md5 = httpClient.getMD5();

                                    // Locked because processLoadedFiles reads and clears this list
                                    // on the background thread.
                                    synchronized (loadedFiles) {
                                        // Queues the file hash for saving to DB
                                        loadedFiles.add(new FileAndHash(file.getFile(), file.getRelativePath(), md5));
                                    }

                                    break;

                                } catch (IOException e) {
                                    // With two attempts, failure at iteration 0 retries, while
                                    // failure at iteration 1 gives 2 >= 2 and rethrows.
                                    if ((iterationNumber + 1) >= CONTENT_LOADING_MAX_ATTEMPTS_COUNT) {
                                        throw e;
                                    }
                                }
                            }
                        }

                        catch (final InterruptedException e) {
                            // An interrupted download adds no issue, since the task-level
                            // cancellation is reported instead.
                            LOG.info("html content caching sub task has been interrupted");

                            // Don't add to loading issues list.
                        }

                        catch (final FileNotFoundException e) {
                            // FileNotFoundException is classified three ways: storage not writable
                            // gives NO_SD_CARD, a message containing the full remote URL (base URL
                            // plus relative path) gives a server or transport failure, and
                            // anything else is unknown.
                            if (!AndroidSystemUtils.isExternalStorageWritable()) {
                                loadingIssues.add(new FileLoadingIssue(file.getRelativePath(),
                                        CachingIssue.ISSUE_NO_SD_CARD));
                                localLogError(String.format("failed to write %s : %s", file.getFile(), e),
                                        Level.WARNING);

                            } else if (e.getMessage().contains(
                                    remoteHtmlResourcesConfig.getBaseServerUrl() + file.getRelativePath())) {
                                loadingIssues.add(new FileLoadingIssue(file.getRelativePath(),
                                        CachingIssue.ISSUE_SERVER_SIDE_OR_TRANSPORT_FAILURE));
                                localLogError(String.format("failed to load %s : %s", remoteHtmlResourcesConfig
                                        .getBaseServerUrl() + file.getRelativePath(), e), Level.WARNING);

                            } else {
                                loadingIssues.add(new FileLoadingIssue(file.getRelativePath(),
                                        CachingIssue.ISSUE_UNKNOWN, e));
                                localLogError(String.format(
                                        "unexpected IO exception (%s) while loading file %s : %s", e
                                                .getClass(), file.getRelativePath(), e.getMessage()),
                                        Level.WARNING);
                            }
                        }

                        catch (final ConnectException e) {
                            // ConnectException is caught before SocketException, its superclass,
                            // so that refused connections are told apart by whether the device has
                            // a network: no network gives ISSUE_NO_NETWORK, a network gives an
                            // unknown issue.
                            if (AndroidSystemUtils.isConnectedToInternet(context)) {
                                loadingIssues.add(new FileLoadingIssue(file.getRelativePath(),
                                        CachingIssue.ISSUE_UNKNOWN, e));
                                localLogError(String.format(
                                        "unexpected IO exception (%s) while loading file %s : %s", e
                                                .getClass(), file.getRelativePath(), e.getMessage()),
                                        Level.WARNING);
                            } else {
                                loadingIssues.add(new FileLoadingIssue(file.getRelativePath(),
                                        CachingIssue.ISSUE_NO_NETWORK));
                                localLogError(
                                        String.format("failed to download %s : no internet connection",
                                                file.getRelativePath()), Level.WARNING);
                            }

                        } catch (SocketException e) {
                            // Any other socket error counts as a server-side or transport failure.
                            loadingIssues.add(new FileLoadingIssue(file.getRelativePath(),
                                    CachingIssue.ISSUE_SERVER_SIDE_OR_TRANSPORT_FAILURE));
                            localLogError(
                                    String.format("failed to download %s : server-side/transport failure (%s)",
                                            file.getRelativePath(), e.toString()), Level.WARNING);

                        }

                        catch (final IOException e) {
                            // If the FileDownloader constructor threw, httpClient is null and the
                            // length is 0, so only the error message can mark a space problem.
                            final double freeSpaceOnSdCard = AndroidSystemUtils.getFreeSpaceOnSdCard();
                            final int incomingContentLength = (httpClient == null) ? 0 : httpClient
                                    .getIncomingContentLength();

                            // && binds tighter than ||: a known length of 5,000,000 with 1,000,000
                            // free bytes, or the exact no-space message, means the SD card is
                            // full.
                            if (incomingContentLength > 0 && incomingContentLength > freeSpaceOnSdCard
                                    || "no space left on device".equalsIgnoreCase(e.getMessage())) {
                                loadingIssues.add(new FileLoadingIssue(file.getRelativePath(),
                                        CachingIssue.ISSUE_NOT_ENOUGH_SPACE_ON_SD_CARD));
                                localLogError(String.format(
                                        "not enough space for writing file %s of size %d : %s",
                                        file.getRelativePath(), incomingContentLength, e.getMessage()),
                                        Level.WARNING);

                            } else {
                                loadingIssues.add(new FileLoadingIssue(file.getRelativePath(),
                                        CachingIssue.ISSUE_UNKNOWN, e));
                                localLogError(String.format(
                                        "unexpected IO exception (%s) while loading file %s : %s", e
                                                .getClass(), file.getRelativePath(), e.getMessage()),
                                        Level.WARNING);
                            }
                        }

                        finally {
                            // Runs for every outcome, interruption included. Decrementing and
                            // notifying under the lock the waiter holds while it tests tasksRemain
                            // means no wakeup is lost between that test and wait.
                            synchronized (loadedFiles) {
                                --tasksRemain;
                                loadedFiles.notify();
                            }
                            // Posts onProgressUpdate to the UI thread.
                            publishProgress();
                        }
                    }
                };

                // Checked between submissions; the InterruptedException reaches the outer catch,
                // and futures already submitted are cancelled by cleanUp in onPostExecute.
                throwIfInterrupted();

                // Plans loading of a file.
                synchronized (subTasks) {
                    subTasks.add(threadPool.submit(runnable));
                }
            }

            // Delete files that are absent in config
            FilesUtils.bulkDelete(cacheMaintainer.getFilesToDelete(), LOG);

            // Wait for all running tasks to finish remote reading.
            processLoadedFiles(remoteHtmlResources);

            // By now every sub task has run its finally block, so the list holds each per-file
            // issue.
            return loadingIssues;

        } catch (final SQLiteException e) {
            // A database failure while saving hashes is reported as low internal space.
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_NOT_ENOUGH_INTERNAL_SPACE));
            remoteLogError("failed to update db: " + e.getClass().getName(), Level.WARNING);
            e.printStackTrace(System.err);
            return loadingIssues;

        }

        catch (final InterruptedException e) {
            // Cancellation seen while submitting or while waiting for downloads ends up here.
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_CANCELLED));
            LOG.info("html content caching async task has been interrupted");
            return loadingIssues;
        }
    }

    private void handleConfigLoadingError(final CacheMaintainer cacheMaintainer, final List<FileLoadingIssue> loadingIssues) {
        logError("failed to get HTML content files list after " + CONFIG_LOADING_MAX_ATTEMPTS_COUNT + " attempts",
                Level.INFO);
        // The order of tests matters: a failed isGoogleVisible check while a connection is
        // available means connected without internet, no connection means no network, and only
        // then does the maintainer's recorded failure kind decide.
        final boolean connected = AndroidSystemUtils.isGoogleVisible();
        final boolean availableToConnect = AndroidSystemUtils.isConnectedToInternet(context);

        if (!connected && availableToConnect) {
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_CONNECTED_BUT_NO_INTERNET));

        } else if (!availableToConnect) {
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_NO_NETWORK));

        } else if (FailureKind.FAILURE_SERVER == cacheMaintainer.getFailureReason()) {
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_SERVER_SIDE_OR_TRANSPORT_FAILURE));

        } else if (FailureKind.FAILURE_TRANSPORT == cacheMaintainer.getFailureReason()) {
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_SERVER_IS_UNAVAILABLE));

        } else {
            loadingIssues.add(new FileLoadingIssue("", CachingIssue.ISSUE_UNKNOWN));
        }
    }

    private void throwIfInterrupted() throws InterruptedException {
        if (taskWasCancelled()) {
            throw new InterruptedException();
        }
    }

    private void setupLoginPassword() {
        // Plan authentication.
        if (null != password && null != login) {
            // Sets the process-wide default Authenticator, so these credentials answer every later
            // authentication challenge in the process, not only this task's.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(login, password.toCharArray());
                }
            });
        }
    }

    /**
     * Holds the loadedFiles monitor for the whole run; wait releases it so that sub tasks can add
     * hashes and decrement tasksRemain.
     */
    private void processLoadedFiles(final HtmlContentResources cacheStatus) throws InterruptedException {
        synchronized (loadedFiles) {
            // The database is opened only if there are loaded files or running sub tasks.
            if (0 != loadedFiles.size() || 0 != tasksRemain) {
                final SQLiteDatabase db = new HtmlContentCacheDatabaseHelper(context).getWritableDatabase();
                try {
                    final HtmlContentCacheDataAccess dataAccess = new HtmlContentCacheDataAccess(db);
                    // Each notify wakes this loop, which saves what has arrived, so hashes are
                    // written in batches as downloads finish.
                    while (tasksRemain > 0) {
                        // Waits for a sub task to finish.
                        loadedFiles.wait();
                        saveHashesToDB(cacheStatus, dataAccess);
                        // Only AsyncTask cancellation is checked here; cleanUp interrupts the
                        // remaining downloads before the InterruptedException goes to
                        // doInBackground.
                        if (isCancelled()) {
                            cleanUp();
                            throw new InterruptedException();
                        }
                    }
                    // Saves hashes that are already present when the method is entered with
                    // tasksRemain at zero.
                    saveHashesToDB(cacheStatus, dataAccess);
                } finally {
                    // The database is closed whether saving succeeds, fails or is cancelled.
                    db.close();
                }
            }
        }
    }

    /**
     * Must be called with the loadedFiles lock held. The relative path is the file path minus the
     * cache folder prefix: base /c and file /c/a/b.html give /a/b.html.
     */
    private void saveHashesToDB(final HtmlContentResources cacheStatus, final HtmlContentCacheDataAccess dataAccess) {
        final int len = loadedFiles.size();
        for (int i = 0; i < len; ++i) {
            final FileAndHash loadedFileWithMd5 = loadedFiles.get(i);
            final File loaded = loadedFileWithMd5.getFile();
            final String md5 = loadedFileWithMd5.getHash();

            final String cacheBaseFolder = remoteHtmlResourcesConfig.getBaseCacheFolder().getPath();

            // A file outside the cache folder throws IllegalArgumentException.
            if (!loaded.getPath().startsWith(cacheBaseFolder)) {
                throw new IllegalArgumentException(loaded + " is not stored in the cache folder");
            }

            final String relativePath = loaded.getPath().substring(cacheBaseFolder.length());

            dataAccess.addOrUpdateFileHash(cacheStatus.getCachedFile(relativePath), relativePath, md5);
        }
        // Cleared so that the next wakeup writes only entries added since this pass.
        loadedFiles.clear();
    }
}
