package com.talrotra.lib.utils.mutable;

/**
 * A reference that a callee (or an inner class) can set for its caller. Starts null.
 */
public final class MutableRefHolder<T> {

    private T reference;

    public MutableRefHolder() {
    }

    public T getReference() {
        return reference;
    }

    public void setReference(final T reference) {
        this.reference = reference;
    }
}
