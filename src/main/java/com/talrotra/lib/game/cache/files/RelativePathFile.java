/*
 * Pairs a local target file with the relative path it was built from, as CacheMaintainer queues
 * downloads; toString shows both.
 */
package com.talrotra.lib.game.cache.files;

import java.io.File;

public final class RelativePathFile {

    private final File file;
    private final String relativePath;

    public RelativePathFile(final File file, final String relativePath) {
        this.file = file;
        this.relativePath = relativePath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return String
                .format("{relative = %s file = %s}", relativePath, file);
    }

}
