package com.talrotra.lib.utils;

import android.view.animation.Animation;

/**
 * Every callback is a no-op, so subclasses override only the events they handle.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
