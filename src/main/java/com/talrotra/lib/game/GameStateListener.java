/*
 * Receives a game state of type T from the server together with the polling interface and the
 * local state; implementations must be Serializable.
 */
package com.talrotra.lib.game;

import android.content.Context;

import java.io.Serializable;

public interface GameStateListener<T> extends Serializable {
    void newGameStateFromServer(Context context,
                                ServerPollingInterface serverPollingInterface,
                                T gameState,
                                LocalGameState localGameState);
}
