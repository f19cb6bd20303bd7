package com.talrotra.lib.utils.task;

/**
 * The task to be performed per each frame
 * 
 * 
 */
public interface PerFrameTask {

	/**
	 * millisPassed is always positive and never exceeds the scheduler's maxFrameLength.
	 */
	void perform(long millisPassed, int abstractWidth, int abstractHeight);
}
