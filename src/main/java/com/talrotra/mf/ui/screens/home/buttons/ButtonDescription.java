/*
 * Lists each home-screen button with its widget id, the screen path it opens, its texture names
 * and a top border height. ButtonsSet builds one Button per constant and stores it at the
 * constant's ordinal, so the order of constants is the order of that array's slots.
 */
package com.talrotra.mf.ui.screens.home.buttons;

import com.talrotra.mf.R;

public enum ButtonDescription
{
	/**
	 * Arguments are widget id, screen path, default texture, decoration texture and top border
	 * height; the settings and exit constants carry a null path.
	 */
	BUTTON_NEW_GAME(R.screen_home.button_new_game,  "/start",   "button_new_game",  "button_decoration_new_game", -0.32f),
	BUTTON_LOGIN(R.screen_home.button_enter,        "/login",    "button_login",     "button_decoration_login", -0.30f),
	BUTTON_CONTINUE(R.screen_home.button_continue,  "/garden",   "button_continue",  "button_decoration_continue", -0.30f),
	BUTTON_MY_PASSPORT(R.screen_home.button_my_passport,    "/player",    "button_passport",    "button_decoration_passport", -0.31f),
	BUTTON_HELP(R.screen_home.button_help,          "/help",     "button_help",      "button_decoration_help", -0.39f),
	BUTTON_SETTINGS_LOGGED_IN(R.screen_home.button_settings_logged_in,  null,        "button_settings",  "button_decoration_settings", -0.38f),
	BUTTON_SETTINGS_LOGGED_OFF(R.screen_home.button_settings_logged_off,  null,        "button_settings",  "button_decoration_settings", -0.38f),
	BUTTON_EXIT_LOGGED_IN(R.screen_home.button_exit_logged_in,        null,        "button_exit",      "button_decoration_exit", -0.33f);

    private final int buttonWidgetId;

    private final String textureName;

    private final String decorationTextureName;

    private final String gameScreenPath;

    private final float topBorderHeight;

    /**
     * The parameter order differs from the field order, so a new constant must follow this
     * signature rather than the field list.
     */
    ButtonDescription(final int buttonWidgetId, final String gameScreenPath, final String textureName, final String decorationTextureName, final float topBorderHeight)
    {
        this.gameScreenPath = gameScreenPath;
        this.buttonWidgetId = buttonWidgetId;
        this.textureName = textureName;
        this.decorationTextureName = decorationTextureName;
        this.topBorderHeight = topBorderHeight;
    }

    public int getButtonWidgetId()
    {
        return this.buttonWidgetId;
    }

    public String getGameScreenPath()
    {
        return this.gameScreenPath;
    }

    public String getTextureNameDefault()
    {
        return this.textureName;
    }

    /**
     * The pressed texture name is derived, not stored: "button_help" becomes
     * "button_help_pressed".
     */
    public String getTextureNamePressed()
    {
        return this.textureName + "_pressed";
    }

    public String getDecorationTextureName()
    {
        return this.decorationTextureName;
    }

    public float getTopBorderHeight()
    {
        return this.topBorderHeight;
    }
}
