/*
 * Records game screen callbacks as Event entries and replays them in arrival order to one
 * downstream listener when flushEvents runs, then empties the buffer. Each incoming callback first
 * checks its kind's option bits: IGNORE drops it, DO_NOT_BUFFER forwards it at once, and otherwise
 * it is appended under the eventsBuffer lock. EventKind turns a stored entry back into the
 * matching listener call, so an Event's arguments must follow the order that its kind's applyTo
 * casts them in. nextFlushOnlyLastBunch narrows the next flush to the last page-build bunch, and
 * flushOnNextPageProcessingEnd makes the next pageProcessingFinished trigger a flush.
 */
package com.talrotra.lib.ui.explorer.parts.script;

import java.util.ArrayList;

public final class GameScreenEventsBuffer implements GameScreenEventsListener {

    /**
     * One recorded callback. The varargs array holds the original call's parameters by position,
     * so the array is empty for callbacks without parameters and has two entries for
     * metaDataFound, showPopup and showDialog.
     */
    private static final class Event {

        private GameScreenEventsBuffer.EventKind kind;

        private Object[] arguments;

        Event(GameScreenEventsBuffer.EventKind kind, Object... args) {
            this.kind = kind;
            this.arguments = args;
        }

        GameScreenEventsBuffer.EventKind getKind() {
            return this.kind;
        }

        Object[] getArguments() {
            return this.arguments;
        }

    }

    /**
     * Each constant replays one listener method. Because bufferingOptions is indexed by ordinal,
     * adding, removing or reordering constants changes which array slot each kind uses, and the
     * array is sized from values() at construction.
     */
    public static enum EventKind {

        PAGE_PROCESSING_STARTED {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.pageProcessingStarted();
            }
        },

        PAGE_PROCESSING_FINISHED {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.pageProcessingFinished();
            }
        },

        ACTION_ON_LOAD {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.actionOnLoad((String) arguments[0]);
            }
        },

        METADATA_FOUND {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.metaDataFound((String) arguments[0], (String) arguments[1]);
            }
        },

        SCREEN_ENTERED {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.screenEntered((String) arguments[0]);
            }
        },

        SCREEN_LEAVED {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.screenLeaved();
            }
        },

        ACTION_EXECUTED {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.actionExecuted((String) arguments[0]);
            }
        },

        OBJECTS_FOUND {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                // The cast is unchecked, which is why objectsFound stores an ArrayList copy rather
                // than some other list type.
                listener.objectsFound((ArrayList<RawGameScreenObjectData>) arguments[0]);
            }
        },

        ANIMATED_OBJECT_FOUND {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.animatedObjectFound((ObjectAnimationRequest) arguments[0]);
            }
        },

        ON_AJAX_FINISHED {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.onAjaxFinished((AjaxQueryInfo) arguments[0]);
            }
        },

        ON_AJAX_STARTED {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.onAjaxStarted((AjaxQueryInfo) arguments[0]);
            }
        },

        PAGE_HAS_BUILT {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.pageHasBuilt((String) arguments[0]);
            }
        },

        AFTER_AJAX_PROCESSING_START {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.afterAjaxProcessingStart();
            }
        },

        AFTER_AJAX_PROCESSING_END {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.afterAjaxProcessingEnd();
            }
        },

        SHOW_POPUP {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.showPopup((String) arguments[0], (String) arguments[1]);
            }
        },

        SHOW_DIALOG {
            @Override
            void applyTo(GameScreenEventsListener listener, Object[] arguments) {
                listener.showDialog((String) arguments[0], (String) arguments[1]);
            }
        }

        ;

        /**
         * Reads arguments by index with casts, so an Event built with too few or wrongly typed
         * arguments fails only when the buffer is flushed, not when the event is recorded.
         */
        abstract void applyTo(GameScreenEventsListener listener, Object[] arguments);

    }

    /**
     * Flags are bit masks that are ORed into an int per event kind, so both can be set together.
     * IGNORE is checked first in every callback, so it takes precedence over DO_NOT_BUFFER.
     */
    public static enum BufferingOption {
        IGNORE(1), DO_NOT_BUFFER(2);

        private final int mask;

        BufferingOption(int mask) {
            this.mask = mask;
        }

        int getMask() {
            return mask;
        }

    }

    /**
     * Starts as a no-op adapter, and setListener never stores null. It is volatile because
     * callbacks that forward immediately read it without taking the eventsBuffer lock.
     */
    private volatile GameScreenEventsListener listener = new GameScreenEventsAdapter();

    /**
     * Holds events in arrival order. It is also the lock object for every append and for the whole
     * of flushEvents.
     */
    private final ArrayList<Event> eventsBuffer = new ArrayList<Event>();

    /**
     * One-shot flag that is cleared only by a flush that finds events and a listener. It stays set
     * across any flushes that find the buffer empty.
     */
    private boolean flushLastBunchOnly = false;

    /**
     * One-shot flag that is consumed by the next pageProcessingFinished call, whether or not that
     * event itself is ignored.
     */
    private boolean flushOnPageProcessingEnd = false;

    /**
     * One int of ORed BufferingOption masks per EventKind, indexed by ordinal. Zero means the
     * event is buffered normally.
     */
    private final int[] bufferingOptions;

    public GameScreenEventsBuffer() {
        // Java zero-initialises the array, so the following reset only makes the starting state
        // explicit.
        this.bufferingOptions = new int[EventKind.values().length];
        defaultBufferingOptions();
    }

    /**
     * A null argument leaves the current listener in place instead of clearing it.
     */
    public void setListener(GameScreenEventsListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public void addBufferingOption(EventKind event, BufferingOption option) {
        if (event == null) {
            throw new IllegalArgumentException("'event' must be non-null reference");
        }
        if (option == null) {
            throw new IllegalArgumentException("'option' must be non-null reference");
        }
        // Options accumulate. Adding DO_NOT_BUFFER to a kind that already has IGNORE changes
        // nothing, and only defaultBufferingOptions can remove a flag.
        bufferingOptions[event.ordinal()] |= option.getMask();
    }

    /**
     * Sets IGNORE on every kind, so all later callbacks are dropped until defaultBufferingOptions
     * is called. Events that are already buffered are still flushed.
     */
    public void ignoreAllEvents() {
        for (EventKind event : EventKind.values()) {
            addBufferingOption(event, BufferingOption.IGNORE);
        }
    }

    /**
     * Clears every flag for every kind, so every event is buffered again.
     */
    public void defaultBufferingOptions() {
        for (int i = 0; i < bufferingOptions.length; i++) {
            bufferingOptions[i] = 0;
        }
    }

    private boolean ignoreEvent(EventKind event) {
        return (bufferingOptions[event.ordinal()] & BufferingOption.IGNORE.getMask()) != 0;
    }

    private boolean doNotBufferEvent(EventKind event) {
        return (bufferingOptions[event.ordinal()] & BufferingOption.DO_NOT_BUFFER.getMask()) != 0;
    }

    public void nextFlushOnlyLastBunch() {
        flushLastBunchOnly = true;
    }

    public void flushOnNextPageProcessingEnd() {
        flushOnPageProcessingEnd = true;
    }

    /**
     * Replays run while the eventsBuffer lock is held, so other threads that try to record a
     * buffered event wait until all listener callbacks have returned.
     */
    public void flushEvents() {
        synchronized (eventsBuffer) {
            if (!eventsBuffer.isEmpty()) {
                if (listener != null) {
                    int startIndex = 0;
                    if (flushLastBunchOnly) {
                        // Without PAGE_HAS_BUILT in the buffer the search returns -1, which clamps
                        // to 0, so the whole buffer is replayed. Events before the start index are
                        // never delivered, because the buffer is cleared afterwards anyway.
                        startIndex = Math.max(0, findLastBunchStart());
                        flushLastBunchOnly = false;
                    }
                    // The size is read once before the loop. Calling applyTo on each stored event
                    // reproduces the original call sequence exactly.
                    for (int i = startIndex, eventsBufferSize = eventsBuffer.size(); i < eventsBufferSize; i++) {
                        Event event = eventsBuffer.get(i);
                        event.getKind().applyTo(listener, event.getArguments());
                    }
                }
                // The clear runs even when nothing was replayed, so buffered events are delivered
                // at most once.
                eventsBuffer.clear();
            }
        }
    }

    // Index of the last PAGE_HAS_BUILT event, moved back onto a directly preceding ACTION_EXECUTED; -1 if none.
    private int findLastBunchStart() {
        int lastBunchStart = eventsBuffer.size() - 1;
        // Scans backwards from the newest entry, so the result is the latest PAGE_HAS_BUILT event,
        // not the first one.
        while (lastBunchStart >= 0 && eventsBuffer.get(lastBunchStart).kind != EventKind.PAGE_HAS_BUILT) {
            lastBunchStart--;
        }
        // For example, with the buffer [PAGE_HAS_BUILT, ACTION_EXECUTED, PAGE_HAS_BUILT,
        // OBJECTS_FOUND] the scan stops at index 2, index 1 is ACTION_EXECUTED, so the result is
        // 1. The test requires an index above 0 so that index - 1 stays in range.
        if (lastBunchStart > 0 && eventsBuffer.get(lastBunchStart - 1).kind == EventKind.ACTION_EXECUTED) {
            --lastBunchStart;
        }
        return lastBunchStart;
    }

    @Override
    public void pageHasBuilt(String url) {
        // This ignore-then-forward-then-buffer sequence is repeated in every callback below. A
        // forwarded event reaches the listener ahead of any earlier events that are still
        // buffered.
        if (ignoreEvent(EventKind.PAGE_HAS_BUILT))
            return;
        if (doNotBufferEvent(EventKind.PAGE_HAS_BUILT)) {
            listener.pageHasBuilt(url);
            return;
        }
        // The event is built outside the lock to keep the synchronized section to the single add.
        Event event = new Event(EventKind.PAGE_HAS_BUILT, url);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void pageProcessingStarted() {
        if (ignoreEvent(EventKind.PAGE_PROCESSING_STARTED))
            return;
        if (doNotBufferEvent(EventKind.PAGE_PROCESSING_STARTED)) {
            listener.pageProcessingStarted();
            return;
        }
        Event event = new Event(EventKind.PAGE_PROCESSING_STARTED);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void pageProcessingFinished() {
        if (!ignoreEvent(EventKind.PAGE_PROCESSING_FINISHED)) {
            if (doNotBufferEvent(EventKind.PAGE_PROCESSING_FINISHED)) {
                listener.pageProcessingFinished();
            } else {
                synchronized (eventsBuffer) {
                    Event event = new Event(EventKind.PAGE_PROCESSING_FINISHED);
                    eventsBuffer.add(event);
                }
            }
        }
        // Runs even when PAGE_PROCESSING_FINISHED is ignored or forwarded. When it is buffered, it
        // is appended before the flush and so is delivered as the last event of that flush.
        if (flushOnPageProcessingEnd) {
            flushEvents();
            // The flag is cleared after the flush, so a listener callback that calls
            // flushOnNextPageProcessingEnd during the replay has its request overwritten.
            flushOnPageProcessingEnd = false;
        }
    }

    @Override
    public void actionOnLoad(String name) {
        if (ignoreEvent(EventKind.ACTION_ON_LOAD))
            return;
        if (doNotBufferEvent(EventKind.ACTION_ON_LOAD)) {
            listener.actionOnLoad(name);
            return;
        }
        Event event = new Event(EventKind.ACTION_ON_LOAD, name);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void metaDataFound(String name, String value) {
        if (ignoreEvent(EventKind.METADATA_FOUND))
            return;
        if (doNotBufferEvent(EventKind.METADATA_FOUND)) {
            listener.metaDataFound(name, value);
            return;
        }
        Event event = new Event(EventKind.METADATA_FOUND, name, value);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void screenEntered(String screenName) {
        if (ignoreEvent(EventKind.SCREEN_ENTERED))
            return;
        if (doNotBufferEvent(EventKind.SCREEN_ENTERED)) {
            listener.screenEntered(screenName);
            return;
        }
        Event event = new Event(EventKind.SCREEN_ENTERED, screenName);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void screenLeaved() {
        if (ignoreEvent(EventKind.SCREEN_LEAVED))
            return;
        if (doNotBufferEvent(EventKind.SCREEN_LEAVED)) {
            listener.screenLeaved();
            return;
        }
        Event event = new Event(EventKind.SCREEN_LEAVED);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void actionExecuted(String actionName) {
        if (ignoreEvent(EventKind.ACTION_EXECUTED))
            return;
        if (doNotBufferEvent(EventKind.ACTION_EXECUTED)) {
            listener.actionExecuted(actionName);
            return;
        }
        Event event = new Event(EventKind.ACTION_EXECUTED, actionName);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void objectsFound(ArrayList<RawGameScreenObjectData> objects) {
        if (ignoreEvent(EventKind.OBJECTS_FOUND))
            return;
        if (doNotBufferEvent(EventKind.OBJECTS_FOUND)) {
            listener.objectsFound(objects);
            return;
        }
        // Shallow copy, so the caller can reuse or clear its list after this call without changing
        // the buffered event. The elements themselves are still shared. A null list becomes an
        // empty list when buffered but is passed through as null when forwarded.
        ArrayList<RawGameScreenObjectData> dataCopy = new ArrayList<RawGameScreenObjectData>();
        if (objects != null) {
            for (int i = 0, objectsSize = objects.size(); i < objectsSize; i++) {
                dataCopy.add(objects.get(i));
            }
        }
        Event event = new Event(EventKind.OBJECTS_FOUND, dataCopy);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void animatedObjectFound(ObjectAnimationRequest info) {
        if (ignoreEvent(EventKind.ANIMATED_OBJECT_FOUND))
            return;
        if (doNotBufferEvent(EventKind.ANIMATED_OBJECT_FOUND)) {
            listener.animatedObjectFound(info);
            return;
        }
        Event event = new Event(EventKind.ANIMATED_OBJECT_FOUND, info);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void onAjaxFinished(AjaxQueryInfo query) {
        if (ignoreEvent(EventKind.ON_AJAX_FINISHED))
            return;
        if (doNotBufferEvent(EventKind.ON_AJAX_FINISHED)) {
            listener.onAjaxFinished(query);
            return;
        }
        Event event = new Event(EventKind.ON_AJAX_FINISHED, query);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void onAjaxStarted(AjaxQueryInfo query) {
        if (ignoreEvent(EventKind.ON_AJAX_STARTED))
            return;
        if (doNotBufferEvent(EventKind.ON_AJAX_STARTED)) {
            listener.onAjaxStarted(query);
            return;
        }
        Event event = new Event(EventKind.ON_AJAX_STARTED, query);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void afterAjaxProcessingStart() {
        if (ignoreEvent(EventKind.AFTER_AJAX_PROCESSING_START))
            return;
        if (doNotBufferEvent(EventKind.AFTER_AJAX_PROCESSING_START)) {
            listener.afterAjaxProcessingStart();
            return;
        }
        Event event = new Event(EventKind.AFTER_AJAX_PROCESSING_START);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void afterAjaxProcessingEnd() {
        if (ignoreEvent(EventKind.AFTER_AJAX_PROCESSING_END))
            return;
        if (doNotBufferEvent(EventKind.AFTER_AJAX_PROCESSING_END)) {
            listener.afterAjaxProcessingEnd();
            return;
        }
        Event event = new Event(EventKind.AFTER_AJAX_PROCESSING_END);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void showPopup(String jsonData, String popupId) {
        if (ignoreEvent(EventKind.SHOW_POPUP))
            return;
        if (doNotBufferEvent(EventKind.SHOW_POPUP)) {
            listener.showPopup(jsonData, popupId);
            return;
        }
        Event event = new Event(EventKind.SHOW_POPUP, jsonData, popupId);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

    @Override
    public void showDialog(String jsonData, String dialogId) {
        if (ignoreEvent(EventKind.SHOW_DIALOG))
            return;
        if (doNotBufferEvent(EventKind.SHOW_DIALOG)) {
            listener.showDialog(jsonData, dialogId);
            return;
        }
        Event event = new Event(EventKind.SHOW_DIALOG, jsonData, dialogId);
        synchronized (eventsBuffer) {
            eventsBuffer.add(event);
        }
    }

}
