/*
 * Plays a looping keyframe animation of one float value. The frames array holds the key values,
 * and intervals holds the length and interpolation mode of each step between two neighbouring
 * frames. Callers pass elapsed milliseconds to animate. It asks the FramesTimer whether to update
 * and whether the current interval is over, moves currentFrame forward (wrapping to zero), then
 * blends previousValue toward nextValue by the fraction of the interval that has passed.
 * Registered callbacks run after any animate call in which the frame index wrapped to zero.
 */
package com.talrotra.lib.core.graphics.animation;

import com.talrotra.lib.utils.delegate.Code0;

import java.util.ArrayList;

public final class KeyFrameInterpolator implements CycledAnimatable {

    /**
     * Key values; interval i runs from frames[i] to frames[i + 1].
     */
    private final float[] frames;
    private final FramesTimer timer;

    // the sum of all the intervals lengths
    private final long period;

    private final IntervalBetweenFrames[] intervals;

    // index of the frame the current interval starts from
    private int currentFrame = 0;

    // tells if interpolation is linear and `current value` will be changed
    // or the value stays at the frame's value until the next frame.
    private boolean linear = true;

    // here the current value will be written
    private float currentValue;

    /**
     * Full length of the current interval, used as the divisor for blend progress.
     */
    private long currentFrameLength;

    private float previousValue;
    private float nextValue;

    /**
     * Cycle-end callbacks; makeCopy does not carry them over, so a copy starts with an empty list.
     */
    private ArrayList<Code0> cycleFinishedListeners = new ArrayList<Code0>();

    /**
     * Needs at least two frames and exactly one interval fewer than frames, so 3 frames need 2
     * intervals. The period is the sum of interval lengths, so 300 and 200 give 500.
     */
    public KeyFrameInterpolator(final float[] frames, final IntervalBetweenFrames[] intervals, final long startTimeOffset) {
        if (null == frames) {
            throw new IllegalArgumentException("'frames' must be non-null reference");
        } else if (null == intervals) {
            throw new IllegalArgumentException("'intervals' must be non-null reference");
        } else if (null != frames && 1 >= frames.length) {
            throw new IllegalArgumentException("'lengths' must contain at least 2 elements");
        } else if (null != frames && null != intervals && intervals.length + 1 != frames.length) {
            throw new IllegalArgumentException("'intervals' must be one element greater than frames.length = " + frames.length);
        }

        this.frames = frames;

        this.intervals = intervals;

        long period = 0;

        for (int i = 0; i < intervals.length; i += 1) {
            period += intervals[i].getLengthMilliseconds();
        }

        this.period = period;

        // Timer initialization
        timer = new FramesTimer(startTimeOffset);
        // restart reads both the timer and intervals, so it must run after both are assigned.
        restart();
    }

    public KeyFrameInterpolator(final float[] frames, final long[] lengths, final long startTimeOffset) {
        this(frames, intervalsFromLengths(lengths), startTimeOffset);
    }

    /**
     * Gives every interval interpolation enabled, so the long[] constructor always blends
     * linearly.
     */
    private static IntervalBetweenFrames[] intervalsFromLengths(final long[] lengths) {
        final IntervalBetweenFrames[] result = new IntervalBetweenFrames[lengths.length];

        for (int i = 0; i < result.length; i += 1) {
            result[i] = new IntervalBetweenFrames(lengths[i], true);
        }

        return result;
    }

    public float getValue() {
        // Non-linear intervals hold the starting frame's value until the interval ends.
        return linear ? currentValue : previousValue;
    }

    @Override
    public KeyFrameInterpolator makeCopy() {
        // The copy shares the frames and intervals arrays and gets a new timer with the same start
        // offset.
        return new KeyFrameInterpolator(frames, intervals, timer.getStartTimeOffset());
    }

    @Override
    public void stop() {
        timer.stop();
    }

    @Override
    public void goToEnd() {
        // Puts the state at the start of the last interval, whose end value is the last frame.
        currentFrame = intervals.length - 1;
        goToCurrentFrame();
        timer.nullTimings();
    }

    @Override
    public void restart() {
        currentFrame = 0;
        timer.restart();
        goToCurrentFrame();
    }

    /**
     * currentFrame + 1 stays in range here because currentFrame is always below intervals.length,
     * which equals frames.length - 1.
     */
    private void goToCurrentFrame() {
        timer.timeTillNextFrame(intervals[currentFrame].getLengthMilliseconds());
        currentFrameLength = intervals[currentFrame].getLengthMilliseconds();
        linear = intervals[currentFrame].doInterpolation();
        currentValue = frames[currentFrame];
        previousValue = frames[currentFrame];
        nextValue = frames[currentFrame + 1];
    }

    @Override
    public long getCyclePeriod() {
        return period;
    }

    @Override
    public void invokeOnCycleEnd(final Code0 cycleFinished) {
        if (null != cycleFinished) {
            cycleFinishedListeners.add(cycleFinished);
        }
    }

    @Override
    public void animate(final long millisecondsLeft) {
        if (timer.advance(millisecondsLeft)) {
            boolean cycleFinished = false;

            long timeTillNextFrame = timer.getTimeTillNextFrame();

            if (timer.nextFrame()) {
                // Carries the overshoot forward: -30 ms left before a 100 ms interval leaves 70 ms
                // of that interval. A large step can pass several intervals in one call.
                while (0 >= timeTillNextFrame) {
                    currentFrame = (currentFrame + 1) % intervals.length;

                    timeTillNextFrame += intervals[currentFrame].getLengthMilliseconds();

                    // remember that the cycle has finished
                    if (cycleFinished || 0 == currentFrame) {
                        cycleFinished = true;
                    }
                }

                linear = intervals[currentFrame].doInterpolation();
                currentFrameLength = intervals[currentFrame].getLengthMilliseconds();
                previousValue = frames[currentFrame];
                currentValue = previousValue;
                nextValue = frames[(currentFrame + 1) % frames.length];

                timer.timeTillNextFrame(timeTillNextFrame);
            }

            // Example: an interval of 200 with 50 ms left gives progress 0.75, so frames 0 and 10
            // blend to 7.5.
            final float progress = (float)(currentFrameLength - timeTillNextFrame) / currentFrameLength;

            currentValue = (1.0f - progress) * previousValue + progress * nextValue;

            // Listeners run at most once per call, however many cycles the step passed.
            if (cycleFinished) {
                for (int i = 0, listenersNumber = cycleFinishedListeners.size(); i < listenersNumber; i += 1) {
                    cycleFinishedListeners.get(i).invoke();
                }
            }
        }
    }
}
