package com.talrotra.lib.game.presentation;

/**
 * Lets callers play an ambient sound on demand by its configured name.
 */
public interface SoundsProducer {
    void forcePlayAmbientSound(final String objectName);
}
