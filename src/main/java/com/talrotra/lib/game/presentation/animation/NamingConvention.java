package com.talrotra.lib.game.presentation.animation;

/**
 * Marker names used by the animation naming conventions.
 */
final class NamingConvention {

    /**
     * These exact strings are the markers, so changing one changes the name that every user looks
     * for.
     */
    static final String ACTION_SOURCE_MARKER = "action_source_template";
    static final String ACTION_START_SOURCE_MARKER = "action_start_source_template";
    static final String ACTION_TARGET_MARKER = "action_target_template";

}
