package com.talrotra.lib.game.presentation.animation;

/**
 * Defines an object that is used to describe names for animations parts. This is helper class
 * and should not be used on it's own.
 * <p/>
 * Besides the base name it provides the names of the <b>idle</b> part, the <b>click</b> part
 * and of transitional animations into another animation (<code>_into_</code>).
 * <p/>
 * <b>Thread safty</b>: this object is immutable and thread-safe.
 *
 */
final class AnimationId {

    private final String animationId;
    private final String animationLoopId;
    private final String onClickAnimationId;

    /**
     * Derived names for "walk" are "walk_idle" and "walk_click". A null id is rejected because
     * every derived name is built from it.
     */
    AnimationId(String animationId) {
        if (animationId == null) {
            throw new IllegalArgumentException("'animationId' must be non-null reference");
        }
        this.animationId = animationId;
        animationLoopId = animationId + "_idle";
        onClickAnimationId = animationId + "_click";
    }

    String getAnimationId() {
        return animationId;
    }

    String getAnimationLoopId() {
        return animationLoopId;
    }

    String getOnClickAnimationId() {
        return onClickAnimationId;
    }

    /**
     * "walk" going into "run" gives "walk_into_run". A null, empty or whitespace-only destination
     * gives "walk_into_null". A non-blank destination is appended untrimmed.
     */
    public String getOnClickAnimationId(String destinationAnimationId) {
        return (destinationAnimationId != null && destinationAnimationId.trim().length() != 0)
               ? animationId + "_into_" + destinationAnimationId
               : animationId + "_into_null";
    }

}
