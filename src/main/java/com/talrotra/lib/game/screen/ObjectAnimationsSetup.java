/*
 * Maps integer object-state ids to the animation file for that state; Config fills one per
 * ambient-animation element, a repeated id replaces the earlier file, and getAllAnimations exposes
 * every stored file for resource collection.
 */
package com.talrotra.lib.game.screen;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collection;

public final class ObjectAnimationsSetup {
    /**
     * Initial capacity hint only; more states still fit.
     */
    private static final int EXPECTED_ANIMATIONS_COUNT = 5;
    private final TIntObjectHashMap<WeightedFileSource> animations = new TIntObjectHashMap<WeightedFileSource>(EXPECTED_ANIMATIONS_COUNT);

    public ObjectAnimationsSetup() {
    }

    public void addObjectState(final int stateNumber,
                               final WeightedFileSource animationFile) {
        if (animationFile == null) {
            throw new IllegalArgumentException("'animationFile' must be non-null reference");
        }

        animations.put(stateNumber, animationFile);
    }

    public WeightedFileSource animationForStateOrNull(final int state) {
        return animations.get(state);
    }

    public Collection<WeightedFileSource> getAllAnimations() {
        return animations.valueCollection();
    }
}
