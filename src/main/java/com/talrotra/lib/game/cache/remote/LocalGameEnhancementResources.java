/*
 * Fetches the game resources config file through FileDownloader and parses it into the shared
 * gameplay Config, recording why the fetch failed if it does. obtainStatus does the
 * download-then-parse work. getResourcesSet reads from the same Config instance that obtainStatus
 * loads into. The folder and relative-path getters pass values straight through from
 * RemoteResourcesConfig.
 */
package com.talrotra.lib.game.cache.remote;

import android.content.Context;

import com.talrotra.lib.game.cache.files.FailureKind;
import com.talrotra.lib.game.cache.files.FileDownloader;
import com.talrotra.lib.game.cache.files.RemoteResource;
import com.talrotra.lib.game.cache.files.RemoteResources;
import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.utils.file.FileSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class LocalGameEnhancementResources implements RemoteResources {
    private static final String LOG_TAG = LocalGameEnhancementResources.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private final Context context;
    private final Config localGameplayConfig;
    private final RemoteResourcesConfig filesCacheConfig;

    /**
     * Starts as FAILURE_NONE and is written only in obtainStatus's catch blocks, so a later
     * successful call does not reset an earlier failure.
     */
    private FailureKind failureKind = FailureKind.FAILURE_NONE;

    public LocalGameEnhancementResources(
            final Context context,
            final Config localGameplayConfig,
            final RemoteResourcesConfig filesCacheConfig) {
        // All three collaborators are required, so the methods below never check them for null.
        if (null == context)
            throw new IllegalArgumentException("'context' must be non-null reference");
        if (null == localGameplayConfig)
            throw new IllegalArgumentException("'localGameplayConfig' must be non-null reference");
        if (null == filesCacheConfig)
            throw new IllegalArgumentException("'filesCacheConfig' must be non-null reference");
        this.context = context;
        this.localGameplayConfig = localGameplayConfig;
        this.filesCacheConfig = filesCacheConfig;
    }

    @Override
    public FailureKind getFailureKind() {
        return failureKind;
    }

    @Override
    public ArrayList<RemoteResource> getResourcesSet() {
        // Returns whatever the shared Config currently holds, which is the content parsed by the
        // last obtainStatus call that reached load.
        return localGameplayConfig.getAllResources();
    }

    @Override
    public boolean obtainStatus() {
        // Stays false unless both the download and the parse finish without throwing.
        boolean result = false;
        // trying to load remote configuration of game resources
        final FileDownloader downloader = new FileDownloader(
                filesCacheConfig,
                filesCacheConfig.getResourcesLocalConfigFile(),
                filesCacheConfig.getResourcesConfigRelativeUrl());
        // Steps run in order: the file is downloaded to the local config path first, and only then
        // parsed from that same path.
        try {
            downloader.invoke();
            // config file has been downloaded, so try to parse
            localGameplayConfig.load(context, new FileSource(filesCacheConfig.getResourcesLocalConfigFile()));
            // config file has been downloaded and loaded without errors
            result = true;
        } catch (final IOException e) {
            // An I/O failure in either the download or the parse is reported as a transport
            // failure.
            LOG.warning("io exception during game resources config loading: " + e);
            failureKind = FailureKind.FAILURE_TRANSPORT;
        } catch (final InterruptedException interrupt) {
            LOG.warning("game resources config loading has been interrupted");
            // An interruption of the download is treated as a client-side failure.
            failureKind = FailureKind.FAILURE_CLIENT;
        } catch (final Throwable e) {
            // This catch takes everything else, such as runtime errors thrown while parsing, and
            // also classes it as a client failure.
            LOG.warning("exception during game resources config loading");
            e.printStackTrace();
            failureKind = FailureKind.FAILURE_CLIENT;
        }
        return result;
    }

    @Override
    public File getLocalBaseFolder() {
        return filesCacheConfig.getBaseCacheFolder();
    }

    @Override
    public String getLocalConfigRelativePath() {
        // This is the same relative URL that obtainStatus passes to the downloader.
        return filesCacheConfig.getResourcesConfigRelativeUrl();
    }
}
