/*
 * Logs game screen script events at fine level and remembers the name of the current screen.
 * screenEntered stores the name, and screenLeaved logs it and puts back the "__DUMMY__"
 * placeholder. Every other callback only writes a log line.
 */
package com.talrotra.lib.game.presentation;

import com.talrotra.lib.ui.explorer.parts.script.AjaxQueryInfo;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;
import com.talrotra.lib.ui.explorer.parts.script.ObjectAnimationRequest;
import com.talrotra.lib.ui.explorer.parts.script.RawGameScreenObjectData;

import java.util.ArrayList;
import java.util.logging.Logger;

public final class GameScreenEventsLogger extends GameScreenEventsAdapter {
    private static final String LOG_TAG = GameScreenEventsLogger.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Holds the placeholder "__DUMMY__" whenever no screen has been entered since creation or
     * since the last screenLeaved.
     */
    private String currentScreenName;

    public GameScreenEventsLogger() {
        super();
        currentScreenName = "__DUMMY__";
    }

    public String getCurrentScreenName() {
        return currentScreenName;
    }

    @Override
    public void screenEntered(final String newScreenName) {
        LOG.fine("screen entered:" + newScreenName);
        currentScreenName = newScreenName;
    }

    @Override
    public void actionExecuted(String actionName) {
        LOG.fine("action executed:" + actionName);
    }

    @Override
    public void objectsFound(ArrayList<RawGameScreenObjectData> objects) {
        // A null list is logged as severe rather than dereferenced, so a null argument never
        // throws here.
        if (null == objects)
            LOG.severe("0_o null objects container came. Something wrong in the code?");
        else
            LOG.fine(objects.size() + " objects found");
    }

    @Override
    public void animatedObjectFound(ObjectAnimationRequest info) {
        LOG.fine("animated object: " + info);
    }

    @Override
    public void screenLeaved() {
        LOG.fine("screen leaved: " + currentScreenName);
        // Resets to the placeholder so getCurrentScreenName no longer reports the screen that was
        // left.
        currentScreenName = "__DUMMY__";
    }

    @Override
    public void onAjaxFinished(AjaxQueryInfo query) {
        LOG.fine("server query finished: " + query);
    }

    @Override
    public void onAjaxStarted(AjaxQueryInfo query) {
        LOG.fine("server query started: " + query);
    }

    @Override
    public void pageHasBuilt(String pageName) {
        LOG.fine(pageName + ": page has built");
    }

    @Override
    public void actionOnLoad(String name) {
        LOG.fine("action on load: " + name);
    }

    @Override
    public void metaDataFound(String key, String value) {
        LOG.fine("meta data has been found: " + key + " - " + value);
    }
}
