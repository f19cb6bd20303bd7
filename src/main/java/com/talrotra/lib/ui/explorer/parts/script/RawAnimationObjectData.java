/*
 * Package-private holder that Gson fills from one entry of the animateObjects JSON array, with
 * field names matching the JSON keys. Coordinates and size are integer page units that
 * ObjectAnimationRequest scales and rounds. JavaScriptBridge skips entries whose animationId is
 * null. The setters let code in this package build entries without JSON.
 */
package com.talrotra.lib.ui.explorer.parts.script;

final class RawAnimationObjectData {

    private int x;
    private int y;
    private int width;
    private int height;
    private String animationId;
    private String objectUid;
    /**
     * Exposed by ObjectAnimationRequest as the container id.
     */
    private String outerUid;
    private String kind;
    /**
     * Resolved against the bridge's base by ObjectAnimationRequest when it has no scheme.
     */
    private String url;
    private String actionSource;
    private String actionTarget;
    /**
     * Text later converted by ObjectAnimationRequest.getDelay; only "ajax" and "immediate"
     * convert, anything else throws there.
     */
    private String delay;

    void setOuterUid(String outerUid) {
        this.outerUid = outerUid;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    void setAnimationId(String id) {
        this.animationId = id;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setActionTarget(String actionTarget) {
        this.actionTarget = actionTarget;
    }

    void setActionSource(String actionSource) {
        this.actionSource = actionSource;
    }

    void setKind(String kind) {
        this.kind = kind;
    }

    void setObjectUid(String objectUid) {
        this.objectUid = objectUid;
    }

    void setDelay(String delay) {
        this.delay = delay;
    }

    /**
     * Any non-null URL, even an empty one, makes the resulting request clickable.
     */
    boolean hasUrl() {
        return url != null;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getAnimationId() {
        return animationId;
    }

    String getUrl() {
        return url;
    }

    String getActionSource() {
        return actionSource;
    }

    String getActionTarget() {
        return actionTarget;
    }

    String getKind() {
        return kind;
    }

    String getObjectUid() {
        return objectUid;
    }

    String getDelay() {
        return delay;
    }

    String getOuterUid() {
        return outerUid;
    }

    @Override
    public String toString() {
        return "RawAnimationObjectData{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                ", animationId='" + animationId + '\'' +
                ", objectUid='" + objectUid + '\'' +
                ", outerUid='" + outerUid + '\'' +
                ", kind='" + kind + '\'' +
                ", url='" + url + '\'' +
                ", actionSource='" + actionSource + '\'' +
                ", actionTarget='" + actionTarget + '\'' +
                ", delay='" + delay + '\'' +
                '}';
    }
}
