/*
 * Runs every registered PerFrameTask once per call, in order of addition, passing the uptime
 * milliseconds since the previous call, capped at maxFrameLength. The first call only records the
 * time. A zero or negative elapsed time skips the tasks but still resets the clock.
 */
package com.talrotra.lib.utils.task;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Simple scheduler for game and multimedia tasks
 *
 */
public final class TasksScheduler {

	private static final String LOG_TAG = TasksScheduler.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_TAG);
	private static final int INITIAL_TASKS_CAPACITY = 4;
	
	private final ArrayList<PerFrameTask> tasks = new ArrayList<PerFrameTask>(INITIAL_TASKS_CAPACITY);
	/**
	 * Zero means that no frame has run yet.
	 */
	private long previousTime = 0;
	private final long maxFrameLength;
	
	public TasksScheduler(long maxFrameLength) {
		this.maxFrameLength = maxFrameLength;
	}
	
	public void addTask(PerFrameTask task) {
		if (null == task) {
			LOG.severe("attempt to add null task");
		} else {
			tasks.add(task);
		}
	}
	
	public void performAllTasks(int abstractWidth, int abstractHeight) {
		long millisPassed;
		if (0 == previousTime) {
			previousTime = SystemClock.uptimeMillis();
		} else {
			final long currentTime = SystemClock.uptimeMillis();
			// With maxFrameLength 50, a 200 ms gap passes 50, so a long pause does not become one
			// large step.
			millisPassed = Math.min(maxFrameLength, currentTime - previousTime);
			
			if (0 >= millisPassed) {
				previousTime = currentTime;
			} else {
				final int tasksCount = tasks.size();
				for (int i = 0; i < tasksCount; ++i) {
					tasks.get(i).perform(millisPassed, abstractWidth, abstractHeight);
				}
				
				previousTime = currentTime;
			}
		}
	}
}
