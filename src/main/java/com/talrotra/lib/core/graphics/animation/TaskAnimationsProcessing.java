package com.talrotra.lib.core.graphics.animation;

import com.talrotra.lib.utils.task.PerFrameTask;

import java.util.ArrayList;

/**
 * Per-frame task that animates the added animatables.
 * <br><br>
 * Additions and removals are queued as change requests under a lock
 * and applied at the start of the next {@link #perform(long, int, int)} call.
 */
public final class TaskAnimationsProcessing implements PerFrameTask {
    /**
     * Touched only from perform; other threads go through changeRequests.
     */
    private final ArrayList<Animatable> animatables = new ArrayList<Animatable>();
    private boolean paused = false;

    private final ArrayList<ChangeRequest> changeRequests = new ArrayList<ChangeRequest>();

    /** Time scale for slow-motion effect. */
    private final float timeScale;

    /**
     * Constructs task with specified time scale.
     *
     * @param timeScale time scale for slow-motion effect
     */
    public TaskAnimationsProcessing(final float timeScale) {
        this.timeScale = timeScale;
    }

    /**
     * Constructs task with normal time scale (1.0f).
     */
    public TaskAnimationsProcessing() {
        this(1.0f);
    }

    /**
     * Added animatable will be animated till task deactivation or removal.
     *
     * @param target valid animatable object
     */
    public void addAnimatable(final Animatable target) {
        if (null == target) {
            // do nothing
            return;
        }

        synchronized (changeRequests) {
            changeRequests.add(new ChangeRequest(ChangeKind.ADD, target));
        }
    }

    /**
     * Removes already added animatable.
     *
     * @param target added to this task before animatable object
     */
    public void removeAnimatable(final Animatable target) {
        // Requests are applied in queue order, so an add followed by a remove in the same frame
        // leaves nothing. A remove drops only the first matching entry, so an animatable added
        // twice stays once.
        synchronized (changeRequests) {
            changeRequests.add(new ChangeRequest(ChangeKind.REMOVE, target));
        }
    }

    private void acceptChanges() {
        synchronized (changeRequests) {
            final int changeRequestsSize = changeRequests.size();

            for (int i = 0; i < changeRequestsSize; i += 1) {
                final ChangeRequest changeRequest = changeRequests.get(i);

                switch (changeRequest.getChangeKind()) {
                    case ADD:
                        animatables.add(changeRequest.getAnimatable());

                        break;
                    case REMOVE:
                        animatables.remove(changeRequest.getAnimatable());

                        break;
                }
            }

            // The lock is held throughout, so no request can arrive between applying and clearing.
            changeRequests.clear();
        }
    }

    /**
     * Task will do nothing till {@link #resume()} called.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Task will resume animation if it was paused by {@link #pause()} method.
     */
    public void resume() {
        paused = false;
    }

    @Override
    public void perform(final long frameLength, final int screenAbstractWidth, final int screenAbstractHeight) {
        // Changes are applied even while paused, so queued requests do not pile up during a pause.
        acceptChanges();

        if (!paused) {
            final int animatablesSize = animatables.size();

            for (int i = 0; i < animatablesSize; i += 1) {
                // The scaled duration is truncated by the cast: timeScale 0.5 and a 33 ms frame
                // give 16 ms.
                animatables.get(i).animate((long)(timeScale * frameLength));
            }
        }
    }

    private static final class ChangeRequest {
        private final ChangeKind changeKind;

        private final Animatable animatable;

        private ChangeRequest(final ChangeKind changeKind, final Animatable animatable) {
            this.changeKind = changeKind;
            this.animatable = animatable;
        }

        public ChangeKind getChangeKind() {
            return changeKind;
        }

        public Animatable getAnimatable() {
            return animatable;
        }
    }

    private enum ChangeKind {
        ADD,
        REMOVE
    }
}
