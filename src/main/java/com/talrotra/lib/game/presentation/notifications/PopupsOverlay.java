/*
 * Describes a surface that reports its usable size, shows popup bitmaps at a vertical location
 * with margins, and clears them.
 */
package com.talrotra.lib.game.presentation.notifications;

import android.graphics.Bitmap;

public interface PopupsOverlay {

    public static enum Location {
        TOP,
        MIDDLE,
        BOTTOM
    }

    public int getAvailableWidth();

    public int getAvailableHeight();

    public void show(Bitmap view, Location location, Margins margins);

    public void hideAll();
}
