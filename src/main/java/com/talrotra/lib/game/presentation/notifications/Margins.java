package com.talrotra.lib.game.presentation.notifications;

/**
 * Margins around a popup, in pixels.
 */
public final class Margins {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public Margins(final int left, final int top, final int right, final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
