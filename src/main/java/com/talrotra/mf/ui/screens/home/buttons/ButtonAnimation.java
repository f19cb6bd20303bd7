/*
 * Switches a home-screen button between its default and pressed sprites and hides them together
 * with an optional decoration sprite. Button drives it: Button.hide calls hide, and Button.show
 * re-shows the decoration itself through getDecoration and then picks pressed or default by
 * whether the touch view has focus.
 */
package com.talrotra.mf.ui.screens.home.buttons;

import com.talrotra.lib.scene.Sprite;

/**
 * This class handles an animation of the pressed button and some other button accessories.
 */
public final class ButtonAnimation
{
    private final Sprite buttonDefault;

    private final Sprite buttonPressed;

    private final Sprite decoration;

    public ButtonAnimation(final Sprite buttonDefault, final Sprite buttonPressed, final Sprite decoration)
    {
        if (buttonDefault == null)
        {
            throw new IllegalArgumentException("'buttonDefault' must be non-null reference");
        }
        if (buttonPressed == null)
        {
            throw new IllegalArgumentException("'buttonPressed' must be non-null reference");
        }

        this.buttonDefault = buttonDefault;
        this.buttonPressed = buttonPressed;
        this.decoration = decoration;
    }

    /**
     * After this or setStateDefault exactly one of the two button sprites is visible; the
     * decoration is left as it is.
     */
    void setStatePressed()
    {
        this.buttonDefault.hide();
        this.buttonPressed.show();
    }

    void setStateDefault()
    {
        this.buttonDefault.show();
        this.buttonPressed.hide();
    }

    void hide()
    {
        this.buttonDefault.hide();
        this.buttonPressed.hide();

        if (this.decoration != null)
        {
            this.decoration.hide();
        }
    }

    Sprite getDecoration()
    {
        return this.decoration;
    }
}
