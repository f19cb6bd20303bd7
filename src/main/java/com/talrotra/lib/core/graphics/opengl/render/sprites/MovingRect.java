/*
 * Holds one dynamic sprite's per-frame state: centre, size, z angle in whole degrees, tint,
 * optional x-axis tilt, and the image index together with its atlas index. Instances are pooled
 * and reused by MovingRectsArray, so setup overwrites every field except tilt and, when color is
 * null, color; Layer calls setupPerspective right after setup. Ordering by atlas index lets a
 * sorted array draw the quads of one atlas together.
 */
package com.talrotra.lib.core.graphics.opengl.render.sprites;

import com.talrotra.lib.core.graphics.opengl.texture.AtlasesUtils;
import com.talrotra.lib.utils.ColorFour;

final class MovingRect implements Comparable<MovingRect> {
    static final int EQUALS = 0;
    static final int GREATER = 1;
    static final int LESS = -1;
    private short x = 0;
    private short y = 0;
    private short width = 0;
    private short height = 0;
    private short angle = 0;
    private ColorFour color = ColorFour.WHITE.makeCopy();
    private boolean xRotated = false;
    private float perspectiveAngle = 0.0f;
    private float perspectivePivotRelativeToTop = 0.0f;
    private int atlasIndex = 0;
    private int imageIndex = 0;

    @Override
    public int compareTo(final MovingRect o) {
        // Compares atlas index only, and a null argument yields LESS; e.g. atlas 3 against 1 gives
        // GREATER and 2 against 2 gives EQUALS.
        return (null != o && atlasIndex >= o.atlasIndex) ? (atlasIndex > o.atlasIndex ? GREATER : EQUALS) : LESS;
    }

    void setupPerspective(float perspectiveAngle, final float perspectivePivotRelativeToTop) {
        this.xRotated = true;
        this.perspectiveAngle = perspectiveAngle;
        this.perspectivePivotRelativeToTop = perspectivePivotRelativeToTop;
    }

    void setup(short x, short y, short width, short height, short angle, int imageIndex, ColorFour color) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.angle = angle;
        // The atlas index is derived from the image index, so it is never set separately.
        this.atlasIndex = AtlasesUtils.extractAtlasIndex(imageIndex);
        this.imageIndex = imageIndex;
        // A null color keeps whatever color this pooled slot already holds, which is white on a
        // fresh slot.
        if (color != null) {
            this.color = color;
        }
    }

    int getAtlasIndex() {
        return atlasIndex;
    }

    int getImageIndex() {
        return imageIndex;
    }

    short getX() {
        return x;
    }

    short getY() {
        return y;
    }

    short getWidth() {
        return width;
    }

    short getHeight() {
        return height;
    }

    short getAngle() {
        return angle;
    }

    float getPerspectiveAngle() {
        return perspectiveAngle;
    }

    float getPerspectivePivotRelativeToTop() {
        return perspectivePivotRelativeToTop;
    }

    boolean xRotated() {
        return xRotated;
    }

    public ColorFour getColor() {
        return color;
    }
}
