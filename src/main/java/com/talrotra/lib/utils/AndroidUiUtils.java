/*
 * Small view helpers: dropping focus from a view tree and supplying the key codes that move or
 * activate focus.
 */
package com.talrotra.lib.utils;

import android.view.KeyEvent;
import android.view.View;

import gnu.trove.set.hash.TIntHashSet;

public final class AndroidUiUtils {

    private AndroidUiUtils() {
        super();
    }

    public static void dropFocus(final View rootView) {
        if (rootView != null) {
            // Clears focus from whichever view inside the root currently holds it.
            final View focused = rootView.findFocus();
            if (null != focused) {
                focused.clearFocus();
            }
        }
    }

    public static TIntHashSet getUiFocusControlKeys() {
        // A new set on each call, so callers may change it freely: the four D-pad directions,
        // D-pad center and Enter.
        return new TIntHashSet(
        new int[]{
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER});
    }
}
