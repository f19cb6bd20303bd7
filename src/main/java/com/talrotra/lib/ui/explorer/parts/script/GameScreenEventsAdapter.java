/*
 * Implements every GameScreenEventsListener callback as an empty method, so each event passed to
 * it is accepted and discarded. Subclasses can override only the callbacks they need, and
 * GameScreenEventsBuffer starts with an instance as its listener, so events flushed before
 * setListener supplies another listener go nowhere.
 */
package com.talrotra.lib.ui.explorer.parts.script;

import java.util.ArrayList;

/**
 * The class is not abstract, so it can be created directly wherever a do-nothing listener is
 * required.
 */
public class GameScreenEventsAdapter implements GameScreenEventsListener {

    @Override
    public void pageHasBuilt(String url) {}

    @Override
    public void pageProcessingStarted() {}

    @Override
    public void pageProcessingFinished() {}

    @Override
    public void actionOnLoad(String name) {}

    @Override
    public void metaDataFound(String name, String value) {}

    @Override
    public void screenEntered(String screenName) {}

    @Override
    public void actionExecuted(String actionName) {}

    @Override
    public void animatedObjectFound(ObjectAnimationRequest info) {}

    @Override
    public void screenLeaved() {}

    @Override
    public void objectsFound(ArrayList<RawGameScreenObjectData> objects) {}

    @Override
    public void onAjaxFinished(AjaxQueryInfo query) {}

    @Override
    public void onAjaxStarted(AjaxQueryInfo query) {}

    @Override
    public void afterAjaxProcessingStart() {}

    @Override
    public void afterAjaxProcessingEnd() {}

    @Override
    public void showPopup(String jsonData, String popupId) {}

    @Override
    public void showDialog(String jsonData, String dialogId) {}

}
