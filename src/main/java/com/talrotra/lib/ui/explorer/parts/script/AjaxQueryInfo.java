package com.talrotra.lib.ui.explorer.parts.script;

/**
 * An ajax request of a game page, as the page reports it when the request starts and finishes.
 */
public final class AjaxQueryInfo {
    private String uid;
    /**
     * "success" for a request that succeeded.
     */
    private String status;
    /**
     * "action" or "screen" for requests the bridge dispatches.
     */
    private String kind;
    private String name;

    public String getUid() {
        return uid;
    }

    public String getStatus() {
        return status;
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "AjaxQueryInfo{" +
                "uid='" + uid + '\'' +
                ", status='" + status + '\'' +
                ", kind='" + kind + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
