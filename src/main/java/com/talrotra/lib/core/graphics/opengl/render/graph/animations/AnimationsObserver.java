/*
 * Calls a delegate once every animation in a shared list has finished its current cycle.
 * waitCycleEnd hangs one listener on each animation, and a null delegate registers nothing. Each
 * callback detaches the listener from its sender and adds to a count, and the delegate runs when
 * the count reaches the list's size.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations;

import com.talrotra.lib.utils.delegate.Code0;

import java.util.ArrayList;

public final class AnimationsObserver {
    private final ArrayList<ControlledSceneNodeAnimation> observed;
    /**
     * Shared across waitCycleEnd calls and reset to zero when the delegate runs.
     */
    private int finishedCycles = 0;

    public AnimationsObserver(ArrayList<ControlledSceneNodeAnimation> source) {
        if (source == null) {
            throw new IllegalArgumentException("'source' must be non-null reference");
        }

        observed = source;
    }

    public void waitCycleEnd(final Code0 delegate) {
        if (delegate != null) {
            if (observed.isEmpty()) {
                throw new IllegalStateException("nothing to observe :(");
            }

            final SceneNodeAnimationListener listener = new SceneNodeAnimationListener() {
                @Override
                public void onCycleFinished(ControlledSceneNodeAnimation sender) {
                    sender.removeOnCycleEndListener(this);
                    finishedCycles++;
                    // The size is read at callback time from the caller's list; with three
                    // animations, the delegate runs on the third callback.
                    if (finishedCycles == observed.size()) {
                        finishedCycles = 0;
                        delegate.invoke();
                    }
                }
            };

            for (int i = 0, e = observed.size(); i < e; ++i) {
                observed.get(i).addOnCycleEndListener(listener);
            }
        }
    }
}
