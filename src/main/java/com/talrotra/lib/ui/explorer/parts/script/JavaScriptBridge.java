/*
 * Receives calls made by page scripts (each one logs "javascript called ..."), turns their string
 * or JSON arguments into typed values with Gson, and forwards them to a single
 * GameScreenEventsListeners fan-out. Each forward runs while holding that listener object's
 * monitor. The same lock also guards the per-page set of on-load actions and the reused
 * found-objects list. A content-scale delegate, 1.0 by default, scales object coordinates before
 * listeners see them. handlePageProcessingStart resets on-load deduplication for the new page. A
 * successful ajaxFinished re-enters actionExecuted or screenEntered through a table keyed by the
 * ajax kind.
 */
package com.talrotra.lib.ui.explorer.parts.script;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talrotra.commons.api.commands.notifications.NotificationDialog;
import com.talrotra.commons.api.commands.notifications.NotificationPopup;
import com.talrotra.lib.utils.delegate.Code1;
import com.talrotra.lib.utils.delegate.Func0Float;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

public final class JavaScriptBridge {
    private static final String LOG_TAG = JavaScriptBridge.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Prefix stripped from meta keys in handleUnknownMeta, so "ptx-meta-data:level" reaches
     * listeners as "level".
     */
    private static final String TALROTRA_NAMESPACE = "ptx-meta-data:";

    private final Gson gson = new Gson();
    private final GameScreenEventsListeners listener = new GameScreenEventsListeners();

    /**
     * Raw action names already delivered by handleActionOnLoad since the last
     * handlePageProcessingStart; read and changed only under the listener lock.
     */
    private final HashSet<String> triggeredActionsOnLoad = new HashSet<String>();
    /**
     * Scratch list filled and emptied within one objectsFound call under the listener lock; the
     * same instance is handed to listeners on every call.
     */
    private final ArrayList<RawGameScreenObjectData> foundObjects = new ArrayList<RawGameScreenObjectData>();

    /**
     * Fallback restored by removeAllListeners; a factor of 1.0 leaves coordinates unchanged.
     */
    private final Func0Float DEFAULT_CONTENT_SCALE = new Func0Float() {
        @Override
        public float invoke() {
            return 1.0f;
        }
    };

    /**
     * Volatile because setContentScaleDelegate and removeAllListeners replace it outside the
     * listener lock, while script callbacks read it.
     */
    private volatile Func0Float getContentScale = DEFAULT_CONTENT_SCALE;
    /**
     * Maps the kind of a successful ajax result to the handler that receives its name; filled only
     * in the constructor and read afterwards.
     */
    private final HashMap<String, Code1<String>> ajaxActionExecutors = new HashMap<String, Code1<String>>();

    private final String relativeUrlsBase;

    /**
     * Returns the text before the first comma, the whole string when there is no comma, and null
     * for null: "door,12" gives "door", and "door" stays "door".
     */
    static private String readUntilComma(String json) {
        String result;
        if (null == json) {
            result = null;
        } else {
            int commaIndex = json.indexOf(',');
            if (commaIndex < 0) {
                result = json;
            } else {
                result = json.substring(0, commaIndex);
            }
        }
        return result;
    }

    public JavaScriptBridge(String relativeUrlsBase) {
        if (null == relativeUrlsBase) {
            throw new IllegalArgumentException("'relativeUrlsBase' must be non-null reference");
        }
        this.relativeUrlsBase = relativeUrlsBase;

        // An "action" result's name reaches listeners unchanged, while a "screen" result goes
        // through screenEntered and is cut at its first comma.
        ajaxActionExecutors.put("action", new Code1<String>() {
            @Override
            public void invoke(String jsonValue) {
                actionExecuted(jsonValue);
            }
        });

        ajaxActionExecutors.put("screen", new Code1<String>() {
            @Override
            public void invoke(String jsonValue) {
                screenEntered(jsonValue);
            }
        });
    }

    /**
     * Listeners are cleared under the lock; the scale reset after it is a plain volatile write.
     */
    public void removeAllListeners() {
        synchronized (listener) {
            listener.removeAllListeners();
        }
        getContentScale = DEFAULT_CONTENT_SCALE;
    }

    /**
     * A null delegate is ignored and the previous one stays in place.
     */
    public void setContentScaleDelegate(Func0Float getWebViewScale)
    {
        if(getWebViewScale != null) {
            getContentScale = getWebViewScale;
        }
    }

    /**
     * A null list is ignored and null entries are skipped; the whole list is added under one hold
     * of the lock, so no forwarded call runs between two additions.
     */
    public void addListeners(ArrayList<GameScreenEventsListener> listeners) {
        if (null != listeners) {
            synchronized (listener) {
                int listenersSize = listeners.size();
                for (int i = 0; i < listenersSize; i++) {
                    GameScreenEventsListener eventsListener = listeners.get(i);
                    if (null != eventsListener) {
                        listener.addListener(eventsListener);
                    }
                }
            }
        }
    }

    public void addListener(GameScreenEventsListener listener) {
        synchronized (this.listener) {
            if (null != listener) {
                this.listener.addListener(listener);
            }
        }
    }

    /**
     * Parses the URL-decoded JSON only to log its style and text. Any runtime or encoding failure
     * is just logged. The listener still receives the original, still-encoded json and id.
     */
    public void showDialog(String json, String id) {
        try {
            NotificationDialog dialog = gson.fromJson(URLDecoder.decode(json, "UTF-8"), NotificationDialog.class);
            LOG.warning("[notification - popup] Id: " + id + ", Style: " + (dialog.getStyle() == null ? "null" : dialog.getStyle()) + ", Text: " + dialog.getText());
        } catch (RuntimeException | UnsupportedEncodingException e) {
            LOG.warning("[notification - dialog] parse fail:" + e.getMessage());
        }

        LOG.fine("javascript called 'showDialog'");
        synchronized (listener) {
            listener.showDialog(json, id);
        }
    }

    /**
     * Same flow as showDialog, also logging the popup's kind and progress; the listener gets the
     * undecoded json either way.
     */
    public void showPopup(String json, String id) {
	    try {
            NotificationPopup dialog = gson.fromJson(URLDecoder.decode(json, "UTF-8"), NotificationPopup.class);
            LOG.warning("[notification - popup] Id: " + id + ", Style: " + (dialog.getStyle() == null ? "null" : dialog.getStyle()) + ", Text: " + dialog.getText() + ", Kind: " + dialog.getKind() + ", Progress: " + dialog.getProgress());
	    } catch (RuntimeException | UnsupportedEncodingException e) {
            LOG.warning("[notification - popup] parsing fail: " + e.getMessage());
	    }

        LOG.fine("javascript called 'showPopup'");
        synchronized (listener) {
            listener.showPopup(json, id);
        }
    }

    public void pageHasBuilt(String eossVersion) {
        LOG.fine("javascript called 'pageHasBuilt': " + eossVersion);
        synchronized (listener) {
            listener.pageHasBuilt(eossVersion);
        }
    }

    public void handleAfterAjaxProcessingStart() {
        LOG.fine("javascript called 'handleAfterAjaxProcessingStart'");
        synchronized (listener) {
            listener.afterAjaxProcessingStart();
        }
    }

    public void handleAfterAjaxProcessingEnd() {
        LOG.fine("javascript called 'handleAfterAjaxProcessingEnd'");
        synchronized (listener) {
            listener.afterAjaxProcessingEnd();
        }
    }

    /**
     * Clearing the on-load set here lets each on-load action fire once per page; it runs under the
     * same lock as handleActionOnLoad.
     */
    public void handlePageProcessingStart() {
        LOG.fine("javascript called 'handlePageProcessingStart'");
        synchronized (listener) {
            triggeredActionsOnLoad.clear();
            listener.pageProcessingStarted();
        }
    }

    public void handlePageProcessingEnd() {
        LOG.fine("javascript called 'handlePageProcessingEnd'");
        synchronized (listener) {
            listener.pageProcessingFinished();
        }
    }

    /**
     * Simple names are cut at their first comma. Entries with an id must carry a name, otherwise
     * setup() throws JsonSyntaxException and the whole batch is dropped without notifying
     * listeners. The Throwable branch also swallows a null parse result and anything thrown by
     * listeners.
     */
    public void objectsFound(String rawObjectsStoreJson) {
        synchronized (listener) {
            try {
                final ObjectsStore rawStore = gson.fromJson(rawObjectsStoreJson, ObjectsStore.class);
                final String[] simpleObjects = rawStore.getSimple();
                if (simpleObjects != null) {
                    for (int i = 0; i < simpleObjects.length; i++) {
                        handleObject(simpleObjects[i]);
                    }
                }

                final RawGameScreenObjectData[] objectsWithId = rawStore.getWithId();
                if (objectsWithId != null) {
                    for (int i = 0; i < objectsWithId.length; i++) {
                        handleObjectWithId(objectsWithId[i].setup());
                    }
                }

                // Listeners receive the shared list, which the finally block empties right after,
                // so a listener must copy anything it wants to keep.
                listener.objectsFound(foundObjects);
            }
            catch (JsonSyntaxException e) {
                LOG.severe("[objectsFound] json parsing error: " + e.getMessage());
            }
            catch (Throwable e) {
                LOG.severe("[objectsFound] unexpected json parsing error: " + e.getMessage());
            }
            finally {
                // Clearing in finally means a failed batch leaves nothing behind for the next
                // call.
                foundObjects.clear();
            }
        }
    }

    private void handleObject(String objectName) {
        if (objectName != null) {
            String normalizedName = readUntilComma(objectName);
            foundObjects.add(new RawGameScreenObjectData(normalizedName));
        }
    }

    private void handleObjectWithId(RawGameScreenObjectData objectData) {
        if (objectData != null) {
            // The scale is applied to the int page coordinates and rounded by the setters: x = 3
            // with scale 1.5 gives 4.5, stored as 5.
            float scale = getContentScale.invoke();
            objectData.setX(objectData.getX() * scale);
            objectData.setY(objectData.getY() * scale);

            foundObjects.add(objectData);
        }
    }

    /**
     * Deduplication uses the raw string before truncation, so "open,1" and "open,2" are both
     * delivered, each as "open".
     */
    public void handleActionOnLoad(String actionName) {
        LOG.fine("javascript called 'handleActionOnLoad': " + actionName);
        synchronized (listener) {
            if (triggeredActionsOnLoad.add(actionName)) {
                actionName = readUntilComma(actionName);
                listener.actionOnLoad(actionName);
            } else {
                LOG.fine("action has already been processed: ignoring");
            }
        }
    }

    public void handleUnknownMeta(String key, String value) {
        LOG.fine("javascript called 'handleUnknownMeta': " + key + " - " + value);
        // The key must be non-null; only a leading namespace prefix is removed, and the value is
        // cut at its first comma.
        if (key.startsWith(TALROTRA_NAMESPACE)) {
            key = key.substring(TALROTRA_NAMESPACE.length());
        }
        synchronized (listener) {
            value = readUntilComma(value);
            listener.metaDataFound(key, value);
        }
    }

    public void screenEntered(String screenName) {
        LOG.fine("javascript called 'screenEntered': " + screenName);
        synchronized (listener) {
            screenName = readUntilComma(screenName);
            listener.screenEntered(screenName);
        }
    }

    public void animateObjects(String rawAnimations) {
        LOG.fine("javascript called 'animateObjects': " + rawAnimations);
        // A literal "[]" skips parsing entirely; any other input is parsed, and only JSON syntax
        // errors are caught.
        if (!"[]".equals(rawAnimations)) {
            // Read once, so every entry in the batch uses the same factor even if the delegate
            // changes meanwhile.
            float scale = getContentScale.invoke();
            try {
                RawAnimationObjectData[] unmarshalledArray = gson.fromJson(rawAnimations, RawAnimationObjectData[].class);
                for (int i = 0; i < unmarshalledArray.length; i++) {
                    RawAnimationObjectData unmarshalled = unmarshalledArray[i];
                    if (null == unmarshalled.getAnimationId()) {
                        LOG.warning("'id' field has not been provided for animated object");
                    } else {
                        ObjectAnimationRequest data = new ObjectAnimationRequest(unmarshalled, scale, relativeUrlsBase);
                        // The lock is taken per entry, so other script calls can interleave
                        // between the animations of one batch.
                        synchronized (listener) {
                            listener.animatedObjectFound(data);
                        }
                        LOG.finest("animation: " + data);
                    }
                }
            } catch (JsonSyntaxException e) {
                LOG.info("json exception, while parsing " + rawAnimations + ": " + e.getMessage());
            }
        }
    }

    public void actionExecuted(String actionName) {
        LOG.fine("javascript called 'actionExecuted': " + actionName);
        synchronized (listener) {
            listener.actionExecuted(actionName);
        }
    }

    /**
     * On a parse failure the error is logged and listeners are not called.
     */
    public void ajaxStarted(String marshaledAjaxObject) {
        LOG.fine("javascript called 'ajaxStarted': " + marshaledAjaxObject);
        try {
            AjaxQueryInfo unmarshalled = gson.fromJson(marshaledAjaxObject, AjaxQueryInfo.class);
            synchronized (listener) {
                listener.onAjaxStarted(unmarshalled);
            }
        }
        catch (JsonSyntaxException e) {
            LOG.severe("[ajaxStarted] json parsing error: " + e.getMessage());
        }
    }

    public void ajaxFinished(String marshaledAjaxObject) {
        LOG.fine("javascript called 'ajaxFinished': " + marshaledAjaxObject);
        try {
            AjaxQueryInfo unmarshalled = gson.fromJson(marshaledAjaxObject, AjaxQueryInfo.class);
            // Listeners hear about every finished request, failed ones included, before any
            // kind-specific dispatch.
            synchronized (listener) {
                listener.onAjaxFinished(unmarshalled);
            }

            String status = unmarshalled.getStatus();

            // Only status "success" dispatches. A kind with no executor is logged. The executor
            // runs after the first lock is released and takes the listener lock again itself.
            if ("success".equals(status)) {
                String kind = unmarshalled.getKind();
                Code1<String> executor = ajaxActionExecutors.get(kind);
                if (executor == null) {
                    LOG.severe(String.format("executor for %s ajax object has not been found", kind));
                } else {
                    LOG.fine("processing ajax object...");
                    executor.invoke(unmarshalled.getName());
                    LOG.fine("processing finished");
                }
            } else {
                LOG.info("ajax failed: " + unmarshalled);
            }
        } catch (JsonSyntaxException e) {
            LOG.severe("[ajaxFinished] json parsing error: " + e.getMessage());
        }
    }

}
