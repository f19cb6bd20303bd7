package com.talrotra.mf.ui.widgets;

import com.talrotra.mf.R;
import com.talrotra.mf.util.GameUtils;

/**
 * The small widget's buttons that open a game page: each pairs the button's view id with the
 * path that the game screen shows.
 */
public enum GoToFarmScreenButton
{
    BUTTON_PLANTS(R.id.widget_small_button_plants, GameUtils.PATH_MY_GARDEN),
    BUTTON_ANIMALS(R.id.widget_small_button_animals, GameUtils.PATH_MY_ANIMALS),
    BUTTON_FISHING(R.id.widget_small_button_fishing, GameUtils.PATH_FISHING),
    BUTTON_WHEEL_OF_FORTUNE(R.id.widget_small_button_wheel_of_fortune, GameUtils.PATH_WHEEL_OF_FORTUNE);

    private final int id;

    private final String url;

    GoToFarmScreenButton(final int id, final String url)
    {
        this.id = id;
        this.url = url;
    }

    public int getId()
    {
        return this.id;
    }

    public String getUrl()
    {
        return this.url;
    }
}
