/*
 * Categories of failure a RemoteResources source reports; FAILURE_NONE means none.
 */
package com.talrotra.lib.game.cache.files;

public enum FailureKind {
    FAILURE_SERVER, FAILURE_TRANSPORT, FAILURE_CLIENT, FAILURE_NONE;
}
