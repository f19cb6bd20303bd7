package com.talrotra.lib.utils.containers;

import java.util.ArrayList;

/**
 * Just an utility class to clean {@link ArrayList} of invalid elements.
 *
 * The implementation is optimized to remove small number of invalid elements.
 *
 **/
public final class ArrayListCleaner {

    private ArrayListCleaner() { }

    /**
     * Validates all elements in 'list'.
     * All invalid objects are removed.
     *
     * @return true is some objects was removed.
     *         If array didn't change the return value is false.
     */
    public static <T> boolean removeInvalidObjects(final ArrayList<T> list,
                                                   final Validator<T> validator) {
        // An empty list returns false at once, since the final check below reads index lastIdx,
        // which would be -1.
        if (list.isEmpty()) {
            return false;
        }

        // an invalid element is replaced by the last one, so the order of elements is not kept,
        // but no elements have to be shifted.
        boolean changed = false;
        int lastIdx = list.size() - 1;
        // The loop stops before lastIdx because the last element is checked separately below.
        // Element order is not kept: [a, X, b] with X invalid becomes [a, b].
        for (int idx = 0; idx < lastIdx; ++idx) {
            final T obj = list.get(idx);
            if (validator.invalid(obj)) {
                changed = true;

                list.set(idx, list.get(lastIdx));
                list.remove(lastIdx);
                --lastIdx;
                // Step back so the element just moved into slot idx is validated too.
                --idx;
            }
        }

        // process last element
        final T obj = list.get(lastIdx);
        if (validator.invalid(obj)) {
            changed = true;
            list.remove(lastIdx);
        }

        return changed;
    }
}
