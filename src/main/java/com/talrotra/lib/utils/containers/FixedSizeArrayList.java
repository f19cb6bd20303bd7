package com.talrotra.lib.utils.containers;

/**
 * Class use pre-allocated array as storage of elements.
 * Resize of the storage is not supported.
 * Use carefully.
 *
 */
public final class FixedSizeArrayList<T> {
    /**
     * Allocated storage for elements.
     * Array size is immutable.
     */
    private final Object[] store;
    private int size = 0;

    // region constructor

    /**
     * Create new instance
     * @param capacity the maximum size of internal storage of elements
     */
    public FixedSizeArrayList(final int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("'capacity' must be greater or equal zero");
        }

        this.store = new Object[capacity];
    }
    // endregion

    public FixedSizeArrayList reserve(final int value) {
        // This can only lower the size; a value above the current size throws. Slots past the new
        // size keep their old contents.
        if (value > size) {
            throw new IllegalArgumentException(value + " is > " + size);
        }

        size = value;
        return this;
    }

    public void fillWith(FixedSizeArrayList from) {
        if (from == null) {
            throw new IllegalArgumentException("'source' must be non-null reference");
        }

        // Only the source's used elements must fit, so its capacity may exceed this one. Slots
        // past from.size keep their old contents.
        if (from.size > store.length) {
            throw new IllegalArgumentException("source.size > store.length");
        }

        if (from.size > 0) {
            System.arraycopy(from.store, 0, this.store, 0, from.size);
        }

        size = from.size;
    }

    public void add(final T val) {
        if (size >= store.length) {
            throw new IllegalArgumentException("array is full");
        }

        // Appends at index 'size'; throws once size reaches capacity.
        this.store[size++] = val;
    }

    @SuppressWarnings("unchecked")
    public T pop() {
        if (size <= 0) {
            throw new IllegalArgumentException("array is empty");
        }

        // Returns the last element.
        return (T) store[--size];
    }

    public int size() {
        return size;
    }
    public boolean nonEmpty() {
        return size > 0;
    }

    public void clear() {
        size = 0;
        // Clearing the slots drops the references held by the array, not just the count.
        for (int idx = 0; idx < store.length; ++idx) {
            store[idx] = null;
        }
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

        // Shifting keeps element order: [a, b, c] with remove(0) gives [b, c]. Removing the last
        // element only lowers size.
        if (size - 1 != idx) {
            System.arraycopy(store, idx + 1, store, idx, store.length - idx - 1);
        }
        -- size;
    }

    public void removeFirstOccurrence(final T value) {
        for (int idx = 0; idx < size; ++idx) {
            // Matches by reference identity, not equals(). The last element is moved into the
            // hole, so order is not kept.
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
     * <code>pos</code> of this <code>FixedSizeArrayList</code> object.
     *
     * @param pos index of element to replace.
     * @param value what to store.
     */
    public void set(final int pos, final T value) {
        // Bounds are checked against capacity, not size, so positions at or above size are
        // accepted and size does not change.
        if (pos < 0 || store.length <= pos) {
            throw new IllegalArgumentException(pos + "is out of array's range");
        }

        store[pos] = value;
    }

    /**
     * Returns the component at the specified index of this <code>FixedSizeArrayList</code> object.
     *
     * @param pos an index into this <code>FixedSizeArrayList</code> object.
     * @return the component at the specified index
     */
    @SuppressWarnings("unchecked")
    public T get(final int pos) {
        // Like set(), this accepts any position below capacity, including slots past size.
        if (pos < 0 || store.length <= pos) {
            throw new IllegalArgumentException(pos + "is out of array's range");
        }

        return (T) store[pos];
    }
}
