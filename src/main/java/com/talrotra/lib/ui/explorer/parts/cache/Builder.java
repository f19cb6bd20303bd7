/*
 * Collects the settings for a CacheThroughProxy through chained setters and builds it in make(),
 * which checks that the required ones were set and picks a constructor by mode. Context, thread
 * pool, local server socket, game host and a nonzero failure-message string id are required in
 * every mode. The usage tracker is required only in PROXY_WITH_CACHE mode, and only that mode
 * passes the tracker, preloader params, cache folder and error URL on. Setters may be called in
 * any order and overwrite earlier values, and each make() call constructs a new proxy.
 */
package com.talrotra.lib.ui.explorer.parts.cache;

import android.app.Activity;

import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.proxy.PagesPreloaderParams;
import com.talrotra.lib.utils.http.Host;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;

public final class Builder {
    private Host gameHost;
    private ExecutorService threadPool;
    private UsageTracker usageTracker;
    private ServerSocket localHost;
    private String baseCacheFolder;
    /**
     * Android string resource id shown in a toast if the proxy cannot be created; 0 counts as not
     * set.
     */
    private int stringIdProxyCreationFailureMessage;
    private Activity context;
    private PagesPreloaderParams preloaderParams;
    private String urlForHttpErrors;
    /**
     * Stays PROXY_WITH_CACHE unless setMode is called; setMode(null) also falls into the caching
     * branch in make(), because null matches neither of the other two modes.
     */
    private Mode proxyMode = Mode.PROXY_WITH_CACHE;


    public CacheThroughProxy make() {
        if (context == null) {
            throw new IllegalStateException("'context' has not been set");
        }
        if (threadPool == null) {
            throw new IllegalStateException("'threadPool' has not been set");
        }
        if (localHost == null) {
            throw new IllegalStateException("'localHost' has not been set");
        }
        if (gameHost == null) {
            throw new IllegalStateException("'gameHost' has not been set");
        }
        if (stringIdProxyCreationFailureMessage == 0) {
            throw new IllegalStateException("'stringIdProxyCreationFailureMessage' has not been set");
        }

        CacheThroughProxy proxy;

        // DO_NOT_PROXY still starts the proxy on the socket, but turns off URI rewriting, so
        // overrideUri and unOverrideUrl hand URLs back unchanged.
        if (proxyMode == Mode.DO_NOT_PROXY) {
            proxy = new CacheThroughProxy(
                    context, threadPool, localHost, gameHost, stringIdProxyCreationFailureMessage
            );
            proxy.doNotOverrideUris();
        } else if (proxyMode == Mode.TUNNELING_PROXY) {
            // Tunneling uses the same cache-less constructor but keeps rewriting on.
            proxy = new CacheThroughProxy(
                    context, threadPool, localHost, gameHost, stringIdProxyCreationFailureMessage
            );
        } else {
            if (usageTracker == null) {
                throw new IllegalStateException("'usageTracker' has not been set");
            }
            // baseCacheFolder and preloaderParams are passed on without checks; a null
            // preloaderParams leaves the proxy without a pages preloader.
            proxy = new CacheThroughProxy(
                    context, usageTracker, threadPool, localHost, gameHost, preloaderParams, baseCacheFolder,
                    stringIdProxyCreationFailureMessage, urlForHttpErrors
            );
        }

        return proxy;
    }

    public Builder setContext(Activity context) {
        this.context = context;
        return this;
    }

    public Builder setUsageTracker(UsageTracker usageTracker) {
        this.usageTracker = usageTracker;
        return this;
    }

    public Builder setThreadPool(ExecutorService threadPool) {
        this.threadPool = threadPool;
        return this;
    }

    public Builder setLocalHost(ServerSocket localHost) {
        this.localHost = localHost;
        return this;
    }

    public Builder setGameHost(Host gameHost) {
        this.gameHost = gameHost;
        return this;
    }

    public Builder setBaseCacheFolder(String baseCacheFolder) {
        this.baseCacheFolder = baseCacheFolder;
        return this;
    }

    public Builder setStringIdProxyCreationFailureMessage(int stringIdProxyCreationFailureMessage) {
        this.stringIdProxyCreationFailureMessage = stringIdProxyCreationFailureMessage;
        return this;
    }

    public Builder setPreloaderParams(PagesPreloaderParams preloaderParams) {
        this.preloaderParams = preloaderParams;
        return this;
    }

    public Builder setUrlForHttpErrors(String urlForHttpErrors) {
        this.urlForHttpErrors = urlForHttpErrors;
        return this;
    }

    public Builder setMode(Mode mode) {
        proxyMode = mode;
        return this;
    }

    public static enum Mode {
        PROXY_WITH_CACHE,
        TUNNELING_PROXY,
        DO_NOT_PROXY
    }
}
