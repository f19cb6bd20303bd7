package com.talrotra.lib.utils.containers;

/**
 * The class validates it's parameter.
 * Ex. could validate if {@code T} is null.
 *
 **/
public interface Validator<T> {
    /**
     * Returns true for elements that ArrayListCleaner should remove from the list.
     */
    boolean invalid(final T object);
}
