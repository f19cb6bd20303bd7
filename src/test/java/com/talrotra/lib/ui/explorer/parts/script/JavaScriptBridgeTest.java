package com.talrotra.lib.ui.explorer.parts.script;

import static org.junit.Assert.assertEquals;

import com.talrotra.lib.utils.delegate.Func0Float;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The MobileDevice bridge turns the page's JSON into listener events: good JSON is delivered
 * (coordinates scaled by the page scale), bad JSON is dropped without reaching the page as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptBridgeTest {

    private final List<String> events = new ArrayList<>();
    private JavaScriptBridge bridge;

    @Before
    public void setUp() {
        bridge = new JavaScriptBridge("http://localhost");
        // A scale of 2 doubles incoming coordinates: x=10 becomes 20 and x=3 becomes 6.
        bridge.setContentScaleDelegate(new Func0Float() {
            public float invoke() {
                return 2f;
            }
        });
        // Only the four callbacks overridden below record anything. Other events from the adapter
        // leave events unchanged.
        bridge.addListener(new GameScreenEventsAdapter() {
            @Override
            public void objectsFound(ArrayList<RawGameScreenObjectData> objects) {
                for (RawGameScreenObjectData object : objects) {
                    events.add("object " + object.getFullName().getName() + " x=" + object.getX());
                }
            }

            @Override
            public void animatedObjectFound(ObjectAnimationRequest request) {
                events.add("animate " + request.getKind() + " x=" + request.getX()
                        + (request.isClickable() ? " " + request.getClickUrl() : ""));
            }

            @Override
            public void actionExecuted(String actionName) {
                events.add("action " + actionName);
            }

            @Override
            public void showDialog(String jsonData, String dialogId) {
                events.add("dialog " + dialogId);
            }
        });
    }

    @Test
    public void objectsAreScaledAndABrokenBatchDeliversNothing() {
        // The simple entry is reported with x=0, while carrot's x of 10 is scaled to 20.
        bridge.objectsFound("{\"simple\":[\"cow,2\"],\"withId\":[{\"name\":\"carrot\",\"id\":\"bed-1\",\"x\":10,\"y\":5}]}");
        // The JSON is cut off mid-array, so this call must add no object at all.
        bridge.objectsFound("{\"simple\":[\"cow\"");

        assertEquals(Arrays.asList("object cow x=0", "object carrot x=20"), events);
    }

    @Test
    public void animationsWithoutIdAreDroppedAndBrokenJsonIsIgnored() {
        // The middle entry has no animationId and is dropped. The cow entry's url makes it
        // clickable.
        bridge.animateObjects("[{\"x\":10,\"y\":5,\"animationId\":\"water\",\"objectUid\":\"bed-1\",\"kind\":\"one_shot_water\"},"
                + "{\"x\":11,\"kind\":\"one_shot_water\"},"
                + "{\"x\":3,\"y\":4,\"animationId\":\"cow\",\"url\":\"/barnyard\",\"kind\":\"cow\"}]");
        bridge.animateObjects("[{\"x\":");

        assertEquals(Arrays.asList("animate one_shot_water x=20", "animate cow x=6 http://localhost/barnyard"), events);
    }

    @Test
    public void onlyASuccessfulAjaxActionIsExecuted() {
        // Only this success status leads to actionExecuted. The error status and the truncated
        // JSON below add nothing.
        bridge.ajaxFinished("{\"uid\":\"bed-1\",\"status\":\"success\",\"kind\":\"action\",\"name\":\"water\"}");
        bridge.ajaxFinished("{\"uid\":\"bed-2\",\"status\":\"error\",\"kind\":\"action\",\"name\":\"harvest\"}");
        bridge.ajaxFinished("{\"uid\":");

        assertEquals(Arrays.asList("action water"), events);
    }

    /** The bridge only logs the dialog it parses; a broken one must not throw into the page. */
    @Test
    public void aBrokenDialogIsPassedOnWithoutThrowing() {
        // The dialog payload is broken, yet showDialog still reaches the listener with its id.
        bridge.showDialog("%7B%22text%22%3A", "broken");
        // An empty popup payload adds no event.
        bridge.showPopup("", "empty");

        assertEquals(Arrays.asList("dialog broken"), events);
    }
}
