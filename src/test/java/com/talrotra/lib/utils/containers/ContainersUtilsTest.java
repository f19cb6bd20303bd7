/*
 * Checks that ContainersUtils.addAll and addAllReverse append the source after what the
 * destination already holds, in order or from last to first, and leave the source list as it was.
 */
package com.talrotra.lib.utils.containers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ContainersUtilsTest {

    @Test
    public void addAllAppendsInOrder() {
        // The destination starts with "x", so the result also shows that existing entries stay in
        // front.
        final ArrayList<Object> destination = new ArrayList<Object>(Arrays.<Object>asList("x"));
        final ArrayList<String> source = new ArrayList<String>(Arrays.asList("a", "b", "c"));

        ContainersUtils.addAll(destination, source);

        assertEquals(Arrays.<Object>asList("x", "a", "b", "c"), destination);
        // The source is checked again to show the call neither reorders nor drains it.
        assertEquals(Arrays.asList("a", "b", "c"), source);
    }

    @Test
    public void addAllReverseAppendsFromLastToFirst() {
        final ArrayList<Object> destination = new ArrayList<Object>(Arrays.<Object>asList("x"));
        final ArrayList<String> source = new ArrayList<String>(Arrays.asList("a", "b", "c"));

        // With a, b, c in the source, the appended part reads c, b, a.
        ContainersUtils.addAllReverse(destination, source);

        assertEquals(Arrays.<Object>asList("x", "c", "b", "a"), destination);
        assertEquals(Arrays.asList("a", "b", "c"), source);
    }
}
