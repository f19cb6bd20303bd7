package com.talrotra.lib.ui.elements;

import android.view.SurfaceHolder;

/**
 * Every callback is a no-op, so subclasses override only the events they handle.
 */
abstract class SurfaceCallbackAdapter implements SurfaceHolder.Callback {

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
