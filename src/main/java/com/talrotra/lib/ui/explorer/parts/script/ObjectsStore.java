/*
 * Gson target for the objectsFound payload: plain name strings under "simple" and objects carrying
 * a name and id under "withId". An absent array stays null, and JavaScriptBridge checks for that
 * before iterating.
 */
package com.talrotra.lib.ui.explorer.parts.script;

public final class ObjectsStore {

    private String[] simple;
    private RawGameScreenObjectData[] withId;

    public String[] getSimple() {
        return simple;
    }

    public void setSimple(String[] simple) {
        this.simple = simple;
    }

    public RawGameScreenObjectData[] getWithId() {
        return withId;
    }

    public void setWithId(RawGameScreenObjectData[] withId) {
        this.withId = withId;
    }
}
