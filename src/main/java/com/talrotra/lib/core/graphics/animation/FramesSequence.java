/*
 * Plays a fixed number of image-index slots at a rate in frames per millisecond. animate adds the
 * elapsed time to delay, turns it into whole frames, and moves currentFrame forward with
 * wrap-around, keeping the leftover time in delay. On a wrap it sets jumpedToStart, holds the last
 * slot when not looped, and calls the cycle listener. A copy made by makeCopy shares the frames
 * array.
 */
package com.talrotra.lib.core.graphics.animation;

import com.talrotra.lib.utils.delegate.Code0;

public final class FramesSequence implements Animatable {

    /**
     * Maps each slot to an image index; the array is shared with copies.
     */
    private int frames[];
    /**
     * Milliseconds not yet turned into a whole frame.
     */
    private int delay;
    private int currentFrame;
    private float fpm;
    private boolean jumpedToStart;
    private boolean looped;
    private Code0 newCycleListener;

    /**
     * Used only by makeCopy, which assigns frames itself afterwards.
     */
    private FramesSequence(float framesPerMillis) {
        jumpedToStart = false;
        delay = 0;
        currentFrame = 0;
        looped = true;
        newCycleListener = null;

        // A rate of 0 or below is rejected; delay times it would never give a frame, and it is a
        // divisor in animate.
        if (0f >= framesPerMillis)
            throw new IllegalArgumentException("framesPerMillisecond must be greater than zero");
        fpm = framesPerMillis;
    }

    public FramesSequence(int framesToHold, float framesPerMillis) {
        jumpedToStart = false;
        delay = 0;
        currentFrame = 0;
        looped = true;
        newCycleListener = null;

        if (0 >= framesToHold)
            throw new IllegalArgumentException("framesToHold must be greater than zero");
        if (0f >= framesPerMillis)
            throw new IllegalArgumentException("framesPerMillis must be greater than zero");
        // Every slot starts at image index 0.
        frames = new int[framesToHold];

        fpm = framesPerMillis;
    }

    public void setLooped(boolean value) {
        looped = value;
    }

    public int getFramesCount() {
        return frames.length;
    }

    private void checkFrameIndex(int frameIndex) {
        if (0 > frameIndex || frameIndex >= frames.length)
            throw new IllegalArgumentException("frameIndex must lies in range [0..frames.length)");
    }

    @Override
    public void animate(long millisecondsLeft) {
        delay += millisecondsLeft;
        // For example, fpm 0.03 and delay 100 give 3.0, so three frames.
        float totalFramesElapsed = delay * fpm;
        int framesElapsed = (int) Math.floor(totalFramesElapsed);
        int unbiasedFrame = currentFrame + framesElapsed;
        // Going past the last slot counts as one wrap, even if the step covers several cycles.
        jumpedToStart = unbiasedFrame >= frames.length;
        currentFrame = unbiasedFrame % frames.length;
        // Removes the time used by whole frames, and the compound assignment truncates to int. For
        // example, delay 50 at fpm 0.03 gives 1 frame and 50 - 33.3, stored as 16.
        delay -= framesElapsed / fpm;

        // Guards against a negative leftover from the float arithmetic.
        if (0 > delay)
            delay = 0;

        if (jumpedToStart) {
            // The next call that moves one or more frames wraps again from this slot, so the
            // listener fires again.
            if (!looped)
                currentFrame = frames.length - 1;
            if (newCycleListener != null)
                newCycleListener.invoke();
        }
    }

    /**
     * Leaves jumpedToStart and the listener unchanged.
     */
    public void restart() {
        currentFrame = 0;
        delay = 0;
    }

    public void setFpm(float fpm) {
        this.fpm = fpm;
    }

    public float getFpm() {
        return fpm;
    }

    public void setFrame(int frameIndex, int imageIndex) {
        checkFrameIndex(frameIndex);
        frames[frameIndex] = imageIndex;
    }

    public int getCurrentFrame() {
        // Returns the image index stored in the current slot, not the slot number.
        return frames[currentFrame];
    }

    public FramesSequence makeCopy() {
        // The copy shares frames, so setFrame on either one changes both. It starts at slot 0 with
        // no delay and no listener.
        FramesSequence theClone = new FramesSequence(fpm);
        theClone.frames = frames;
        theClone.looped = looped;
        return theClone;
    }

    /**
     * True only when the latest animate call wrapped.
     */
    public boolean jumpedToStart() {
        return jumpedToStart;
    }

    public void setCycleEndListener(Code0 listener) {
        newCycleListener = listener;
    }
}
