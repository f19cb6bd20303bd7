/*
 * Drives on-demand rendering of a GLSurfaceView. While resumed, the end of each frame requests the
 * next one, which forms a continuous loop. After pause, one trailing frame is requested before the
 * loop stops. The frame-end callback runs from SurfaceController.onDrawFrame and reads the
 * volatile resumed flag without locking.
 */
package com.talrotra.lib.core.graphics.opengl.surface;

import android.opengl.GLSurfaceView;

import com.talrotra.lib.utils.delegate.Code0;

public final class FramesScheduler
{
	private final GLSurfaceView	glSurfaceView;

	private final Object					monitor	= new Object();

	private volatile boolean			resumed	= false;

	public FramesScheduler(GLSurfaceView glSurfaceView, SurfaceController surfaceController)
	{
		if (glSurfaceView == null)
			throw new IllegalArgumentException("'glSurfaceView' must be non-null reference");

		this.glSurfaceView = glSurfaceView;

		surfaceController.setFrameEndListener(new Code0()
		{
			private static final int	FRAMES_TO_RENDER_BEFORE_PAUSE	= 1;
			private static final int	UNINITIALIZED																= -1;

			private int								countdown																		= UNINITIALIZED;

			@Override
			public void invoke()
			{
				boolean requestRenderCommand = false;

				if (resumed)
				{
					requestRenderCommand = true;
					countdown = UNINITIALIZED;
				}
				else
				{
					// Trace after pause: the first frame end sets countdown to 1, requests a frame
					// and decrements to 0; the next end requests nothing and returns countdown to
					// UNINITIALIZED, so exactly one extra frame is drawn.
					if (UNINITIALIZED == countdown)
					{
						countdown = FRAMES_TO_RENDER_BEFORE_PAUSE;
						requestRenderCommand = true;
					}
					else if (countdown > 0)
					{
						requestRenderCommand = true;
					}

					--countdown;
				}

				// request next frame
				if (requestRenderCommand)
					glSurfaceView.requestRender();

			}
		});
	}

	public void resume()
	{
		synchronized (this.monitor)
		{
			if (resumed)
				return;

			resumed = true;

			// Starts the loop, since further frames are requested only from the frame-end
			// callback.
			glSurfaceView.requestRender();
		}
	}

	public void pause()
	{
		synchronized (this.monitor)
		{
			if (!this.resumed)
				return;

			this.resumed = false;
		}
	}

	public void issueFrameThenPause()
	{
		this.glSurfaceView.requestRender();
		this.pause();
	}
}
