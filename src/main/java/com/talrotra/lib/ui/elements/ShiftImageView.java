package com.talrotra.lib.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *  Image-view, which allows to move it's content to relative percentage of it's width.
 *  Positive shift means that content will move to the right, negative - to the left.
 *
 *  Notes:
 *      - if drawable has got a fixed size, {@link Drawable#getMinimumWidth()} will be used to define drawable's width;
 *      - you need to activate animation in drawable to see it running, use {@link #startDrawableAnimation()} method to do this.
 *
 */
public final class ShiftImageView extends ImageView {

    /**
     * Divisor that turns the percent shift into a fraction of the free width.
     */
    public static final int MAX_PERCENT = 100;

    private int xWidthPercentShift = 0;
    /**
     * Pixel shift worked out in the last onDraw. It stays 0 until the first draw, and keeps its
     * old value while there is no drawable.
     */
    private int xWidthPercentShiftPixels = 0;

    /**
     * Extra shift in pixels, added on top of the percent-based shift.
     */
    private int xPixelsShift = 0;



    public ShiftImageView(Context context) {
        super(context);
    }

    public ShiftImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShiftImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     *  Sets percent of this view's width to be shifted by.
     *
     */
    public void setHorizontalShiftPercent(int thisWidthPercent) {
        // Takes effect at the next draw. Negative values shift left.
        xWidthPercentShift = thisWidthPercent;
    }

    /**
     *  Returns percent of this view's width to be shifted by.
     *
     */
    public int getHorizontalShiftPercent() {
        return xWidthPercentShift;
    }

    /**
     *  Returns amount of pixels drawable shifted by.
     *
     */
    public int getHorizontalShiftPercentPixels() {
        return xWidthPercentShiftPixels;
    }

    public void setXPixelsShift(int xPixelsShift) {
        this.xPixelsShift = xPixelsShift;
    }

    /**
     *  Runs drawable animation (Drawable must be instance of {@link AnimationDrawable}).
     *  While animation is running, it's size will be remeasured (using minimum width of initial frame)
     *  and shifted by {@link #getHorizontalShiftPercent()} value.
     */
    public void startDrawableAnimation() {
        final Drawable drawable = getDrawable();

        // Any drawable that is not an AnimationDrawable is ignored.
        if (drawable instanceof AnimationDrawable) {
            /**
             *  Animation is started on the UI thread.
             */
            final AnimationDrawable animationDrawable = (AnimationDrawable) drawable;

            this.post(new Runnable() {
                @Override
                public void run() {
                    animationDrawable.start();
                    // With this view as the callback, each frame change invalidates the view, so
                    // the shift is worked out again for every frame.
                    animationDrawable.setCallback(ShiftImageView.this);
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /**
         *  Width of the shifted drawable is its {@link Drawable#getMinimumWidth()} if it has a positive
         *  {@link Drawable#getIntrinsicWidth()}, otherwise the intrinsic width itself.
         */
        final Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onDraw(canvas);
        }
        else {
            // A drawable with no intrinsic size reports a value of 0 or below. That value is used
            // as-is; otherwise the minimum width is used.
            int contentWidth = drawable.getIntrinsicWidth();

            if (contentWidth > 0) {
                contentWidth = drawable.getMinimumWidth();
            }

            // Saved so the translation applies only to this view's content and is undone by
            // restore() below.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            final int thisWidth = getWidth();

            // The shift is a share of the free space, not of the full width. For example, width
            // 500, content 200 and 50% give (500 - 200) × 50 / 100 = 150 px. At 100% the content's
            // right edge meets the view's right edge. Integer division truncates toward zero.
            xWidthPercentShiftPixels = (thisWidth - contentWidth) * xWidthPercentShift / MAX_PERCENT;
            canvas.translate(xWidthPercentShiftPixels + xPixelsShift, 0);

            super.onDraw(canvas);

            canvas.restore();
        }
    }
}
