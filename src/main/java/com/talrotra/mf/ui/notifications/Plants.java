/*
 * Adapts the plant field to the ProductionFacility path used by NotificationsController. The
 * constructor sets the tag, the "/garden" route, the icon and the texts. getState picks the plants
 * sub-state, and getEventsCount gives the notification counter.
 */
package com.talrotra.mf.ui.notifications;

import com.talrotra.farm.api.state.FarmState;
import com.talrotra.farm.api.state.PlantsState;
import com.talrotra.mf.R;

final class Plants extends ProductionFacility<PlantsState> {
    /**
     * Predefined tag for marking of all notifications about plants, which require user's actions.
     */
    private static final String NOTIFICATION_TAG_PLANTS =
        "com.talrotra.mf.ui.notifications.personal.plants";

    Plants() {
        super(NOTIFICATION_TAG_PLANTS, "/garden");
        setIconResource(R.drawable.ic_stat_notify_plants);
        setMessageTextResource(R.string.notifications_plants_text);
        setTitleTextResource(R.string.notifications_plants_title);
    }

    @Override
    PlantsState getState(final FarmState source) {
        return source.getPlantsState();
    }

    @Override
    boolean equals(final PlantsState previousState, final PlantsState currentState) {
        // Two states count as unchanged whenever their checksums match, whatever their other
        // fields hold.
        return previousState.getCheckSum() == currentState.getCheckSum();
    }

    @Override
    int getEventsCount(PlantsState state) {
        // Example: 1 plant to fertilize, 2 to gather and 0 to water give 3 events.
        return state.getPlantsToFertilize()
                + state.getPlantsToGather()
                + state.getPlantsToWater();
    }
}
