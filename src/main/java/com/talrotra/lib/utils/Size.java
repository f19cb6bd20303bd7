package com.talrotra.lib.utils;

/**
 * A mutable width and height in pixels.
 */
public final class Size {

    private int width;
    private int height;

    public Size() {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
