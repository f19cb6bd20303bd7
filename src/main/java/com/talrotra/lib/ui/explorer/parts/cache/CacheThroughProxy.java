/*
 * Runs a local HTTP proxy in front of the game host and rewrites URLs between the game host and
 * the proxy's local address. A constructor first builds the cache provider and the optional pages
 * preloader. instantiateProxy then wires both into an HttpProxy on the given server socket and
 * registers listeners that forward auth-cookie changes and content digest mismatches to the
 * GameExplorerController on the UI thread. If the proxy cannot be created, httpProxy stays null
 * and the URL methods return their input as a string. shutdown saves preloader statistics and
 * drops the proxy, and restartProxyIfStopped rebuilds whatever is missing.
 */
package com.talrotra.lib.ui.explorer.parts.cache;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.proxy.AuthCookieChangeListener;
import com.talrotra.lib.game.cache.proxy.Boosters;
import com.talrotra.lib.game.cache.proxy.CachedFilesProvider;
import com.talrotra.lib.game.cache.proxy.ContentDigestMismatchListener;
import com.talrotra.lib.game.cache.proxy.HttpProxy;
import com.talrotra.lib.game.cache.proxy.MediatorsBuilder;
import com.talrotra.lib.game.cache.proxy.NullCache;
import com.talrotra.lib.game.cache.proxy.PagesPreloader;
import com.talrotra.lib.game.cache.proxy.PagesPreloaderParams;
import com.talrotra.lib.utils.OncePerInstallation;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.http.Host;
import com.talrotra.lib.utils.http.UriUtils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class CacheThroughProxy {
    // Delay in milliseconds before a cookie change is passed on to the controller.
    private final static int COOKIES_SYNC_MAGIC_DELAY = 500;
    private final static String LOG_TAG = CacheThroughProxy.class.getName();
    private final static Logger LOG = Logger.getLogger(LOG_TAG);
    /**
     * Null after a failed creation or after shutdown; every method here checks it before use, and
     * restartProxyIfStopped recreates it.
     */
    private HttpProxy httpProxy;
    private final Activity context;
    private final Host gameHost;
    private final String gameServerUrl;
    private ServerSocket proxyGateSocket;
    private final CachedFilesProvider cachedFilesProvider;
    private PagesPreloader pagesPreloader;
    private UsageTracker usageTracker = null;
    private PagesPreloaderParams preloaderParams = null;
    private final int localizedStringProxyCreationFailure;
    /**
     * Scratch buffer handed to UriUtils by overrideUri, unOverrideUrl and overridePort, so one
     * instance is reused across calls.
     */
    private final StringBuilder uriFormatter = new StringBuilder();
    /**
     * Read only when a posted listener task runs, so it may be set after construction; events that
     * arrive while it is null are dropped.
     */
    private GameExplorerController gameExplorerController = null;
    private String urlForHttpErrors;
    /**
     * Cleared by doNotOverrideUris. overrideUri, unOverrideUrl and both isOverriden checks consult
     * it; overridePort does not.
     */
    private boolean overrideUris = true;


    /**
     * Caching constructor: builds the cache provider under baseCacheFolder for the game server
     * URL, then the preloader (which uses usageTracker), then the proxy. The proxy must come last
     * because its Boosters take both the provider and the preloader.
     */
    CacheThroughProxy(Activity context, UsageTracker usageTracker, ExecutorService threadPool, ServerSocket proxyGate,
                      Host gameHost, PagesPreloaderParams preloaderParams, String baseCacheFolder,
                      int stringIdProxyCreationFailureMessage, String urlForHttpErrors) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }
        if (gameHost == null) {
            throw new IllegalArgumentException("'remoteGameHost' must be non-null reference");
        }

        this.context = context;
        this.usageTracker = usageTracker;
        this.gameHost = gameHost;
        this.gameServerUrl = gameHost.getUrl();
        final File baseCacheFolderAsFile = new File(baseCacheFolder);
        cachedFilesProvider = new CachedFilesProvider(context, baseCacheFolderAsFile, gameServerUrl);
        this.proxyGateSocket = proxyGate;
        this.preloaderParams = preloaderParams;
        this.localizedStringProxyCreationFailure = stringIdProxyCreationFailureMessage;
        this.urlForHttpErrors = urlForHttpErrors;

        createPagesPreloader(threadPool, preloaderParams);

        instantiateProxy(threadPool);
    }

    /**
     * Cache-less constructor: a NullCache serves as the cache provider, no preloader is made, and
     * usageTracker, preloaderParams and urlForHttpErrors stay null. As a result,
     * restartProxyIfStopped never creates a preloader for this instance either.
     */
    CacheThroughProxy(Activity context, ExecutorService threadPool, ServerSocket proxyGate,
                      Host gameHost, int stringIdProxyCreationFailureMessage) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }
        if (gameHost == null) {
            throw new IllegalArgumentException("'gameHost' must be non-null reference");
        }
        if (proxyGate == null) {
            throw new IllegalArgumentException("'localHost' must be non-null reference");
        }

        this.context = context;
        this.gameHost = gameHost;
        this.gameServerUrl = gameHost.getUrl();
        this.cachedFilesProvider = new NullCache(context, new File("some invalid path"), "another invalid path");
        this.proxyGateSocket = proxyGate;
        this.localizedStringProxyCreationFailure = stringIdProxyCreationFailureMessage;

        createPagesPreloader(threadPool, null);

        instantiateProxy(threadPool);
    }

    void doNotOverrideUris() {
        overrideUris = false;
    }

    /**
     * Builds the proxy around the shared cache provider and preloader; the game host is both the
     * target and the initial proxied host, which overrideUri later changes per subdomain.
     */
    private void instantiateProxy(ExecutorService threadPool) {
        if (threadPool == null) {
            throw new IllegalArgumentException("'threadPool' must be non-null reference");
        }

        try {
            final MediatorsBuilder mediatorsBuilder = new MediatorsBuilder();
            mediatorsBuilder.setBoosters(new Boosters(cachedFilesProvider, pagesPreloader));
            mediatorsBuilder.setGameHost(gameHost);
            mediatorsBuilder.setProxiedHost(gameHost);
            mediatorsBuilder.setUrlForErrors(urlForHttpErrors);
            httpProxy = new HttpProxy(proxyGateSocket, mediatorsBuilder, threadPool);
            httpProxy.setCookieCacheListener(new AuthCookieChangeListener() {
                @Override
                public void authCookieHasChanged(final String newAuthCookie, final String oldAuthCookie) {
                    LOG.info("cookie has changed: notifying listener on UI thread");
                    // Posted to the main looper with a 500 ms delay; the controller is read when
                    // the task runs, not when the cookie changes.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (gameExplorerController != null) {
                                    gameExplorerController.handleCookieChange(newAuthCookie, oldAuthCookie);
                            }
                        }
                    }, COOKIES_SYNC_MAGIC_DELAY);
                }
            });
            httpProxy.setBackgroundCacheExpiredListener(new ContentDigestMismatchListener() {
                @Override
                public void contentDigestChanged(final String newDigest, final String causeUrl) {
                    LOG.info(String.format("content digest has changed (url: %s new: %s): notifying listener on UI thread",
                                    causeUrl, newDigest));
                    // Digest mismatches go to the UI thread without delay, and the thread pool
                    // given to instantiateProxy is passed on to the controller.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gameExplorerController != null) {
                                    gameExplorerController.handleCacheDigestMismatch(threadPool, causeUrl);
                            }
                        }
                    });
                }
            });
        } catch (IOException e) {
            // On failure the instance stays usable: httpProxy is null, so the URL methods pass
            // their input through and restartProxyIfStopped can retry. The user sees the
            // configured message as a long toast.
            LOG.severe("failed to create cache");
            e.printStackTrace();
            httpProxy = null;
            final String message = context.getString(localizedStringProxyCreationFailure);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null params sets pagesPreloader to null, which Boosters then receive and which shutdown
     * and abortCurrentSessions skip.
     */
    private void createPagesPreloader(final ExecutorService threadPool, final PagesPreloaderParams params) {
        if (params != null) {
            pagesPreloader = new PagesPreloader(usageTracker, threadPool, params);
            // The transitions table is loaded through OncePerInstallation under a fixed key, and
            // the result of runSync decides whether saved statistics are also loaded. Without a
            // transitions file, the flag stays false and statistics are always loaded.
            final OncePerInstallation oncePerInstallation = new OncePerInstallation(context, "pages_preloader_default_statistics_load");
            boolean sameVersionIsAlreadyLoaded = false;

            if (params.getTransitionsProbabilityFile() != null) {
                sameVersionIsAlreadyLoaded = oncePerInstallation.runSync(new Code0() {
                    @Override
                    public void invoke() {
                        pagesPreloader.loadTransitionsTable(params.getTransitionsProbabilityFile(), context.getResources());
                    }
                });
            }

            if (!sameVersionIsAlreadyLoaded) {
                pagesPreloader.loadStatistics(context);
            }
        } else {
            pagesPreloader = null;
        }
    }

    /**
     * Stops the proxy and saves preloader statistics but keeps the preloader, so a later
     * restartProxyIfStopped only rebuilds the proxy.
     */
    public void shutdown() {
        if (httpProxy != null) {
            httpProxy.shutdown();
            httpProxy = null;
        }
        if (pagesPreloader != null) {
            pagesPreloader.saveStatistics(context);
        }
    }

    public void setGameExplorerController(GameExplorerController gameActivityController) {
        this.gameExplorerController = gameActivityController;
    }

    /**
     * Returns "" for null. URIs on the game host or any of its subdomains, and proxy-host
     * URIs on another port, are moved onto the current proxy URL, keeping everything after the
     * authority.
     */
    public String overrideUri(Uri sourceUri) {
        final String resultString;

        if (sourceUri == null) {
            resultString = "";
        } else if (httpProxy == null || !overrideUris) {
            resultString = sourceUri.toString();
        } else {
            String result;
            // A host matches if it equals the game host name or ends with a dot plus that name; a
            // host that only shares the trailing letters, without the dot, does not match.
            if (sourceUri.getHost() != null && (sourceUri.getHost().equals(gameHost.getName())
                    || sourceUri.getHost().endsWith("." + gameHost.getName()))) {
                // Changes the proxied host held by the shared httpProxy before the URI is rebuilt.
                httpProxy.setProxiedHost(sourceUri.getHost());
                result = httpProxy.getUrl() + UriUtils.getAllExceptAuthority(uriFormatter, sourceUri);
            } else if (httpProxy.getHost().equals(sourceUri.getHost()) && sourceUri.getPort() != httpProxy.getPort()) {
                result = httpProxy.getUrl() + UriUtils.getAllExceptAuthority(uriFormatter, sourceUri);
            } else {
                result = sourceUri.toString();
            }

            resultString = result;
        }

        return resultString;
    }

    /**
     * Reverses overrideUri for any URL on the proxy host, whatever its port: the authority is
     * replaced by gameServerUrl, so a URL first reached through a subdomain comes back on the main
     * game host.
     */
    public String unOverrideUrl(String urlToModify) {
        String result = urlToModify;

        if (httpProxy != null && urlToModify != null && overrideUris) {
            final Uri modifiedUri = Uri.parse(urlToModify);

            if (httpProxy.getHost().equals(modifiedUri.getHost())) {
                result = gameServerUrl + UriUtils.getAllExceptAuthority(uriFormatter, modifiedUri);
            }
        }

        return result;
    }

    /**
     * Matches on host only, so any port on the proxy host counts; false whenever rewriting is off
     * or the proxy is down.
     */
    public boolean isOverridenUri(Uri uri) {
        return uri != null && httpProxy != null && httpProxy.getHost().equals(uri.getHost()) && overrideUris;
    }

    /**
     * Moves any URI onto the proxy, whatever its host, keeping everything after the authority. A
     * null URI yields the bare proxy URL, or "" when there is no proxy.
     */
    public String overridePort(Uri sourceUri) {
        final String resultUri;

        if (httpProxy == null) {
            resultUri = (sourceUri == null) ? "" : sourceUri.toString();
        } else {
            final String proxyUrl = httpProxy.getUrl();

            if (sourceUri == null) {
                resultUri = proxyUrl;
            } else {
                final String path = UriUtils.getAllExceptAuthority(uriFormatter, sourceUri);
                resultUri = proxyUrl + path;
            }
        }

        return resultUri;
    }

    /**
     * Same as isOverridenUri but also requires a port other than the proxy's, which is the case
     * the second branch of overrideUri rewrites.
     */
    public boolean isOverridenUriWithDifferentPort(Uri source) {
        return source != null
                && (httpProxy != null)
                && (overrideUris)
                && (source.getPort() != httpProxy.getPort())
                && (httpProxy.getHost().equals(source.getHost()));
    }

    /**
     * Breaks open connections and cancels preloads, but keeps httpProxy and the preloader.
     */
    public void abortCurrentSessions() {
        if (httpProxy != null) {
            httpProxy.breakAllConnections();
        }
        if (pagesPreloader != null) {
            pagesPreloader.cancelRunningTasks();
        }
    }

    public CachedFilesProvider getCachedFilesProvider() {
        return cachedFilesProvider;
    }

    /**
     * Recreates only the missing pieces, the preloader first because instantiateProxy hands it to
     * the new Boosters; if creation fails again, httpProxy stays null.
     */
    public void restartProxyIfStopped(ExecutorService threadPool) {
        if (threadPool == null) {
            throw new IllegalArgumentException("'threadPool' must be non-null reference");
        }
        if (pagesPreloader == null) {
            createPagesPreloader(threadPool, preloaderParams);
        }
        if (this.httpProxy == null) {
            instantiateProxy(threadPool);
        }
    }
}
