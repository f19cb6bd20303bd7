/*
 * Resolves request paths to readable files under a local cache directory, rejects paths that
 * resolve outside it, and remembers each resolved CachedFile in a synchronized map. It also keeps
 * a cache digest string in a shared preferences file. The digest can be read and written through
 * an instance or through static helpers that use the same file and key. The header dates for every
 * file served by one provider are fixed when that provider is built.
 */
package com.talrotra.lib.game.cache.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * Provides files from a local cache directory and keeps a digest of the
 * cache in a shared preferences file.
 *
 */
public class CachedFilesProvider {

    private final AssetManager assetManager;
    private final File cacheBase;
    private final String remoteBase;
    private static final String CACHED_FILES_PROVIDER_PREFERENCES = "com.talrotra.lib.game.cache.proxy.CachedFilesProviderPreferences";
    private final SharedPreferences preferences;
    private final HashMap<String, CachedFile> urlsMappingCache = new HashMap<>();
    /**
     * The empty initial value is replaced in the constructor by the stored digest, which is null
     * when none was saved.
     */
    private String cachedFilesDigest = "";
    private static final String RECORD_CACHED_FILES_DIGEST = "digest";
    private final String modificationTime;
    private final String currentTime;

    public CachedFilesProvider(Context context, File cacheBase, String remoteBase) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "'context' must be non-null reference");
        }
        if (remoteBase == null) {
            throw new IllegalArgumentException(
                    "'remoteBase' must be non-null reference");
        }
        if (cacheBase == null) {
            throw new IllegalArgumentException(
                    "'cacheBase' must be non-null reference");
        }

        this.assetManager = context.getAssets();
        this.cacheBase = cacheBase;
        this.remoteBase = remoteBase;

        preferences = context.getSharedPreferences(CACHED_FILES_PROVIDER_PREFERENCES, 0);
        cachedFilesDigest = preferences.getString(RECORD_CACHED_FILES_DIGEST, null);

        // Both timestamps are taken once, so every CachedFile from this provider carries the same
        // Date and Last-Modified values. Last-Modified reflects the cache directory rather than
        // the individual file, and it is the epoch when the directory does not exist, because
        // lastModified then returns 0.
        currentTime = new Date().toGMTString();
        modificationTime = new Date(cacheBase.lastModified()).toGMTString();
    }

    public CachedFile getResourceOrNull(String path) {
        CachedFile cachedFileHolder;
        String localUri;
        if (path == null) {
            cachedFileHolder = null;
        } else {
            localUri = path;
            if (localUri.startsWith(remoteBase)) {
                localUri = localUri.substring(remoteBase.length());
                if (localUri.length() == 0 || '/' != localUri.charAt(0)) {
                    localUri = '/' + localUri;
                }
            }
            // Only found files are stored in the map, so a miss is looked up on disk again on the
            // next call. Lookups and inserts are serialized by the map's lock.
            synchronized (urlsMappingCache) {
                cachedFileHolder = urlsMappingCache.get(localUri);
                if (cachedFileHolder == null) {
                    try {
                        File f = new File(cacheBase, localUri);
                        if (isInsideCacheBase(f) && f.isFile() && f.exists()
                                && f.canRead()) {
                            cachedFileHolder = new CachedFile(assetManager, f, currentTime, modificationTime);
                            urlsMappingCache.put(localUri, cachedFileHolder);
                        }
                    } catch (IOException e) {
                        cachedFileHolder = null;
                    }
                }
            }
        }
        return cachedFileHolder;
    }

    private boolean isInsideCacheBase(File f) throws IOException {
        String base = cacheBase.getCanonicalPath();
        String target = f.getCanonicalPath();
        // The trailing separator stops sibling directories from matching: with base "/data/cache",
        // "/data/cache2/x" is rejected while "/data/cache/x" is accepted. Canonical paths also
        // resolve ".." segments before the prefix test.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Updates a cached files digest and stores the value into shared preferences.
     * @param digest the new digest
     */
    public void updateCachedFilesDigest(String digest) {
        cachedFilesDigest = digest;
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(RECORD_CACHED_FILES_DIGEST, digest);
        // commit writes synchronously, so the digest is stored by the time this method returns.
        edit.commit();
    }

    /**
     * Stores a persistent digest of a files cache into shared preferences.
     * @param context the context to get shared preferences from
     * @param digest the new digest
     */
    public static void doUpdateCachedFilesDigest(Context context, String digest) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "'context' must be non-null reference");
        }
        SharedPreferences preferences = context.getSharedPreferences(CACHED_FILES_PROVIDER_PREFERENCES, 0);

        SharedPreferences.Editor edit = preferences.edit();
        // This writes the same key as the instance method but cannot change the cachedFilesDigest
        // field of an existing provider. That provider's getCachedFilesDigest keeps returning the
        // value it loaded or last set.
        edit.putString(RECORD_CACHED_FILES_DIGEST, digest);
        edit.commit();
    }

    /**
     * Provides a persistent digest of a files cache.
     * Can be null if it wasn't stored before.
     * @param context the context to get shared preferences from
     */
    public static String doGetCachedFilesDigest(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "'context' must be non-null reference");
        }
        SharedPreferences preferences = context.getSharedPreferences(CACHED_FILES_PROVIDER_PREFERENCES, 0);
        return preferences.getString(RECORD_CACHED_FILES_DIGEST, null);
    }

    public String getCachedFilesDigest() {
        return cachedFilesDigest;
    }
}
