/*
 * Callback that receives a new horizontal and vertical scroll origin.
 */
package com.talrotra.lib.ui.opengl;

public interface ScrollingImplementation
{
	void scroll(int scrollHorizontalOrigin, int scrollVerticalOrigin);
}
