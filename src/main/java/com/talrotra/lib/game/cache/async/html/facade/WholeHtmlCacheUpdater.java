/*
 * Downloads a complete pack of cached HTML resources on a background thread, unpacks it into the
 * cache folder, records every extracted file's hash in the SQLite cache database and then stores
 * the pack's digest. run submits one task to the supplied executor, and that task retries most I/O
 * failures until six attempts are used up. After a successful download it checks the server API
 * version file that came with the pack. Success is reported to the listener on the UI thread
 * through finishedWell; failures and version-check issues are mapped to CachingIssue values and
 * reported through finishedWithIssues. Progress goes to both a status bar notification and the
 * listener, and cancel interrupts the running task.
 */
package com.talrotra.lib.game.cache.async.html.facade;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.talrotra.lib.core.db.cache.HtmlContentCacheDataAccess;
import com.talrotra.lib.core.db.cache.HtmlContentCacheDatabaseHelper;
import com.talrotra.lib.core.exceptions.ContentFormatException;
import com.talrotra.lib.core.exceptions.NoSpaceLeftOnSdCardException;
import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.Timeouts;
import com.talrotra.lib.game.cache.async.html.impl.CachingIssue;
import com.talrotra.lib.game.cache.async.html.impl.ClientServerVersionChecker;
import com.talrotra.lib.game.cache.async.html.impl.StatusBarProgressReporter;
import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;
import com.talrotra.lib.game.cache.proxy.CachedFilesProvider;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.delegate.ProgressListener;
import com.talrotra.lib.utils.file.FileAndHash;
import com.talrotra.lib.utils.file.FilesUtils;
import com.talrotra.lib.utils.file.UnzipProgressReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public final class WholeHtmlCacheUpdater implements HtmlCacheUpdater {

    /**
     * Total number of download attempts, the first one included, allowed for I/O failures other
     * than FileNotFoundException before the last exception is reported.
     */
    private static final int MAX_ATTEMPTS_COUNT = 6;

    private static final String LOG_TAG = WholeHtmlCacheUpdater.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private final Activity context;
    private final ExecutorService threadPool;
    private final CachedFilesProvider cachedFilesProvider;
    private final UsageTracker usageTracker;
    private final ClientServerVersionChecker serverVersionChecker;
    private final StatusBarProgressReporter statusBarProgressReporter;

    /**
     * Holds only the most recently submitted task. A second call to run replaces this reference
     * without cancelling the earlier task, so cancel reaches just the latest one.
     */
    private Future runningTask = null;

    public WholeHtmlCacheUpdater(final Activity context,
                                 UsageTracker usageTracker,
                                 ExecutorService threadPool,
                                 CachedFilesProvider cachedFilesProvider,
                                 int clientApiVersion) {
        this.context = context;
        this.usageTracker = usageTracker;
        this.threadPool = threadPool;
        this.cachedFilesProvider = cachedFilesProvider;

        // The same reporter is shown in run, updated during the download and cancelled when the
        // result is delivered, so all three act on one notification.
        statusBarProgressReporter = new StatusBarProgressReporter(context, false);
        serverVersionChecker = new ClientServerVersionChecker(clientApiVersion, usageTracker);
    }

    @Override
    public void cancel() {
        // Clearing the reference afterwards turns a second cancel into a no-op. cancel(true)
        // interrupts the worker, which then reports ISSUE_CANCELLED if the interrupt surfaces as
        // an InterruptedException.
        if (runningTask != null) {
            statusBarProgressReporter.cancel();
            runningTask.cancel(true);
            runningTask = null;
        }
    }

    @Override
    public void run(final RemoteResourcesConfig htmlCacheConfig,
                    final HtmlCacheUpdaterListener listener,
                    NotificationConfig notificationConfig) {

        LOG.fine("issuing whole html cache loading");

        if (notificationConfig != null) {
            statusBarProgressReporter.report(notificationConfig);
        }

        runningTask = threadPool.submit(new Runnable() {
            @Override
            public void run() {

                LOG.fine("working on background thread");

                Throwable t = null;
                HashSet<CachingIssue> issues = new HashSet<CachingIssue>();
                try {
                    final File baseFolder = htmlCacheConfig.getBaseCacheFolder();
                    // A failed mkdirs is only logged; the download still goes ahead.
                    if (!baseFolder.exists()) {
                        if (!baseFolder.mkdirs()) {
                            LOG.warning("failed to make dir " + baseFolder);
                        }
                    }

                    // A malformed URL throws MalformedURLException, an IOException raised outside
                    // the retry loop, so it reaches the generic IOException branch below without
                    // being retried.
                    URL wholeCacheZipFileUrl = new URL(htmlCacheConfig.getStaticResourcesPackUrl());
                    URL wholeCacheMetaDataFileUrl = new URL(htmlCacheConfig.getStaticResourcesMetaDataUrl());

                    int attemptsCount = 0;
                    IOException ex;
                    // loop to fight with bad connection state
                    do {
                        ++attemptsCount;
                        try {
                            LOG.fine("loading attempt #" + attemptsCount);
                            // The digest is stored only after the files are unzipped and their
                            // hashes committed, so a failed attempt never records the new digest.
                            String cachedFilesDigest = doCacheUpdate(wholeCacheZipFileUrl, wholeCacheMetaDataFileUrl, htmlCacheConfig, listener);

                            updateCacheDigest(cachedFilesDigest);

                            // A null result means the version check found nothing wrong. Returned
                            // issues end the loop without a retry and fall through to the failure
                            // report carrying only those issues.
                            final Set<CachingIssue> serverApiCheckIssues = serverVersionChecker.checkServerApiVersion(htmlCacheConfig.getBaseCacheFolder(),
                                    "rich-client-stuff/server_api.ver");
                            if (serverApiCheckIssues == null) {
                                LOG.fine("success");
                                notifyListenerAboutSuccess(listener);
                                return;
                            } else {
                                issues.addAll(serverApiCheckIssues);
                                break;
                            }
                        } catch (FileNotFoundException e) {
                            // special case - exit method and do not repeat bcs not found
                            throw t = e;
                        } catch (IOException e) {
                            // Only other IOExceptions are retried; the last one is kept so it can
                            // be rethrown once attempts run out. Other exception types thrown by
                            // doCacheUpdate end the task at once.
                            ex = e;
                        }

                        // Checked after each failed attempt, so an interrupt from cancel stops
                        // further retries and is reported as cancelled.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }

                        // For example, if attempt 6 fails with a SocketTimeoutException, 6 <= 6
                        // holds and the exception is rethrown. It is not a SocketException, so it
                        // lands in the generic IOException branch.
                        if (MAX_ATTEMPTS_COUNT <= attemptsCount) {
                            throw ex;
                        }

                        continue;
                    } while (true);
                } catch (FileNotFoundException e) {
                    // An unwritable external storage is blamed first. Otherwise, a message
                    // containing the server's base URL marks a missing remote resource, not a
                    // local file that could not be opened.
                    if (!AndroidSystemUtils.isExternalStorageWritable()) {
                        issues.add(CachingIssue.ISSUE_NO_SD_CARD);
                    } else if (e.getMessage().contains(htmlCacheConfig.getBaseServerUrl())) {
                        issues.add(CachingIssue.ISSUE_SERVER_SIDE_OR_TRANSPORT_FAILURE);
                    } else {
                        issues.add(CachingIssue.ISSUE_UNKNOWN);
                    }
                    t = e;
                } catch (ConnectException e) {
                    // A refused connection counts as ISSUE_NO_NETWORK only when the device reports
                    // no internet connection; otherwise the cause is unknown.
                    issues.add(AndroidSystemUtils.isConnectedToInternet(context) ? CachingIssue.ISSUE_UNKNOWN : CachingIssue.ISSUE_NO_NETWORK);
                    t = e;
                } catch (SocketException e) {
                    issues.add(CachingIssue.ISSUE_SERVER_SIDE_OR_TRANSPORT_FAILURE);
                    t = e;
                } catch (IOException e) {
                    // Space is blamed when getFreeSpaceOnSdCard returns 16384 or less, or when the
                    // message equals "no space left on device" ignoring case. For example, 20000
                    // free with any other message gives ISSUE_UNKNOWN.
                    boolean notEnoughSpaceOnSdCard = AndroidSystemUtils.getFreeSpaceOnSdCard() <= 16384.0
                                || "no space left on device".equalsIgnoreCase(e.getMessage());
                    issues.add(notEnoughSpaceOnSdCard ? CachingIssue.ISSUE_NOT_ENOUGH_SPACE_ON_SD_CARD : CachingIssue.ISSUE_UNKNOWN);
                    t = e;
                } catch (NoSpaceLeftOnSdCardException e) {
                    issues.add(CachingIssue.ISSUE_NOT_ENOUGH_SPACE_ON_SD_CARD);
                    t = e;
                } catch (ContentFormatException e) {
                    issues.add(CachingIssue.ISSUE_SERVER_SIDE_OR_TRANSPORT_FAILURE);
                    t = e;
                } catch (InterruptedException e) {
                    issues.add(CachingIssue.ISSUE_CANCELLED);
                    t = e;
                } catch (Throwable e) {
                    issues.add(CachingIssue.ISSUE_UNKNOWN);
                    t = e;
                }

                // t stays null only when the loop broke on version-check issues, because every
                // catch branch sets it.
                if (t == null) {
                    LOG.info("failed to download zip with game data: " + issues.toString());
                } else {
                    LOG.info("failed to download zip with game data: " + issues.toString() + "; latest exception: " + t.getMessage());
                }
                usageTracker.trackEvent("exception.expected", "zip load failure", issues.toString());

                // The notification is removed before the listener runs, both on the UI thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusBarProgressReporter.cancel();
                        listener.finishedWithIssues(issues);
                    }
                });
            }
        });
    }

    /**
     * Success counterpart of the failure report: it also clears the notification before calling
     * the listener on the UI thread.
     */
    private void notifyListenerAboutSuccess(final HtmlCacheUpdaterListener listener) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusBarProgressReporter.cancel();
                listener.finishedWell();
            }
        });
    }

    private void updateCacheDigest(String cachedFilesDigest) {
        LOG.fine("updating cache digest");
        // falls back to the static update when no provider was set
        if (cachedFilesProvider == null) {
            // The digest passed in is the first token of the metadata file from this download.
            CachedFilesProvider.doUpdateCachedFilesDigest(context, cachedFilesDigest);
        } else {
            cachedFilesProvider.updateCachedFilesDigest(cachedFilesDigest);
        }
    }

    private String doCacheUpdate(final URL wholeCacheZipFileUrl, final URL wholeCacheMetaDataFileUrl, final RemoteResourcesConfig htmlCacheConfig, final HtmlCacheUpdaterListener listener) throws IOException, InterruptedException, NoSuchAlgorithmException, NoSpaceLeftOnSdCardException, ContentFormatException {
        // download meta data (digest, count, size)
        String filesDigest;
        int filesCount;
        // Opening the pack connection sends no request yet. The pack is fetched only at
        // getInputStream, after the metadata checks pass, and the outer finally disconnects it on
        // every path.
        final HttpURLConnection connection = (HttpURLConnection) wholeCacheZipFileUrl.openConnection();
        try {
            LOG.fine("loading meta data");
            final HttpURLConnection metaDataInfoConnection = (HttpURLConnection) wholeCacheMetaDataFileUrl.openConnection();
            try {
                setupConnection(metaDataInfoConnection);
                // The metadata is read as three whitespace-separated tokens. For example, "ab12 3
                // 2048" gives digest "ab12", 3 files and an unpacked size of 2048, which is
                // compared against free space.
                Scanner scanner = new Scanner(metaDataInfoConnection.getInputStream());
                filesDigest = scanner.next(); // digest
                if (filesDigest == null) {
                    throw new ContentFormatException("cache digest", "no-id", "invalid data from server");
                }
                filesCount = scanner.nextInt(); // count
                if (filesCount <= 0) {
                    throw new ContentFormatException("cache files count", "no-id", "invalid data from server (" + filesCount + ")");
                }
                long unpackedCacheSize = scanner.nextLong();
                double spaceLeftOnSdCard = AndroidSystemUtils.getFreeSpaceOnSdCard();
                if (unpackedCacheSize > spaceLeftOnSdCard) {
                    // This exception bypasses the retry loop and is reported as
                    // ISSUE_NOT_ENOUGH_SPACE_ON_SD_CARD.
                    throw new NoSpaceLeftOnSdCardException();
                }
            } catch (NoSuchElementException e) {
                // Missing tokens, or a count or size that is not a number (InputMismatchException
                // is a NoSuchElementException), become a ContentFormatException. That is reported
                // as a server-side failure without a retry.
                throw new ContentFormatException("cache meta data", "no-id", "invalid meta data from server");
            } finally {
                metaDataInfoConnection.disconnect();
            }

            setupConnection(connection);
            // Called on the unzip thread; it stores the latest values and posts runnableReporter
            // to the UI thread only for selected updates.
            ProgressListener progressMediator = new ProgressListener() {
                private static final int NOTIFICATIONS_THROTTLING_RATE = 8; // report every 8th update
                private int current;
                private int max;

                private int updatesCounter = 0;

                private final Runnable runnableReporter = new Runnable() {
                    // Once a report with max equal to current has been shown, later posts are
                    // ignored, so several queued final updates show the end state only once.
                    private boolean endReported = false;

                    @Override
                    public void run() {
                        if (!endReported) {
                            statusBarProgressReporter.setProgress(max, current);
                            listener.progressUpdated(max, current);
                            endReported = max == current;
                        }
                    }
                };

                @Override
                public void update(int max, int current) {
                    this.current = current;
                    this.max = max;
                    // For example, with max 100, posts happen on updates 0, 8, 16, and so on, plus
                    // the update where current reaches 100. With max 8 or less, every update is
                    // posted.
                    if ((updatesCounter % NOTIFICATIONS_THROTTLING_RATE == 0)
                            || (NOTIFICATIONS_THROTTLING_RATE >= max)
                            || (max == current)) {
                        context.runOnUiThread(runnableReporter);
                    }
                    ++updatesCounter;
                }
            };

            UnzipProgressReporter progressReporter = new UnzipProgressReporter(progressMediator, filesCount);
            InputStream zipInputStream = connection.getInputStream();
            LOG.fine("unzipping incoming stream");
            // Each returned entry pairs an extracted file's path relative to the cache folder with
            // its hash.
            ArrayList<FileAndHash> cachedFiles = FilesUtils.unzip(zipInputStream, htmlCacheConfig.getBaseCacheFolder(), progressReporter);

            LOG.fine("caching loaded files into DB");
            HtmlContentCacheDatabaseHelper cacheHelper = new HtmlContentCacheDatabaseHelper(context);
            SQLiteDatabase db = cacheHelper.getWritableDatabase();
            try {
                // All hashes go in one transaction. If any addOrUpdateFileHash throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back, so none of
                // this pack's hashes are kept. The database is closed on every path.
                db.beginTransaction();
                try {
                    HtmlContentCacheDataAccess cacheDA = new HtmlContentCacheDataAccess(db);
                    for (FileAndHash unzippedFileData : cachedFiles) {
                        cacheDA.addOrUpdateFileHash(null, unzippedFileData.getRelativePath(), unzippedFileData.getHash());
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                db.close();
            }
        } finally {
            connection.disconnect();
        }
        return filesDigest;
    }

    /**
     * Both the metadata and pack connections are set up here. A connect or read timeout surfaces
     * as an IOException, which the loop in run retries.
     */
    private void setupConnection(HttpURLConnection connection) {
        connection.setDoInput(true);
        connection.setDoOutput(false);

        connection.setConnectTimeout(Timeouts.CONNECTION_TIMEOUT_MILLISECONDS);
        connection.setReadTimeout(Timeouts.TRANSFER_TIMEOUT_MILLISECONDS);
    }
}
