/*
 * Connection and transfer timeout limits, both ten seconds, in milliseconds.
 */
package com.talrotra.lib.game.cache;

public final class Timeouts {

    public static final int CONNECTION_TIMEOUT_MILLISECONDS = 10000;

    public static final int TRANSFER_TIMEOUT_MILLISECONDS = 10000;

    private Timeouts() {}
}
