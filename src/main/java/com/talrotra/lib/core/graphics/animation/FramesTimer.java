/*
 * Times one animation: a start offset that must pass before frame timing begins, then a countdown
 * to the next frame change. advance uses elapsed time first on the offset and carries any excess
 * into the countdown. The owner reads the countdown, changes frames, and writes the new value back
 * through timeTillNextFrame(long). stop freezes it until restart.
 */
package com.talrotra.lib.core.graphics.animation;

import com.talrotra.lib.utils.MathUtils;

final class FramesTimer {

	private final long startTimeOffset;
	private long delayBeforeCurrentFrame;
	private long timeTillNextFrame;
	private boolean stopped;
	
	FramesTimer(long startTimeOffset) {
		stopped = false;
		this.startTimeOffset = startTimeOffset;
	}
	
	long getStartTimeOffset() {
		return startTimeOffset;
	}
	
	boolean nextFrame() {
		return 0 >= timeTillNextFrame;
	}
	
	/**
	 * Returns false while stopped or still inside the start offset. For example, an offset of 30
	 * and a step of 50 leave -20, so 20 ms go to the countdown.
	 */
	boolean advance(long millisecondsLeft) {
		boolean advanced = false;
		if (!stopped) {
			if (0 < delayBeforeCurrentFrame) {
				delayBeforeCurrentFrame -= millisecondsLeft;
				if (0 < delayBeforeCurrentFrame)
					return advanced;
				// The size of the overshoot is the time left over after the offset ends.
				millisecondsLeft = MathUtils.abs(delayBeforeCurrentFrame);
				delayBeforeCurrentFrame = 0;
			}
			// A negative step never lengthens the countdown.
			timeTillNextFrame -= Math.max(0, millisecondsLeft);
			advanced = true;
		}
		return advanced;
	}
	
	void restart() {
		// Puts the start offset back in place but leaves the countdown for the owner to set.
		delayBeforeCurrentFrame = startTimeOffset;
		stopped = false;
	}
	
	/**
	 * With both at zero, the next running advance makes nextFrame true.
	 */
	void nullTimings() {
		delayBeforeCurrentFrame = 0;
		timeTillNextFrame = 0;	
	}
	
	boolean isStopped() {
		return stopped;
	}
	
	void stop() {
		stopped = true;
	}
	
	long getTimeTillNextFrame() {
		return timeTillNextFrame;
	}
	
	void timeTillNextFrame(long timeTillNextFrame) {
		this.timeTillNextFrame = timeTillNextFrame;
	}
}
