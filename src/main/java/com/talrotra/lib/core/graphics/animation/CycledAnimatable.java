/*
 * An Animatable that repeats in cycles of a fixed period and can be stopped, sent to its end,
 * restarted, copied, and watched for cycle ends.
 */
package com.talrotra.lib.core.graphics.animation;

import com.talrotra.lib.utils.delegate.Code0;

public interface CycledAnimatable extends Animatable {

	void stop();
	
	void goToEnd();
	
	void restart();
	
	long getCyclePeriod();
	
	void invokeOnCycleEnd(Code0 cycleFinished);
	
	CycledAnimatable makeCopy();
}
