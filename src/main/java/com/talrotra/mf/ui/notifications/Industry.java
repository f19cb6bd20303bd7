/*
 * Adapts the farm's factories state to the shared ProductionFacility notification logic. The
 * constructor supplies the factories tag, a "/garden" path and the icon, title and message
 * resources. The overrides take FactoriesState out of a FarmState, treat two states with equal
 * checksums as unchanged, and count pending factory events.
 */
package com.talrotra.mf.ui.notifications;

import com.talrotra.farm.api.state.FactoriesState;
import com.talrotra.farm.api.state.FarmState;
import com.talrotra.mf.R;

final class Industry extends ProductionFacility<FactoriesState> {
    public static final String NOTIFICATION_TAG_FACTORIES = "com.talrotra.mf.ui.notifications.personal.factories";

    Industry() {
        super(NOTIFICATION_TAG_FACTORIES, "/garden");
        setIconResource(R.drawable.ic_stat_notify_factories);
        setMessageTextResource(R.string.notifications_factories_text);
        setTitleTextResource(R.string.notifications_factories_title);
    }

    @Override
    FactoriesState getState(FarmState source) {
        return source.getFactoriesState();
    }

    @Override
    boolean equals(FactoriesState previousState, FactoriesState currentState) {
        return previousState.getCheckSum() == currentState.getCheckSum();
    }

    @Override
    int getEventsCount(FactoriesState state) {
        int factoriesToProduceCount = state.getFactoriesToProduceCount();
        int factoriesToFeedCount = state.getFactoriesToFeedCount();
        int factoriesToGetProductCount = state.getFactoriesToGatherProductCount();
        int factoriesToPayCount = state.getFactoriesToPayCount();

        // All four counts add up, for example 1 to produce, 2 to feed, 0 to gather and 1 to pay
        // give 4.
        return factoriesToProduceCount + factoriesToFeedCount + factoriesToGetProductCount + factoriesToPayCount;
    }
}
