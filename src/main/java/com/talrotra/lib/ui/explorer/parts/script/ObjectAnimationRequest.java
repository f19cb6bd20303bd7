/*
 * Converts one parsed animation entry into screen-ready values. Position and size are multiplied
 * by a scale factor and rounded, and an optional click URL is made absolute against a base. Other
 * getters read through to the raw entry. getDelay maps the entry's delay text to one of two int
 * constants.
 */
package com.talrotra.lib.ui.explorer.parts.script;

import android.net.Uri;

import com.talrotra.lib.core.exceptions.DataConversionException;

public final class ObjectAnimationRequest {

    public static final int DELAY_KIND_IMMEDIATE = 0;
    public static final int DELAY_KIND_AJAX = 1;

    private final RawAnimationObjectData rawData;
    private final int x, y, width, height;
    private final String url;

    public ObjectAnimationRequest(RawAnimationObjectData data, float materialScaleFactor, String relativeUrlsBase) {
        if (null == data) {
            throw new IllegalArgumentException("'data' must be non-null reference");
        }

        rawData = data;
        // rounded screen coordinates
        x = Math.round(data.getX() * materialScaleFactor);
        y = Math.round(data.getY() * materialScaleFactor);
        width = Math.round(data.getWidth() * materialScaleFactor);
        height = Math.round(data.getHeight() * materialScaleFactor);

        if (data.hasUrl()) {
            final String originalUrl = data.getUrl();
            // check, whether this URL is relative
            if (Uri.parse(originalUrl).isRelative()) {
                url = relativeUrlsBase + (originalUrl.startsWith("/") ? originalUrl : "/" + originalUrl);
            } else {
                url = originalUrl;
            }
        } else {
            url = null;
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getAnimationId() {
        return rawData.getAnimationId();
    }

    public String getContainerId() {
        return rawData.getOuterUid();
    }

    /**
     * Clickable exactly when the raw entry carried a URL.
     */
    public boolean isClickable() {
        return url != null;
    }

    /**
     * Callers must check isClickable first; otherwise an IllegalAccessError, an Error rather than
     * an Exception, is thrown.
     */
    public String getClickUrl() {
        if (!isClickable()) {
            throw new IllegalAccessError("this object is not clickable");
        }
        return url;
    }

    public String getActionSource() {
        return rawData.getActionSource();
    }

    public String getActionTarget() {
        return rawData.getActionTarget();
    }

    public String getObjectUid() {
        return rawData.getObjectUid();
    }

    public String getKind() {
        return rawData.getKind();
    }

    /**
     * Only "ajax" and "immediate" are accepted, compared case-sensitively; any other value,
     * including a missing delay, throws DataConversionException.
     */
    public int getDelay() throws DataConversionException {
        int result;
        if ("ajax".equals(rawData.getDelay())) {
            result = DELAY_KIND_AJAX;
        } else if ("immediate".equals(rawData.getDelay())) {
            result = DELAY_KIND_IMMEDIATE;
        } else {
            throw new DataConversionException("unknown kind " + rawData.getDelay());
        }
        return result;
    }

    @Override
    public String toString() {
        return "ObjectAnimationRequest{" +
                "data=" + rawData +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                ", url='" + url + '\'' +
                '}';
    }

}
