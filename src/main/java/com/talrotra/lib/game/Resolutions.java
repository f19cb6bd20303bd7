package com.talrotra.lib.game;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.DisplayWidthClass;

public final class Resolutions {

    private final float contentScale;

    public Resolutions(final Activity context, final DisplayWidthClass graphicContentResolution) {

        //
        // Obtain information about the physical display screen.
        //
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //
        // Determine the game content scaling.
        //
        final DisplayWidthClass deviceResolutionClass = AndroidSystemUtils.getDisplayWidthClass(displayMetrics);

        final int displayWidth;
        // For an unrecognised class the real pixel width is used instead of the class's common
        // width.
        if (DisplayWidthClass.CLASS_UNKNOWN == deviceResolutionClass) {
            displayWidth = displayMetrics.widthPixels;
        } else {
            displayWidth = deviceResolutionClass.getCommonDisplayWidth();
        }

        // Device width over content width, e.g. 480 / 320 = 1.5. Float division, so a content
        // width of 0 gives Infinity.
        contentScale = (float)displayWidth / graphicContentResolution.getCommonDisplayWidth();

    }

    /**
     * Obtains the scaling factor that should be applied to make the game
     * contents fit between all supported devices.
     *
     * @return the content scaling factor.
     */
    public float getContentScale() {
        return contentScale;
    }
}
