/*
 * Runs a cache-download task on a supplied executor, seeded with the digest of the files already
 * cached. It relays the task's events to the caller's listener and to a status-bar progress
 * notification. On success it stores the new content digest, through the provider if one was given
 * or the static helper otherwise. It then checks the downloaded server API version file and
 * reports either success or the version issues. cancel stops the current task and its
 * notification.
 */
package com.talrotra.lib.game.cache.async.html.facade;

import android.app.Activity;

import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.async.html.impl.CachingIssue;
import com.talrotra.lib.game.cache.async.html.impl.ClientServerVersionChecker;
import com.talrotra.lib.game.cache.async.html.impl.HtmlContentCachingAsyncTask;
import com.talrotra.lib.game.cache.async.html.impl.HtmlContentCachingListener;
import com.talrotra.lib.game.cache.async.html.impl.StatusBarProgressReporter;
import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;
import com.talrotra.lib.game.cache.proxy.CachedFilesProvider;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class IncrementalHtmlCacheUpdater implements HtmlCacheUpdater {

    private static final String LOG_TAG = IncrementalHtmlCacheUpdater.class.getName();

    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private final Activity context;

    private final UsageTracker usageTracker;

    private final ExecutorService threadPool;

    private final CachedFilesProvider cachedFilesProvider;

    private final ClientServerVersionChecker clientServerVersionChecker;

    /**
     * Set by run and cleared by cancel; null means there is no task to cancel.
     */
    private HtmlContentCachingAsyncTask contentUpdateTask = null;

    private StatusBarProgressReporter statusBarProgressReporter;

    public IncrementalHtmlCacheUpdater(
            final Activity context,
            final UsageTracker usageTracker,
            final ExecutorService threadPool,
            final int clientVersion
    ) {
        // Without a provider, digests are written through the static CachedFilesProvider helper.
        this(context, usageTracker, threadPool, null, clientVersion);
    }

    public IncrementalHtmlCacheUpdater(
            final Activity context,
            final UsageTracker usageTracker,
            final ExecutorService threadPool,
            final CachedFilesProvider cachedFilesProvider,
            final int clientVersion
    ) {
        if (context == null)
            throw new IllegalArgumentException("'context' must be non-null reference");
        if (usageTracker == null)
            throw new IllegalArgumentException("'usageTracker' must be non-null reference");
        if (threadPool == null)
            throw new IllegalArgumentException("'threadPool' must be non-null reference");
        this.context = context;
        this.threadPool = threadPool;
        this.usageTracker = usageTracker;
        this.cachedFilesProvider = cachedFilesProvider;
        this.statusBarProgressReporter = new StatusBarProgressReporter(context, true);
        this.clientServerVersionChecker = new ClientServerVersionChecker(clientVersion, usageTracker);
    }

    @Override
    public void cancel(){
        // Guarded so that cancel before run, or a second cancel, does nothing.
        if (this.contentUpdateTask != null) {
            this.contentUpdateTask.cancel(true);
            this.contentUpdateTask = null;
            this.statusBarProgressReporter.cancel();
        }
    }

    @Override
    public void run(
            final RemoteResourcesConfig htmlCacheConfig,
            final HtmlCacheUpdaterListener _listener,
            final NotificationConfig notificationConfig
    ){
        if (htmlCacheConfig == null)
            throw new IllegalArgumentException("'htmlCacheConfig' must be non-null reference");
        if (_listener == null)
            throw new IllegalArgumentException("'_listener' must be non-null reference");
        // The current cached-files digest is read statically from the context and handed to the
        // task.
        final String resourcesDigest = CachedFilesProvider.doGetCachedFilesDigest(context);
        this.contentUpdateTask = new HtmlContentCachingAsyncTask(
                context, usageTracker, threadPool, htmlCacheConfig, resourcesDigest);
        this.contentUpdateTask.setProgressListener(new HtmlContentCachingListener() {
            @Override
            public void progressUpdated(final int current, final int total) {
                // The task reports current before total, while the outer listener and the reporter
                // take total first, so the order is swapped here.
                _listener.progressUpdated(total, current);
                statusBarProgressReporter.setProgress(total, current);
            }

            @Override
            public void finishedWell(final String contentDigest) {
                LOG.info("content update finished well");
                statusBarProgressReporter.cancel();
                // The digest is saved before the version check, so it is stored even if the check
                // then reports issues.
                if (cachedFilesProvider == null) {
                    CachedFilesProvider.doUpdateCachedFilesDigest(context, contentDigest);
                } else {
                    cachedFilesProvider.updateCachedFilesDigest(contentDigest);
                }
                final Set<CachingIssue> issues = clientServerVersionChecker
                        .checkServerApiVersion(
                                htmlCacheConfig.getBaseCacheFolder(),
                                Paths.SERVER_API_VERSION_PATH);
                // A null set means the checker found no issue; otherwise the update is reported as
                // failed with those issues.
                if (issues != null) {
                    _listener.finishedWithIssues(issues);
                } else {
                    _listener.finishedWell();
                }
            }

            @Override
            public void finishedWithIssues(final Set<CachingIssue> issues) {
                LOG.info("content update finished with issues");
                _listener.finishedWithIssues(issues);
                statusBarProgressReporter.cancel();
            }
        });
        // The notification is shown only after the task starts and only when a config is given;
        // without one, setProgress calls still reach the reporter.
        this.contentUpdateTask.execute();
        if (notificationConfig != null)
            this.statusBarProgressReporter.report(notificationConfig);
    }
}
