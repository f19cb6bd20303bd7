package com.talrotra.lib.scene;

/**
 * Callback set on a Sprite through setFramesCycleEndListener; it receives that sprite in
 * onNewCycle.
 */
public interface FramesCycleEndListener
{
    void onNewCycle( Sprite sprite );
}
