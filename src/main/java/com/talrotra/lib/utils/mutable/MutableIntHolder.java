package com.talrotra.lib.utils.mutable;

/**
 * An int that a callee can change for its caller. Starts at 0 unless given.
 */
public final class MutableIntHolder {

    private int value;

    public MutableIntHolder() {
    }

    public MutableIntHolder(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void increment(final int delta) {
        value += delta;
    }
}
