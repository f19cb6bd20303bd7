package com.talrotra.mf.ui.screens.home.buttons;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.talrotra.lib.utils.ApkUpdateInvariants;

/**
 * This class wraps a buttons set, i.e. all buttons on the screen together with their decorations.
 */
public final class ButtonsSet
{
    private final Button[] buttons;

    public ButtonsSet(final Activity host)
    {
        if (host == null)
        {
            throw new IllegalArgumentException("'host' must be non-null reference");
        }

        // One slot per ButtonDescription, indexed by ordinal(), which the lookups below depend on.
        this.buttons = new Button[ButtonDescription.values().length];

        final Resources resources = host.getResources();
        final ApkUpdateInvariants invariants = new ApkUpdateInvariants(host);

        for (int i = 0; i < this.buttons.length; i++)
        {
            final ButtonDescription des = ButtonDescription.values()[i];

            // For example, widget entry "button_help" yields flag
            // "removed_screen_home_button_help".
            final String buttonResourceName = resources.getResourceEntryName(des.getButtonWidgetId());
            final String flagName = "removed_screen_home_" + buttonResourceName;

            final boolean removed = invariants.getBooleanInvariant(flagName);
            // The host's layout must already be set. Otherwise findViewById returns null and the
            // Button constructor throws.
            final View touchHandler = host.findViewById(des.getButtonWidgetId());

            this.buttons[i] = new Button(des, touchHandler, removed);
        }
    }

    /**
     * Obtains a {@link View} that handles button's touch events.
     *
     * @param des specifies what touch handler has to be obtained
     * @return non-null reference to a {@link View} for the given button
     */
    public View getTouchHandler(final ButtonDescription des)
    {
        if (des == null)
        {
            throw new IllegalArgumentException("'des' must be non-null reference");
        }

        // No bounds check is needed: every constant has a slot.
        final Button b = this.buttons[des.ordinal()];

        return b.getTouchHandler();
    }

    /**
     * Makes a button and its decoration visible.
     *
     * @param des specifies what button has to be showed
     */
    public void showButton(final ButtonDescription des)
    {
        if (des == null)
        {
            throw new IllegalArgumentException("'button' must be non-null reference");
        }

        final Button b = this.buttons[des.ordinal()];
        b.show();
    }

    /**
     * Makes all buttons and their decorations invisible.
     */
    public void hideAllButtons()
    {
        // Every button must have its animation set before this is called.
        for (int i = 0; i < this.buttons.length; i++)
        {
            final Button b = this.buttons[i];
            b.hide();
        }
    }

    public void setHapticFeedbackEnabled(final boolean enable)
    {
    	for (final Button b: this.buttons)
    	{
    		b.getTouchHandler().setHapticFeedbackEnabled(enable);
    	}
    }

    /**
     * Returns the internal array, not a copy, so changes to it affect this set.
     */
    public Button[] getButtons()
    {
        return this.buttons;
    }

    /**
     * Makes each button to display the normal state instead of pressed.
     */
    public void dropFocus()
    {
        // Hidden buttons are skipped so their default sprite does not reappear.
        for (final Button button : getButtons())
        {
            if (!button.isHidden())
            {
                button.getAnimation().setStateDefault();
            }
        }
    }
}
