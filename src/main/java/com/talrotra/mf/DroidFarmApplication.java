/*
 * Application subclass whose static block names the auth cookie and routes "com.talrotra" logging
 * to logcat. In onCreate it starts the proxy socket binder, loads the screen config, creates a
 * fixed thread pool and binds to ContentCachingService. Once the service is connected, it passes
 * any stored server credentials to it and asks it to maintain the file cache against the screen
 * config. The config, pool and binder are exposed through getters, with a static shortcut for
 * Activities.
 */
package com.talrotra.mf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.talrotra.lib.game.AuthCookie;
import com.talrotra.lib.game.cache.async.optional.ContentCachingService;
import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;
import com.talrotra.lib.game.cache.proxy.AsyncProxySocketBinder;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.GenericBinder;
import com.talrotra.lib.utils.log.LogCatHandler;
import com.talrotra.mf.util.GameUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.http.auth.UsernamePasswordCredentials;

public class DroidFarmApplication extends Application {

    private static final Logger LOGGER = Logger.getLogger("com.talrotra");

    static {
        // The prefix is built from the name, so the name must be assigned first, which gives
        // "login=".
        AuthCookie.AUTH_COOKIE_NAME = "login";
        AuthCookie.AUTH_COOKIE_PREFIX = AuthCookie.AUTH_COOKIE_NAME + "=";

        // Records under "com.talrotra" go only to LogCatHandler, not also to the parent loggers'
        // handlers.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new LogCatHandler());

        LOGGER.setLevel(GameUtils.LOG_LEVEL);
    }

    private Config gameScreensConfig = null;
    private ExecutorService threadPool = null;
    private final AsyncProxySocketBinder proxySocketBinder = new AsyncProxySocketBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        // Build.VERSION.SDK is a string parsed as an int; below that release, keep-alive is turned
        // off for java.net HTTP connections through the system property.
        if (Integer.parseInt(Build.VERSION.SDK) < AndroidSystemUtils.VERSION_CODE_2_2) {
            System.setProperty("http.keepAlive", "false");
        }

        proxySocketBinder.bindAsync();

        gameScreensConfig = new Config(GameUtils.getOptionalGameDataPath());

        threadPool = Executors.newFixedThreadPool(GameUtils.THREAD_POOL_CAPACITY);

        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // NOP
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The casts assume the binder is a GenericBinder wrapping a ContentCachingService;
                // any other binder throws ClassCastException here.
                ContentCachingService ccs = (ContentCachingService) ((GenericBinder) service).getService();

                UsernamePasswordCredentials serverCredentials =
                        new PreferencesController(DroidFarmApplication.this).getServerCredentials();

                // Without stored credentials, no HTTP auth is set on the service and cache
                // maintenance still starts.
                if (serverCredentials != null) {
                    ccs.setHttpAuthCredentials(serverCredentials.getUserName(), serverCredentials.getPassword());
                }

                RemoteResourcesConfig dw =
                        GameUtils.getFilesCacheConfig(DroidFarmApplication.this);

                // gameScreensConfig is assigned in onCreate before bindService is called, so it is
                // already set when this callback runs.
                ccs.maintainCacheAsync(dw, gameScreensConfig);
            }
        };

        Intent it = new Intent(this, ContentCachingService.class);
        this.bindService(it, conn, Context.BIND_AUTO_CREATE);
    }

    public Config getGameScreensConfig() {
        return gameScreensConfig;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public AsyncProxySocketBinder getProxySocketBinder() {
        return proxySocketBinder;
    }

    /**
     * The cast requires the Activity's Application to be a DroidFarmApplication.
     */
    public static ExecutorService getAppWideThreadPool(Activity context) {
        return ((DroidFarmApplication) context.getApplication()).getThreadPool();
    }
}
