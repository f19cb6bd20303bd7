/*
 * Steps through frame values, each held for a time from lengths, and repeats with a period equal
 * to the sum of lengths. FramesTimer does the timing. Once the countdown reaches zero, animate
 * moves through as many frames as the elapsed time covers, adding each new frame's length before
 * storing the countdown back. Listeners run at most once per animate call in which the index
 * wrapped to 0, in the order they were added.
 */
package com.talrotra.lib.core.graphics.animation;

import com.talrotra.lib.utils.delegate.Code0;

import java.util.ArrayList;

public final class KeyFrameAnimation implements CycledAnimatable {

    /**
     * Stored as given, so copies share both arrays; frames has one more element than lengths.
     */
    private final int[] frames;
    private final long[] lengths;
    private final long period;
    private final FramesTimer timer;

    private int currentFrameIndex;
    private final ArrayList<Code0> cycleFinishedListeners;

    public KeyFrameAnimation(int[] frames, long[] lengths, long startTimeOffset) {
        currentFrameIndex = 0;
        cycleFinishedListeners = new ArrayList<Code0>();

        if (frames == null)
            throw new IllegalArgumentException("'frames' must be non-null reference");
        if (lengths == null)
            throw new IllegalArgumentException("'lengths' must be non-null reference");
        if (1 >= frames.length)
            throw new IllegalArgumentException("'lengths' must contain at least 2 elements");
        // For example, three frames need two lengths.
        if (1 + lengths.length != frames.length)
            throw new IllegalArgumentException("'lengths' must be one element greater than frames.length = " + frames.length);

        this.frames = frames;
        this.lengths = lengths;
        this.timer = new FramesTimer(startTimeOffset);

        // For example, lengths {100, 200} give a period of 300.
        long period = 0;
        for (int i = 0; i < lengths.length; i++)
            period += lengths[i];
        this.period = period;

        // Sets index 0, a countdown equal to the first length, and arms the start offset.
        restart();
    }

    public int getFrameValue() {
        return frames[currentFrameIndex];
    }

    @Override
    public KeyFrameAnimation makeCopy() {
        // The copy shares the arrays and the offset and starts fresh, with no listeners.
        return new KeyFrameAnimation(frames, lengths, timer.getStartTimeOffset());
    }

    @Override
    public void stop() {
        timer.stop();
    }

    @Override
    public void goToEnd() {
        // Zeroed timings make the next running animate wrap the index to 0 and call the listeners.
        currentFrameIndex = lengths.length - 1;
        timer.nullTimings();
    }

    @Override
    public void restart() {
        currentFrameIndex = 0;
        timer.timeTillNextFrame(lengths[0]);
        timer.restart();
    }

    @Override
    public long getCyclePeriod() {
        return period;
    }

    @Override
    public void invokeOnCycleEnd(Code0 cycleFinished) {
        if (cycleFinished != null)
            cycleFinishedListeners.add(cycleFinished);
    }

    @Override
    public void animate(long millisecondsLeft) {
        // False while stopped or inside the start offset, so nothing changes and no listener runs.
        if (timer.advance(millisecondsLeft)) {
            boolean cycleFinished = false;
            long timeTillNextFrame = timer.getTimeTillNextFrame();
            if (timer.nextFrame()) {
                // Covers steps longer than one frame, so lengths must add up to more than 0 or the
                // loop never ends. Lengths {100, 200}, index 0, countdown 100 and a step of 350
                // give -250, then -50 at index 1, then 50 at index 0, with cycleFinished set.
                while (0 >= timeTillNextFrame) {
                    currentFrameIndex = (currentFrameIndex + 1) % lengths.length;
                    timeTillNextFrame += lengths[currentFrameIndex];
                    // Once set it stays set, so several wraps in one call fire listeners only
                    // once.
                    cycleFinished = cycleFinished || 0 == currentFrameIndex;
                }
                timer.timeTillNextFrame(timeTillNextFrame);
            }
            // The size is read before the loop, so listeners added during a callback first run on
            // a later cycle.
            if (cycleFinished)
                for (int i = 0, cycleFinishedListenersSize = cycleFinishedListeners.size(); i < cycleFinishedListenersSize; i++)
                    cycleFinishedListeners.get(i).invoke();
        }
    }
}
