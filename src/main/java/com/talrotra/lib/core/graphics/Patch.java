/*
 * Something that reports a float width and a float height.
 */
package com.talrotra.lib.core.graphics;

public interface Patch {

    float getHeight();

    float getWidth();
}
