/*
 * Carries three Android string resource ids for ambient sound settings: minimum delay, maximum
 * delay and sources. GameScreens resolves each id with Context.getString and treats an id of 0 as
 * not set.
 */
package com.talrotra.lib.game;

public final class AmbientSoundsConfig {

    private final int stringIdAmbientMinDelay;
    private final int stringIdAmbientMaxDelay;
    private final int stringIdAmbientSources;

    public AmbientSoundsConfig(final int stringIdAmbientMinDelay, final int stringIdAmbientMaxDelay, final int stringIdAmbientSources) {
        this.stringIdAmbientMinDelay = stringIdAmbientMinDelay;
        this.stringIdAmbientMaxDelay = stringIdAmbientMaxDelay;
        this.stringIdAmbientSources = stringIdAmbientSources;
    }

    public int getStringIdAmbientMinDelay() {
        return stringIdAmbientMinDelay;
    }

    public int getStringIdAmbientMaxDelay() {
        return stringIdAmbientMaxDelay;
    }

    public int getStringIdAmbientSources() {
        return stringIdAmbientSources;
    }
}
