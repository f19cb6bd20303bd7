package com.talrotra.lib.ui.explorer.parts.script;

import java.util.ArrayList;

/**
 * Callback contract for page and screen processing events, covering page build and processing,
 * metadata, screen entry and exit, actions, found objects, ajax queries, popups and dialogs. The
 * adapter ignores them all, while the buffer records and replays them.
 */
public interface GameScreenEventsListener {

    /**
     * Interface fields are implicitly public static final, so implementers can refer to this
     * constant without qualification.
     */
    static final String NULL_SCREEN_NAME = "__DUMMY__";

    void pageHasBuilt(String url);

    void pageProcessingStarted();

    void pageProcessingFinished();

    void actionOnLoad(String name);

    void metaDataFound(String name, String value);

    void screenEntered(String screenName);

    void screenLeaved();

    void actionExecuted(String actionName);

    void objectsFound(ArrayList<RawGameScreenObjectData> objects);

    void animatedObjectFound(ObjectAnimationRequest info);

    void onAjaxFinished(AjaxQueryInfo query);

    void onAjaxStarted(AjaxQueryInfo query);

    void afterAjaxProcessingStart();

    void afterAjaxProcessingEnd();

    void showPopup(String jsonData, String popupId);

    void showDialog(String jsonData, String dialogId);

}
