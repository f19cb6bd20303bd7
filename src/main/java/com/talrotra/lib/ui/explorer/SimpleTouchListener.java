package com.talrotra.lib.ui.explorer;

/**
 * Minimal touch callback pair; NullTouchListener implements it as a no-op.
 */
public interface SimpleTouchListener {

    /** Will be invoked on touch down. */
    void onTouchDown();

    /** Will be invoked on touch up. */
    void onTouchUp();
}
