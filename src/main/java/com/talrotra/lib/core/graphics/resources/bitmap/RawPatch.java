/*
 * Immutable record of one source image's path and its rectangle in the atlas. The constructor
 * takes the coordinates as top, left, bottom, right, the same order the loader passes to
 * setPatchFloat.
 */
package com.talrotra.lib.core.graphics.resources.bitmap;

final class RawPatch {
    private final String sourceFilePath;
    private final float top;
    private final float left;
    private final float right;
    private final float bottom;

    RawPatch(String sourceFilePath, float top, float left, float bottom, float right) {
        this.sourceFilePath = sourceFilePath;
        this.bottom = bottom;
        this.top = top;
        this.left = left;
        this.right = right;
    }

    String getSourceFilePath() {
        return sourceFilePath;
    }

    float getTop() {
        return top;
    }

    float getLeft() {
        return left;
    }

    float getRight() {
        return right;
    }

    float getBottom() {
        return bottom;
    }
}
