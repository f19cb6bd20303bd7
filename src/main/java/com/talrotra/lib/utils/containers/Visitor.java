package com.talrotra.lib.utils.containers;

/**
 * Generic type visitor.
 *
 */
public interface Visitor<T> {
    /**
     * Called once per element by DelayedModificationList.visitElements, in list order.
     */
    void visit(final T object);
}
