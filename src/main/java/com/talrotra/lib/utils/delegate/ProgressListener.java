package com.talrotra.lib.utils.delegate;

/**
 * A progress update listener.
 *
 **/
public interface ProgressListener {
    /**
     * @param count the count of loaded bytes.
     * @param total the total count of bytes in full resource.
     */
    void update(final int count, final int total);
}
