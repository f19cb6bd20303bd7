package com.talrotra.lib.ui.explorer.parts.script;

import java.util.ArrayList;

/**
 * Forwards every callback to each added listener, in the order they were added. Not thread-safe:
 * callers that share it between threads lock it themselves.
 */
public final class GameScreenEventsListeners implements GameScreenEventsListener {

    private final ArrayList<GameScreenEventsListener> listeners = new ArrayList<GameScreenEventsListener>();

    public GameScreenEventsListeners() {
    }

    /**
     * The given listeners are copied, so the list passed in is never changed by this object.
     */
    public GameScreenEventsListeners(ArrayList<GameScreenEventsListener> listeners) {
        addListeners(listeners);
    }

    public void addListener(GameScreenEventsListener listener) {
        listeners.add(listener);
    }

    public void addListeners(ArrayList<GameScreenEventsListener> listeners) {
        this.listeners.addAll(listeners);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public void pageHasBuilt(String url) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).pageHasBuilt(url);
        }
    }

    @Override
    public void pageProcessingStarted() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).pageProcessingStarted();
        }
    }

    @Override
    public void pageProcessingFinished() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).pageProcessingFinished();
        }
    }

    @Override
    public void actionOnLoad(String name) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).actionOnLoad(name);
        }
    }

    @Override
    public void metaDataFound(String name, String value) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).metaDataFound(name, value);
        }
    }

    @Override
    public void screenEntered(String screenName) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).screenEntered(screenName);
        }
    }

    @Override
    public void screenLeaved() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).screenLeaved();
        }
    }

    @Override
    public void actionExecuted(String actionName) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).actionExecuted(actionName);
        }
    }

    @Override
    public void objectsFound(ArrayList<RawGameScreenObjectData> objects) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).objectsFound(objects);
        }
    }

    @Override
    public void animatedObjectFound(ObjectAnimationRequest info) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).animatedObjectFound(info);
        }
    }

    @Override
    public void onAjaxFinished(AjaxQueryInfo query) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAjaxFinished(query);
        }
    }

    @Override
    public void onAjaxStarted(AjaxQueryInfo query) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAjaxStarted(query);
        }
    }

    @Override
    public void afterAjaxProcessingStart() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).afterAjaxProcessingStart();
        }
    }

    @Override
    public void afterAjaxProcessingEnd() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).afterAjaxProcessingEnd();
        }
    }

    @Override
    public void showPopup(String jsonData, String popupId) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).showPopup(jsonData, popupId);
        }
    }

    @Override
    public void showDialog(String jsonData, String dialogId) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).showDialog(jsonData, dialogId);
        }
    }
}
