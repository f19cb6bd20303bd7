/*
 * Blocks the caller until the controller's frame counter has moved two frames past its value at
 * entry, or until a positive timeout runs out. The caller waits on the controller's frame-end
 * monitor, so the rendering side has to notify that monitor after raising the frame number. Each
 * wakeup rechecks the counter and subtracts the elapsed uptime from the time left.
 */
package com.talrotra.lib.core.graphics.opengl.surface.sync;

import android.os.SystemClock;

public final class FrameBarrier
{
	public static final long INFINITE = -1;
	
	private static final int FRAMES_TO_WAIT = 2;
	
	private final FramesController controller;
	private final Object frameMonitor;
	
	public FrameBarrier(FramesController controller)
	{
		if (null == controller)
		{
			throw new IllegalArgumentException("'controller' must be non-null reference");
		}
		
		this.controller = controller;
		this.frameMonitor = controller.getFrameEndMonitor();
	}
	
	public void waitForNextFrame(long milliseconds)
	{
		long timeToWait = milliseconds;
		
		try
		{
			long timeStamp = SystemClock.uptimeMillis();
			
			synchronized (frameMonitor)
			{
				// The target is read while holding the monitor; for example, a counter of 10 sets
				// the target to 12.
				long expectedFrameNumber = controller.getFrameNumber() + FRAMES_TO_WAIT;
				
				while (expectedFrameNumber > controller.getFrameNumber())
				{
					// a non-positive timeout means waiting without a time limit
					if (0 < milliseconds)
					{
						frameMonitor.wait(timeToWait);
						
						long currentTimeStamp = SystemClock.uptimeMillis();
						long delta = currentTimeStamp - timeStamp;
						
						if (0 >= delta)
						{
							break;
						}
						else
						{
							timeToWait -= delta;
							
							if (0 >= timeToWait)
							{
								break;
							}
						}
						
						timeStamp = currentTimeStamp;
					}
					else
					{
						frameMonitor.wait();
					}
				}
			}
		}
		catch(InterruptedException ex)
		{
			// Restores the interrupt flag so the caller can see it, and the method then returns
			// before the target frame.
			Thread.currentThread().interrupt();
		}
	}
}
