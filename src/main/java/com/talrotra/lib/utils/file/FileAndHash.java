/*
 * Holds a file together with a relative path and a hash string, all fixed at construction.
 * Equality and hash code depend only on the file, so two instances with the same file but
 * different hashes or paths count as equal.
 */
package com.talrotra.lib.utils.file;

import java.io.File;

public final class FileAndHash {
    private final File file;
    private final String relativePath;
    private final String hash;

    public FileAndHash(final File file,
                       final String relativePath,
                       final String hash) {
        this.file = file;
        this.relativePath = relativePath;
        this.hash = hash;
    }

    public File getFile() {
        return file;
    }

    public String getHash() {
        return hash;
    }

    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public boolean equals(final Object another) {
        // With a null file, this returns false for every argument, including the instance itself.
        return (another instanceof FileAndHash) &&
               (file != null) &&
               (file.equals(((FileAndHash)another).file));
    }

    @Override
    public int hashCode() {
        return file == null ? 0 : file.hashCode();
    }

    @Override
    public String toString() {
        return file == null ? "{null file}" :
                ("{" + file.toString() + ", hash=" + hash + '}');
    }
}
