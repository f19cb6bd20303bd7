package com.talrotra.lib.utils.containers;

import java.util.ArrayList;

/**
 * Copies between {@link ArrayList}s by index, without creating iterators or temporary arrays.
 */
public final class ContainersUtils {

    private ContainersUtils() { }

    /**
     * Appends all elements of 'source' to 'destination', in their order.
     */
    public static <T> void addAll(final ArrayList<T> destination,
                                  final ArrayList<? extends T> source) {
        for (int i = 0, e = source.size(); i < e; ++i) {
            destination.add(source.get(i));
        }
    }

    /**
     * Appends all elements of 'source' to 'destination', from the last to the first.
     */
    public static <T> void addAllReverse(final ArrayList<T> destination,
                                         final ArrayList<? extends T> source) {
        for (int i = source.size() - 1; i >= 0; --i) {
            destination.add(source.get(i));
        }
    }
}
