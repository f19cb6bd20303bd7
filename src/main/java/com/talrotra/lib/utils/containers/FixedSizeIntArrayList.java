package com.talrotra.lib.utils.containers;

/**
 * Class use pre-allocated array as storage of elements.
 * Resize of the storage is not supported.
 * Use carefully.
 *
 */
public final class FixedSizeIntArrayList {

    /**
     * Allocated storage for elements.
     * Array size is immutable.
     */
    private final int[] store;

    private int size = 0;

    // region constructor

    /**
     * Create new instance
     * @param capacity the maximum size of internal storage of elements
     */
    public FixedSizeIntArrayList(final int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("'capacity' must be greater or equal zero");
        }

        this.store = new int[capacity];
    }
    // endregion


    public void fillWith(FixedSizeIntArrayList from) {
        if (from == null) {
            throw new IllegalArgumentException("'source' must be non-null reference");
        }

        if (from.size > store.length) {
            throw new IllegalArgumentException("source.size > store.length");
        }

        // Only the source's used values must fit; its capacity may be larger. Values past
        // from.size keep their old contents.
        if (from.size > 0) {
            System.arraycopy(from.store, 0, this.store, 0, from.size);
        }

        size = from.size;
    }

    public void add(final int val) {
        if (size >= store.length) {
            throw new IllegalArgumentException("array is full");
        }

        this.store[size++] = val;
    }

    public int pop() {
        if (size <= 0) {
            throw new IllegalArgumentException("array is empty");
        }

        return store[--size];
    }

    public int size() {
        return size;
    }
    public boolean nonEmpty() {
        return size > 0;
    }

    public void clear() {
        // Values stay in the array; they just fall outside the used range.
        size = 0;
    }

    /**
     * Removes element at 'idx' position without memory allocation:
     * none of new arrays are allocated for performing the operation.
     *
     * @param idx the index of an element for removal.
     */
    public void remove(final int idx) {
        if ((idx < 0) || (idx >= size)) {
            throw new IllegalArgumentException("invalid index '" + idx + "'");
        }

        if (size - 1 != idx) {
            // Shifting keeps order: [5, 6, 7] with remove(0) gives [6, 7]. Removing the last value
            // only lowers size.
            System.arraycopy(store, idx + 1, store, idx, store.length - idx - 1);
        }
        -- size;
    }

    public void removeFirstOccurrence(final int value) {
        for (int idx = 0; idx < size; ++idx) {
            // Only the first equal value is removed. The last value fills the hole, so [1, 2, 3]
            // minus 1 gives [3, 2].
            if (value == store[idx]) {
                if (idx < size - 1) {
                    store[idx] = store[size - 1];
                }
                pop();

                break;
            }
        }
    }

    /**
     * Sets the the object <code>value</code> to be the component at position
     * <code>pos</code> of this <code>FixedSizeIntArrayList</code> object.
     *
     * @param pos index of element to replace.
     * @param value what to store.
     */
    public void set(final int pos, final int value) {
        // Bounds are checked against capacity, not size; size is not changed by this.
        if (pos < 0 || store.length <= pos) {
            throw new IllegalArgumentException(pos + "is out of array's range");
        }

        store[pos] = value;
    }

    /**
     * Returns the component at the specified index of this <code>FixedSizeIntArrayList</code> object.
     *
     * @param pos an index into this <code>FixedSizeIntArrayList</code> object.
     * @return the component at the specified index
     */
    public int get(final int pos) {
        // Positions at or above size but below capacity are accepted.
        if (pos < 0 || store.length <= pos) {
            throw new IllegalArgumentException(pos + "is out of array's range");
        }

        return store[pos];
    }
}
