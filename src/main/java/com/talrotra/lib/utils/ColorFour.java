/*
 * Mutable RGBA color holding 0–255 channels together with their 16.16 fixed-point fractions, which
 * every setter recomputes so both forms stay in step. freeze makes an instance read-only, after
 * which setAlpha and reset throw IllegalArgumentException; WHITE is shared frozen, and makeCopy
 * yields an unfrozen copy to edit.
 */
package com.talrotra.lib.utils;

import android.graphics.Color;

public final class ColorFour {

    public static final int DEFAULT_COLOR_LIMIT = 255;
    public static final float DEFAULT_COLOR_LIMIT_F = (float) DEFAULT_COLOR_LIMIT;
    public static final int COLOR_CHANNELS_COUNT = 3;

    public static final ColorFour WHITE = new ColorFour(DEFAULT_COLOR_LIMIT, DEFAULT_COLOR_LIMIT, DEFAULT_COLOR_LIMIT, DEFAULT_COLOR_LIMIT).freeze();

    private int r;

    private int g;

    private int b;

    private int a;

    private int fixedPointR;

    private int fixedPointG;

    private int fixedPointB;

    private int fixedPointA;

    /**
     * Set only by freeze; nothing clears it.
     */
    private boolean frozen = false;

    public ColorFour(final String spaceSeparatedChannels) {
        super();

        // A null string leaves every channel, alpha included, at zero.
        if (spaceSeparatedChannels != null) {
            try {
                final String[] channels = spaceSeparatedChannels.split(" ");
                // Fewer than three tokens also leaves all four channels zero; tokens past the
                // third are ignored, so "10 20 30 40" drops 40 and sets alpha 255.
                if (COLOR_CHANNELS_COUNT <= channels.length) {
                    r = Integer.parseInt(channels[0]);
                    g = Integer.parseInt(channels[1]);
                    b = Integer.parseInt(channels[2]);

                    a = DEFAULT_COLOR_LIMIT;
                }
            }
            catch (NumberFormatException e) {
                r = 0;
                g = 0;
                b = 0;

                a = DEFAULT_COLOR_LIMIT;
            }
        }

        calculateFixedPoint();
    }

    public ColorFour(final int r, final int g, final int b, final int a) {
        super();

        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;

        calculateFixedPoint();
    }

    private void calculateFixedPoint() {
        // Each channel becomes its fraction of 255 in 16.16 form: 255 gives 65536, and 128 gives
        // about 0.502 × 65536, truncated to 32896.
        fixedPointR = FixedPoint.toFixed((float) r / DEFAULT_COLOR_LIMIT_F);
        fixedPointG = FixedPoint.toFixed((float) g / DEFAULT_COLOR_LIMIT_F);
        fixedPointB = FixedPoint.toFixed((float) b / DEFAULT_COLOR_LIMIT_F);
        fixedPointA = FixedPoint.toFixed((float) a / DEFAULT_COLOR_LIMIT_F);
    }

    public ColorFour(final int androidColor) {
        this(Color.red(androidColor), Color.green(androidColor), Color.blue(androidColor), Color.alpha(androidColor));
    }

    public void setAlpha(final int a) {
        if (frozen) {
            throw new IllegalArgumentException();
        }
        this.a = a;
        // Only alpha's fixed-point value is recomputed, as the other channels are unchanged.
        this.fixedPointA = FixedPoint.toFixed((float) a / DEFAULT_COLOR_LIMIT_F);
    }

    public void reset(final int r, final int g, final int b, final int a) {
        if (frozen) {
            throw new IllegalArgumentException();
        }
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;

        calculateFixedPoint();
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    public int getA() {
        return a;
    }

    public int getFixedPointA() {
        return this.fixedPointA;
    }

    public int getFixedPointR() {
        return this.fixedPointR;
    }

    public int getFixedPointG() {
        return this.fixedPointG;
    }

    public int getFixedPointB() {
        return this.fixedPointB;
    }

    public int asInt() {
        // Packs into Android's ARGB int, which expects each channel in 0–255.
        return Color.argb(a, r, g, b);
    }

    public ColorFour freeze() {
        this.frozen = true;
        return this;
    }

    public ColorFour makeCopy() {
        return new ColorFour(r, g, b, a);
    }

    public boolean mutable() {
        return !frozen;
    }
}
