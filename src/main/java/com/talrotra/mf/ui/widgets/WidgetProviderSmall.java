/*
 * Connects the small widget to GameServerPollingService through the generic provider, which passes
 * poll results to the updater returned here.
 */
package com.talrotra.mf.ui.widgets;

import com.talrotra.lib.game.GameStateListener;
import com.talrotra.lib.ui.widgets.GenericWidgetProvider;
import com.talrotra.mf.game.GameServerPollingService;
import com.talrotra.mf.game.PollResult;

public final class WidgetProviderSmall extends GenericWidgetProvider<PollResult>
{
    public WidgetProviderSmall()
    {
        super(GameServerPollingService.class);
    }

    @Override
    protected GameStateListener<PollResult> getWidgetLayoutUpdater()
    {
        // A new updater for each call keeps its per-update fields from carrying over.
        return new SmallWidgetUiUpdater();
    }
}
