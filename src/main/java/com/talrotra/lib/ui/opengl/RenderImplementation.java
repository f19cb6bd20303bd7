package com.talrotra.lib.ui.opengl;

/**
 * Frame synchronization source that WebViewOverlaySurfaceView forwards its frame queries to.
 */
public interface RenderImplementation
{
	/**
	 * Obtains access to the object, synchronously waiting for the end of the
	 * current GL frame.
	 * @return object instance that can be used to synchronize with the next 
	 *         frame.
	 */
	Object getFrameEndMonitor();
	
	/**
	 * Obtains current frame number of the GL implementation (i.e. current frame
	 * being drawn).
	 * @return index of the currently drawn frame.
	 */
	long getFrameNumber();
}
