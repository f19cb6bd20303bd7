/*
 * Supplies a running frame count and the object that FrameBarrier waits on for frame-end
 * notifications.
 */
package com.talrotra.lib.core.graphics.opengl.surface.sync;

public interface FramesController 
{
	long getFrameNumber();
	
	Object getFrameEndMonitor();
}
