package com.talrotra.lib.core.graphics.opengl.render.sprites;

/**
 * Handle of rect, that is 2d primitive, made of 2 triangles, that have 
 * same texture and
 * stays motionless after submitting. They are drawn always beneath dynamic rects
 * and are remain in storage forever until they would be removed by pointer to concrete rect.
 */
final class FixedCoordQuadHandle {
    /**
     * Mutable because removing a constant quad moves the last quad into the freed slot and updates
     * its handle's index.
     */
    private int indexInArray;
    /**
     * Fixed for the handle's lifetime.
     */
    private final int layerId;

    FixedCoordQuadHandle(int indexInArray, int layerId) {
        this.indexInArray = indexInArray;
        this.layerId = layerId;
    }

    int getIndexInArray() {
        return indexInArray;
    }

    int getLayerId() {
        return layerId;
    }

    void setIndexInArray(int indexInArray) {
        this.indexInArray = indexInArray;
    }
}
