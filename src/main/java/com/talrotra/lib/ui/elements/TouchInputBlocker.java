package com.talrotra.lib.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 *  Just an invisible view that could intercept touch input and keep it from reaching other views.
 *  This could be useful to disable user input while UI element, that has actually touch listener, is animated.
 */
public final class TouchInputBlocker extends View {

    /**
     * Off by default, so the view acts like a plain View until block() is called.
     */
    private boolean block = false;

    public TouchInputBlocker(Context context) {
        super(context);
    }

    public TouchInputBlocker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInputBlocker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBlockingState(boolean blockInput) {
        block = blockInput;
    }

    public void block() {
        block = true;
    }

    public void unblock() {
        block = false;
    }

    public boolean isBlocking() {
        return block;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every event. Views below this one, in draw order, then receive
        // no touches while blocking.
        return isBlocking() ? true : super.onTouchEvent(event);
    }
}
