/*
 * Adapts the farm's animal state to the shared ProductionFacility notification logic. The
 * constructor supplies the animals tag, the "/barnyard" path and the icon, title and message
 * resources. The overrides take AnimalsState out of a FarmState, decide whether it changed, and
 * count its pending events.
 */
package com.talrotra.mf.ui.notifications;

import com.talrotra.farm.api.state.AnimalsState;
import com.talrotra.farm.api.state.FarmState;
import com.talrotra.mf.R;

final class Barnyard extends ProductionFacility<AnimalsState> {
    public static final String NOTIFICATION_TAG_ANIMALS = "com.talrotra.mf.ui.notifications.personal.animals";

    Barnyard() {
        super(NOTIFICATION_TAG_ANIMALS, "/barnyard");
        setIconResource(R.drawable.ic_stat_notify_animals);
        setMessageTextResource(R.string.notifications_animals_text);
        setTitleTextResource(R.string.notifications_animals_title);
    }

    @Override
    AnimalsState getState(FarmState source) {
        return source.getAnimalsState();
    }

    @Override
    boolean equals(AnimalsState previousState, AnimalsState currentState) {
        // Only the checksums are compared, so two states whose checksums match count as unchanged
        // even if their counts differ.
        return previousState.getCheckSum() == currentState.getCheckSum();
    }

    @Override
    int getEventsCount(AnimalsState state) {
        int animalsToFeedCount = state.getAnimalsToFeedCount();
        int animalsToGatherProductCount = state.getAnimalsToGatherProductCount();
        int animalsToWaterCount = state.getAnimalsToWaterCount();

        // Each kind of task adds to the total, for example 2 to feed, 1 to gather and 3 to water
        // give 6.
        return animalsToFeedCount + animalsToGatherProductCount + animalsToWaterCount;
    }
}
