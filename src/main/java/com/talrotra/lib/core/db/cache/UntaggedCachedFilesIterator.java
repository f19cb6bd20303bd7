/*
 * Wraps another CachedFile iterator and yields only files whose tag is 0, keeping the next match
 * fetched one step ahead. The constructor and every next() call move the wrapped iterator on to
 * the following untagged file.
 */
package com.talrotra.lib.core.db.cache;

import java.util.Iterator;

// skips files with non-zero tag
public final class UntaggedCachedFilesIterator implements Iterator<CachedFile> {

    private final Iterator<CachedFile> wrapped;
    private CachedFile next;

    public UntaggedCachedFilesIterator(Iterator<CachedFile> iterator) {
        wrapped = iterator;
        next = null;
        // Fetching ahead lets hasNext answer without using up an element.
        findNext();
    }

    private void findNext() {
        while (wrapped.hasNext()) {
            CachedFile candidate = wrapped.next();
            if (0 == candidate.getTag()) {
                next = candidate;
                return;
            }
        }
        // Reached when the wrapped iterator runs out, so hasNext becomes false.
        next = null;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public CachedFile next() {
        // Once the files run out this returns null rather than throwing.
        CachedFile result = next;
        findNext();
        return result;
    }

    @Override
    public void remove() {
        // The wrapped iterator is already past the returned element, so removal is not offered.
        throw new UnsupportedOperationException();
    }
}
