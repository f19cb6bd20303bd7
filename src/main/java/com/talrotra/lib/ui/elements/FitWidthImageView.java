package com.talrotra.lib.ui.elements;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *  Image view, which sets image to be resized to fit view size, but doesn't stretch image content.
 *  Could be useful to fill screen width by image of fixed aspect ratio.
 */
public final class FitWidthImageView extends ImageView {

    /**
     *  Image alignment variants.
     */
    public enum ContentGravity { CENTER, BOTTOM };

    /**
     * Defaults to CENTER; setGravity rejects null, so the field is never null.
     */
    private ContentGravity  gravity = ContentGravity.CENTER;

    /**
     *  Constructors.
     */
    public FitWidthImageView(Context context) {
        super(context);
    }

    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContentGravity getGravity() {
        return gravity;
    }

    public void setGravity(ContentGravity gravity) {
        if (gravity == null) {
            throw new IllegalArgumentException("'gravity' must be non-null reference");
        }

        this.gravity = gravity;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getDrawable() == null) {
            return;
        }

        // Scale that makes the image exactly as wide as the view, e.g. measured width 720 over
        // intrinsic width 360 gives 2.0. The height is scaled by the same factor, so the aspect
        // ratio is kept.
        final float scale = (float) getMeasuredWidth() / (float) getDrawable().getIntrinsicWidth();
        final Matrix imageMatrix = getImageMatrix();

        // Clears earlier transforms so the scale and translate below start from identity instead
        // of stacking onto those from a previous measure pass.
        imageMatrix.reset();

        if (ContentGravity.BOTTOM == gravity) {
            imageMatrix.postScale(scale, scale);
            // Moves the scaled image down so its bottom edge meets the view's bottom, e.g. height
            // 1000 minus 300 × 2.0 gives an offset of 400 px. A negative result moves it up.
            imageMatrix.postTranslate(0, getMeasuredHeight() - getDrawable().getIntrinsicHeight() * scale);
        }
        else if (ContentGravity.CENTER == gravity) {
            // Moves the scaled image down by half the height left over, so its middle meets the
            // view's middle.
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate(0, (getMeasuredHeight() - getDrawable().getIntrinsicHeight() * scale) / 2);
        }
    }
}
