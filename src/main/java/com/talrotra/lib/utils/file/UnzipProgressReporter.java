/*
 * Counts unzipped files and passes each new count, together with the total given at construction,
 * to a ProgressListener.
 */
package com.talrotra.lib.utils.file;

import com.talrotra.lib.utils.delegate.ProgressListener;

public final class UnzipProgressReporter {

    private int filesUnzipped;
    private final int filesInZip;
    private final ProgressListener delegate;

    public UnzipProgressReporter(ProgressListener delegate, int filesInZip) {
        if (delegate == null)
            throw new IllegalArgumentException("'delegate' must be non-null reference");

        this.delegate = delegate;
        this.filesInZip = filesInZip;
    }

    /**
     * Called by FilesUtils.unzip once per extracted file. update receives the total first, then
     * the running count.
     */
    void fileUnzipped() {
        ++ filesUnzipped;
        delegate.update(filesInZip, filesUnzipped);
    }
}
