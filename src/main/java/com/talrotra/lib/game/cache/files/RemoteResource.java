/*
 * One server-listed resource: its relative path and whether it is marked changed, which makes
 * CacheMaintainer reload it even when a local copy exists.
 */
package com.talrotra.lib.game.cache.files;

public final class RemoteResource {
    private final String relativePath;
    private final boolean changed;

    public RemoteResource(final String relativePath, final boolean changed) {
        this.relativePath = relativePath;
        this.changed = changed;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public boolean isChanged() {
        return changed;
    }

    public String toString() {
        return "{" + relativePath + ", changed=" + changed + "}";
    }
}
