/*
 * Shared engine behind the scene-node animations: it advances one or two CycledAnimatable objects
 * together and tells listeners when a cycle has ended. The first added listener registers a
 * delegate on the x animatable, or on y when x is null; the delegate only sets a flag. After
 * stepping both animatables, animate checks that flag and notifies every listener, passing the
 * owning animation. Listener changes made during that notification are queued and applied once it
 * ends, so the list is not modified while it is being iterated. Hosts call into this first and
 * write values to their targets afterwards.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl;

import com.talrotra.lib.core.graphics.animation.CycledAnimatable;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.SceneNodeAnimationListener;
import com.talrotra.lib.utils.delegate.Code0;

import java.util.ArrayList;
import java.util.logging.Logger;

final class VectorAnimationImpl {

    private static final String LOG_TAG = VectorAnimationImpl.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Initial capacity of the listener list, which is created only when the first non-null
     * listener arrives.
     */
    private static final int EXPECTED_LISTENERS_COUNT = 2;

    private final CycledAnimatable xAnimation;
    private final CycledAnimatable yAnimation;
    /**
     * The animation passed to listeners on each cycle end, so they see the public wrapper rather
     * than this helper.
     */
    private final ControlledSceneNodeAnimation host;

    /**
     * Stays null until the first listener is added; the delegate is registered at that same
     * moment, so whenever cycleHasFinished becomes true this list exists.
     */
    private ArrayList<SceneNodeAnimationListener> cycleFinishedListeners = null;
    // changes requested while listeners are being notified, applied afterwards
    private ArrayList<ListenerOperation> pendingOperations = null;
    /**
     * True only while animate is calling listeners; add, remove and clear check it to choose
     * between changing the list directly and queuing the change.
     */
    private boolean traversingListeners = false;

    /**
     * Set by the delegate and read by animate; it is reset in a finally block, so an exception
     * from a listener does not leave it set.
     */
    private boolean cycleHasFinished = false;
    private final Code0 cycleFinishedDelegate = new Code0() {
        @Override
        public void invoke() {
            cycleHasFinished = true;
        }
    };

    VectorAnimationImpl(CycledAnimatable xAnimation, CycledAnimatable yAnimation,
                        ControlledSceneNodeAnimation host) {
        if (host == null) {
            throw new IllegalArgumentException("\'host\' must be non-null reference");
        }

        this.xAnimation = xAnimation;
        this.yAnimation = yAnimation;
        this.host = host;
    }

    /**
     * Single-axis form: the only animatable goes in the x slot, so it is also the one that
     * receives the cycle-end delegate.
     */
    VectorAnimationImpl(CycledAnimatable animation, ControlledSceneNodeAnimation host) {
        this(animation, null, host);
    }

    void removeOnCycleEndListener(SceneNodeAnimationListener listener) {
        // Before any listener has been added there is nothing to remove, so the call does nothing
        // and logs nothing.
        if (cycleFinishedListeners != null) {
            if (traversingListeners) {
                if (pendingOperations == null) {
                    pendingOperations = new ArrayList<ListenerOperation>(1);
                }
                pendingOperations.add(new ListenerOperation(listener,
                  OperationKind.REMOVE));
            } else {
                // Removes only the first equal entry; a listener added twice needs two removals.
                if (!cycleFinishedListeners.remove(listener)) {
                    LOG.warning("removeOnCycleEndListener had been called, " +
                      "but listener was not found");
                }
            }
        }
    }

    void removeOnCycleEndListeners() {
        if (traversingListeners) {
            if (pendingOperations == null) {
                pendingOperations = new ArrayList<ListenerOperation>(1);
            }
            // When the queue is replayed in order, a queued CLEAR also drops listeners queued for
            // adding before it.
            pendingOperations.add(new ListenerOperation(null, OperationKind.CLEAR));
        } else if (cycleFinishedListeners != null) {
            cycleFinishedListeners.clear();
        }
    }

    void addOnCycleEndListener(SceneNodeAnimationListener listener) {
        // Only one axis receives the cycle-end delegate, so differing periods are logged as
        // severe, but the listener is still added.
        if (xAnimation != null && yAnimation != null) {
            if (xAnimation.getCyclePeriod() != yAnimation.getCyclePeriod()) {
                LOG.severe("x and y animations are not synchronized");
            }
        }

        // A null listener is ignored entirely: it neither creates the list nor registers the
        // delegate.
        if (listener != null) {
            if (cycleFinishedListeners == null) {
                cycleFinishedListeners = new ArrayList<SceneNodeAnimationListener>(EXPECTED_LISTENERS_COUNT);

                // The delegate is registered once, on one axis; clearing all listeners later
                // leaves it registered, so later cycle ends still set the flag and walk an empty
                // list.
                if (xAnimation != null) {
                    xAnimation.invokeOnCycleEnd(cycleFinishedDelegate);
                } else if (yAnimation != null) {
                    yAnimation.invokeOnCycleEnd(cycleFinishedDelegate);
                }
            }

            if (traversingListeners) {
                if (pendingOperations == null) {
                    pendingOperations = new ArrayList<ListenerOperation>();
                }
                pendingOperations.add(new ListenerOperation(listener, OperationKind.ADD));
            } else {
                // Duplicates are not checked, so the same listener added twice is notified twice
                // per cycle.
                cycleFinishedListeners.add(listener);
            }
        }
    }

    void restart() {
        if (xAnimation != null) {
            xAnimation.restart();
        }

        if (yAnimation != null) {
            yAnimation.restart();
        }
    }

    void animate(long millisecondsLeft) {
        if (xAnimation != null) {
            xAnimation.animate(millisecondsLeft);
        }

        if (yAnimation != null) {
            yAnimation.animate(millisecondsLeft);
        }

        // Listeners run inside animate, before the host's apply writes this step's values to the
        // target.
        if (cycleHasFinished) {
            traversingListeners = true;
            try {
                int i = 0;
                // The size is read once; listeners queued for adding are not called in this pass,
                // and because removals are queued too, the index never skips an entry or runs past
                // the end.
                for (int externalCycleFinishedListenersSize = cycleFinishedListeners.size();
                     i < externalCycleFinishedListenersSize; ++i) {
                    cycleFinishedListeners.get(i).onCycleFinished(host);
                }

                // This sits inside the try block, so if a listener throws, the queued operations
                // stay and are replayed after the next notification.
                applyPendingChanges();
            } finally {
                traversingListeners = false;
                cycleHasFinished = false;
            }
        }
    }

    void stopAtTheEnd() {
        if (xAnimation != null) {
            // Each axis is stopped before it is moved to its end.
            xAnimation.stop();
            xAnimation.goToEnd();
        }

        if (yAnimation != null) {
            yAnimation.stop();
            yAnimation.goToEnd();
        }
    }

    private void applyPendingChanges() {
        if (pendingOperations != null) {
            // Operations are replayed in the order they were requested; for example, ADD a, CLEAR,
            // ADD b leaves only b.
            for (int i = 0, pendingAddSize = pendingOperations.size(); i < pendingAddSize; ++i) {
                ListenerOperation operation = pendingOperations.get(i);

                switch (operation.getOperationKind()) {
                    case ADD:
                        cycleFinishedListeners.add(operation.getListener());
                        break;
                    case REMOVE:
                        // Unlike the direct path, a listener missing here is skipped silently,
                        // without a warning.
                        cycleFinishedListeners.remove(operation.getListener());
                        break;
                    case CLEAR:
                        cycleFinishedListeners.clear();
                        break;
                    default:
                        LOG.severe("unknown operation kind: " + operation.getOperationKind());
                }
            }

            // Emptying the queue after replay keeps the same list for later passes.
            pendingOperations.clear();
        }
    }

    CycledAnimatable getXAnimation() {
        return xAnimation;
    }

    CycledAnimatable getYAnimation() {
        return yAnimation;
    }

    private enum OperationKind {
        ADD, REMOVE, CLEAR
    }

    /**
     * Records one deferred change; the listener is null for CLEAR.
     */
    private static final class ListenerOperation {
        private final SceneNodeAnimationListener listener;
        private final OperationKind kind;

        ListenerOperation(SceneNodeAnimationListener animationListener,
                          OperationKind operationKind) {
            listener = animationListener;
            kind = operationKind;
        }

        OperationKind getOperationKind() {
            return kind;
        }

        SceneNodeAnimationListener getListener() {
            return listener;
        }
    }
}
