package com.talrotra.lib.core.graphics.opengl;

import javax.microedition.khronos.opengles.GL10;

/** OpenGL rendering base interface. */
public interface Render {
    /**
     * Perform drawing of entire internal scene.
     *
     * @param currentScrollX current scrollX value
     * @param currentScrollY current scrollY value
     */
    void perform(int currentScrollX, int currentScrollY);

    /**
     * Replaces the OpenGL instance used for rendering.
     *
     * @param openGL current OpenGL10 instance
     */
    void resetGL(GL10 openGL);

    /**
     * Sets the base x-y shift.
     *
     * @param baseX horizontal base shift
     * @param baseY vertical base shift
     */
    void setBaseShift(float baseX, float baseY);

    /**
     * Sets the base scale, which used for resizing graphics from the game to the screen.
     *
     * @param scaleRatio desired scaling ratio
     */
    void setScaleRatio(float scaleRatio);
}
