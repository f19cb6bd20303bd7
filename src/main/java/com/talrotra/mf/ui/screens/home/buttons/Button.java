package com.talrotra.mf.ui.screens.home.buttons;

import android.view.View;

/**
 * This class represents a single button. It uses {@link ButtonAnimation} to handle pressed/default states
 * and "hidden" state of different visual elements.
 *
 * @see ButtonAnimation
 */
public final class Button
{
    private final ButtonDescription description;

    private final View touchHandler;

    private ButtonAnimation animation;

    private boolean hidden = false;

    private final boolean removed;

    Button(final ButtonDescription description, final View touchHandler, final boolean removed)
    {
        if (description == null)
        {
            throw new IllegalArgumentException("'description' must be non-null reference");
        }
        if (touchHandler == null)
        {
            throw new IllegalArgumentException("'touchHandler' must be non-null reference");
        }

        this.description = description;
        this.touchHandler = touchHandler;
        this.removed = removed;

        // A removed button's view is gone from the start, and show() returns early for it, so it
        // never becomes visible again.
        if (this.removed)
        {
            this.touchHandler.setVisibility(View.GONE);
        }
    }

    public void setAnimation(final ButtonAnimation animation)
    {
        this.animation = animation;
    }

    public ButtonDescription getDescription()
    {
        return this.description;
    }

    ButtonAnimation getAnimation()
    {
        return this.animation;
    }

    public View getTouchHandler()
    {
        return this.touchHandler;
    }

    /**
     * Hides decoration and makes button invisible.
     */
    public void hide()
    {
        this.hidden = true;

        this.touchHandler.setVisibility(View.GONE);

        // setAnimation() must be called before hide() or show(), because both use the animation
        // without a null check.
        this.animation.hide();
    }

    /**
     * @return {@code true} if a button is hidden right now
     */
    public boolean isHidden()
    {
        return this.hidden;
    }

    /**
     * Makes the decoration and a button visible.
     */
    public void show()
    {
        if(this.removed)
            // removed buttons are never shown
            return;

        this.hidden = false;
        this.touchHandler.setVisibility(View.VISIBLE);

        // The decoration is optional; ButtonAnimation accepts null for it.
        if (this.animation.getDecoration() != null)
        {
            this.animation.getDecoration().show();
        }

        // A focused view comes back showing the pressed sprite, so the visuals match the current
        // focus.
        if (this.touchHandler.isFocused())
        {
            this.animation.setStatePressed();
        }
        else
        {
            this.animation.setStateDefault();
        }
    }
}
