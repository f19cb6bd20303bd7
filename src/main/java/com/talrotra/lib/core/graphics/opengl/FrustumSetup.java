package com.talrotra.lib.core.graphics.opengl;

/**
 * Helper class, which sets some constants which depends on the frustum.
 */
public final class FrustumSetup {
    /** Used for calculating left-right-top-bottom planes of the frustum */
    public static final float PERSPECTIVE_FACTOR = 2.0f;

    /** Base z position of the layers */
    public static final float BASE_Z_LAYER = -2.0f;

    /**
     * Holds constants only, so instances are not allowed.
     */
    private FrustumSetup() {
    }
}
