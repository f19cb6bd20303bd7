package com.talrotra.lib.core.db.cache;

import java.io.File;

/**
 * A row of the HTML cache index: a file's path relative to the cache folder and its hash.
 * The tag marks files the server still lists (0 - not seen).
 */
public final class CachedFile {

    private final long dbId;
    private String hash;
    private String path;
    private int tag;

    public CachedFile(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * Tells whether the file for this path is missing under the given cache folder.
     */
    public boolean notStored(File baseFolder) {
        return !new File(baseFolder, path).exists();
    }
}
