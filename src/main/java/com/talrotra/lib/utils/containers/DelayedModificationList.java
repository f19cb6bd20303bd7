package com.talrotra.lib.utils.containers;

import java.util.ArrayList;

/**
 * The list of objects with the purpose to postpone modification of internal storage which hold these objects.
 * Such approach is helpful in case of element's addition / removal to / from the storage during
 * iteration of it's elements.
 * Modifications are performed only by calling {@link #acceptChanges()} method.
 */
public final class DelayedModificationList<T> {
    private static final int DEFAULT_CAPACITY = 32;

    private ArrayList<T> elements = new ArrayList<T>();
    private ArrayList<T> elementsToDelete = new ArrayList<T>(DEFAULT_CAPACITY);
    private ArrayList<T> elementsToAdd = new ArrayList<T>(DEFAULT_CAPACITY);

    /** @see #acceptChanges() */
    private void acceptDeletion() {
        for (int i = 0, count = elementsToDelete.size(); i < count; ++i) {
            // Each queued entry removes at most one equal element, found by equals(), so deleting
            // the same element twice removes two copies.
            elements.remove(elementsToDelete.get(i));
        }
        elementsToDelete.clear();
    }

    /** @see #acceptChanges() */
    private void acceptNewElements() {
        for (int i = 0, count = elementsToAdd.size(); i < count; ++i) {
            elements.add(elementsToAdd.get(i));
        }
        elementsToAdd.clear();
    }

    /**
     * Perform pending list changes.
     * Elements are deleted all at once and then all required elements are added.
     *
     * Call to this method should be placed into safe place from the
     * point of view of a list consumer.
     *
     * Safe places are:
     * - static method call place;
     * - iteration over elements;
     * - delete{@link #deleteElement(Object)} by iterator
     * - iteration over elements with
     *     - add {@link #addElement(Object)};
     *     - delete {@link #deleteElement(Object)} by key;
     */
    public void acceptChanges() {
        // Deletions run before additions, so an element both deleted and added in the same round
        // ends up in the list, at its end.
        acceptDeletion();
        acceptNewElements();
    }

    /** Add the 'element' to the end of list. */
    public void addElement(final T element) {
        // Not visible to visitElements until acceptChanges() runs.
        elementsToAdd.add(element);
    }

    /** Remove the 'element' from the holding list. */
    public void deleteElement(final T element) {
        elementsToDelete.add(element);
    }

    /**
     * Wrap-up method for list iteration.
     *
     * @see Visitor
     */
    public void visitElements(final Visitor<T> visitor) {
        // Visitors may call addElement or deleteElement, because those only fill the pending lists
        // and never touch 'elements' during the loop.
        for (int i = 0, count = elements.size(); i < count; ++i) {
            visitor.visit(elements.get(i));
        }
    }
}
