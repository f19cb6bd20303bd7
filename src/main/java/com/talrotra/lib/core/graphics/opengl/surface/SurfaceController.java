/*
 * Implements the GLSurfaceView renderer callbacks. The first surface creation builds the
 * RenderingSystems, later creations only reset their GL state, and each surface change sets up a
 * projection that maps pixel coordinates. Each frame is paced to a minimum length, runs the
 * per-frame tasks, clears the screen and has every renderer draw under the surface scroll offset.
 * Frame completion increments a counter, notifies waiters on the frame-end monitor and calls the
 * frame-end listener. Muting skips pacing, tasks and drawing, but still clears the screen and
 * signals frame end.
 */
package com.talrotra.lib.core.graphics.opengl.surface;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.talrotra.lib.core.graphics.opengl.Render;
import com.talrotra.lib.utils.ColorFour;
import com.talrotra.lib.utils.FixedPoint;
import com.talrotra.lib.utils.MathUtils;
import com.talrotra.lib.utils.Time;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.task.PerFrameTask;
import com.talrotra.lib.utils.task.TasksScheduler;

import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SurfaceController implements GLSurfaceView.Renderer
{
	/**
	 * Frames are stretched by sleeping until they last at least this many milliseconds; the
	 * maximum is handed to the task scheduler.
	 */
	public final static int						MIN_FRAME_LENGTH	= 36;
	public final static int						MAX_FRAME_LENGTH	= 100;

	private static final String				LOG_TAG						= SurfaceController.class.getName();
	private static final Logger				LOG								= Logger.getLogger(LOG_TAG);

	private final int									maxConstantQuads;
	private final int									maxDynamicQuads;
	private final int									spritesLayersCount;

	private final int									textureCacheMegabytes;
	private final int									textureCacheRecordSize;

	private Context										context;

	private RenderingSystems					system;

	private Render[]									renderers;

	private long											previousFrameTime						= 0;

	private ColorFour									backgroundColor							= null;
	private boolean										backgroundColorChanged			= false;

	private int												screenWidth									= 0;
	private int												screenHeight								= 0;

	private boolean										logFPS											= false;

	/**
	 * Volatile so that a write from any thread is visible to the next onDrawFrame.
	 */
	private volatile boolean					muteRenders									= false;

	private long											framesCounter								= 0;

	private final Object								frameEndMonitor							= new Object();
	private Code0											frameEndListener						= null;

	private final TasksScheduler			tasksScheduler;

	/**
	 * Stored already shifted into fixed point by setBaseSurfaceShift and passed unchanged to
	 * glTranslatex and to every renderer's perform.
	 */
	private volatile int							verticalScroll;
	private volatile int							horizontalScroll;

	private SurfaceListener						surfaceListener;

	public SurfaceController(Context context, int spritesLayersCount, int fixedSlotsCount, int dynamicSlotsCount, int textureCacheMegabytes,
			int textureCacheRecordSize)
	{
		if (context == null)
			throw new IllegalArgumentException("'context' must be non-null reference");

		this.maxConstantQuads = fixedSlotsCount;
		this.maxDynamicQuads = dynamicSlotsCount;
		this.spritesLayersCount = spritesLayersCount;

		this.textureCacheMegabytes = textureCacheMegabytes;
		this.textureCacheRecordSize = textureCacheRecordSize;

		this.context = context;

		this.tasksScheduler = new TasksScheduler(MAX_FRAME_LENGTH);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if (null == gl)
		{
			LOG.severe("null == gl");
			return;
		}

		// The systems outlive a lost context: a recreated surface reuses them and only rebinds GL
		// resources, between the listener's two recreation callbacks.
		if (this.system == null)
		{
			LOG.fine("constructing stuff...");

			setupDefaultOpenGLState(gl);

			this.system = new RenderingSystems(gl, this.spritesLayersCount, this.maxConstantQuads, this.maxDynamicQuads, this.textureCacheMegabytes,
					this.textureCacheRecordSize);

			this.renderers = this.system.getAllRenderers();

			if (this.surfaceListener != null)
			{
				this.surfaceListener.surfaceReady(this.system.getSpritesRender(), this.system.getGraphRenderer(), this.system.getAtlasesStorage());
			}
		}
		else
		{
			LOG.fine("recreating resources...");

			if (this.surfaceListener != null)
				this.surfaceListener.surfaceRecreationStarted();

			setupDefaultOpenGLState(gl);

			this.system.resetGL(gl);


			if (this.surfaceListener != null)
				this.surfaceListener.surfaceRecreated();

		}

		LOG.fine("done");
	}

	private void setupDefaultOpenGLState(GL10 gl)
	{
		// Some basic initialisation
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_FOG);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glEnable(GL10.GL_BLEND);
		// A source factor of GL_ONE means texture colors are expected with alpha already
		// multiplied in.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		gl.glClearColorx(0, 0, 0, 0);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		LOG.fine("handling surface change...");

		if (null == gl)
		{
			LOG.severe("null == gl");
			return;
		}

		this.screenWidth = width;
		this.screenHeight = height;

		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// For width 800, scaledWidth is 400 and the near plane spans plus or minus 200, so at
		// depth 2 the frustum spans plus or minus 400, and the shift by -400 maps x from 0 to 800
		// across the viewport; passing halfSizeH as bottom and its negative as top makes y grow
		// downward.
		float scaledWidth = width / 2.0f;
		float scaledHeight = height / 2.0f;

		float halfSizeW = scaledWidth / 2.0f;
		float halfSizeH = scaledHeight / 2.0f;

		gl.glFrustumf(-halfSizeW, halfSizeW, halfSizeH, -halfSizeH, 1.0f, 4.0f);

		gl.glTranslatef(-scaledWidth, -scaledHeight, 0);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Texturing
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		if (this.surfaceListener != null)
			this.surfaceListener.viewportResolutionObtained(this.screenWidth, this.screenHeight);

		LOG.fine("done");
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (null == gl)
		{
			LOG.severe("null == gl");
			return;
		}

		// Pacing is skipped on the very first frame, when there is no previous time, and while
		// renders are muted, which leaves the frame rate unbounded.
		if (0 != this.previousFrameTime && !this.muteRenders)
		{
			final long currentTime = System.nanoTime();

			final long dNano = currentTime - this.previousFrameTime;

			try
			{
				// sleep so that a frame lasts at least MIN_FRAME_LENGTH milliseconds
				long millis = dNano / Time.NANOS_IN_MILLIS;
				// Example: if 20 ms passed since the previous frame, the thread sleeps 16 ms to
				// reach 36.
				if (millis < MIN_FRAME_LENGTH)
				{
					Thread.sleep(MIN_FRAME_LENGTH - millis);
				}
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep abandons the frame: nothing is drawn and frame end is not
				// signalled.
				return;
			}

			if (this.logFPS)
				outputFPS(System.nanoTime() - this.previousFrameTime);
		}

		// Taken after pacing, so the next interval is measured from the start of this frame's
		// work.
		this.previousFrameTime = System.nanoTime();

		// Tasks wait until onSurfaceChanged has reported a non-zero size.
		if (screenWidth > 0 && screenHeight > 0 && !muteRenders)
		{
			this.tasksScheduler.performAllTasks(this.screenWidth, this.screenHeight);
		}

		if (backgroundColorChanged && this.backgroundColor != null)
		{
			gl.glClearColorx(this.backgroundColor.getFixedPointR(), this.backgroundColor.getFixedPointG(), this.backgroundColor.getFixedPointB(),
					this.backgroundColor.getFixedPointA());

		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		if (!this.muteRenders)
		{
			gl.glPushMatrix();
			gl.glTranslatex(horizontalScroll, verticalScroll, 0);

			final int renderersLength = this.renderers.length;
			for (int i = 0; i < renderersLength; ++i)
			{
				// fixed-point 1.0
				gl.glColor4x(FixedPoint.FIXED_POINT_ONE, FixedPoint.FIXED_POINT_ONE, FixedPoint.FIXED_POINT_ONE, FixedPoint.FIXED_POINT_ONE);

				final Render r = this.renderers[i];
				r.perform(horizontalScroll, verticalScroll);
			}

			gl.glPopMatrix();
		}

		// The listener runs under the same lock that setFrameEndListener takes, so it cannot be
		// swapped mid-call; threads waiting on getFrameEndMonitor wake after framesCounter has
		// advanced.
		synchronized (this.frameEndMonitor)
		{
			this.framesCounter++;
			this.frameEndMonitor.notifyAll();

			if (frameEndListener != null)
				frameEndListener.invoke();
		}
	}

	private void outputFPS(long dNanoTime)
	{
		// Converts nanoseconds to seconds; a near-zero interval is reported as such instead of
		// being divided by.
		final float secondsOnLastFrame = dNanoTime / 1000000000.f;

		if (1e-10f < MathUtils.abs(secondsOnLastFrame))
			LOG.fine("FPS: " + Float.toString(1.f / secondsOnLastFrame));
		else
			LOG.fine("FPS: time frame is too small");
	}

	// - public interface

	public void addPerFrameTask(PerFrameTask task)
	{
		if (task != null)
			this.tasksScheduler.addTask(task);
	}

	public RenderingSystems getSystems()
	{
		return this.system;
	}

	public Context getContext()
	{
		return this.context;
	}

	public int getScreenHeight()
	{
		return this.screenHeight;
	}

	public int getScreenWidth()
	{
		return this.screenWidth;
	}

	public Object getFrameEndMonitor()
	{
		return this.frameEndMonitor;
	}

	public long getFrameNumber()
	{
		return this.framesCounter;
	}

	public void logFPS()
	{
		logFPS = true;
	}

	public void setOnReadyToRenderListener(SurfaceListener onReadyToRenderListener)
	{
		this.surfaceListener = onReadyToRenderListener;
	}

	public void setBackgroundColor(ColorFour color)
	{
		this.backgroundColor = color;
		this.backgroundColorChanged = true;
	}

	public void setBaseSurfaceShift(int dx, int dy)
	{
		this.horizontalScroll = dx << FixedPoint.INTEGER_SHIFT;
		this.verticalScroll = dy << FixedPoint.INTEGER_SHIFT;
	}

	public void setFrameEndListener(Code0 frameEndListener)
	{
		synchronized (this.frameEndMonitor)
		{
			this.frameEndListener = frameEndListener;
		}
	}

	public void muteRenderersAndUnboundFrameRate()
	{
		muteRenders = true;
	}

	public void resumeRenderersAndBoundFrameRate()
	{
		muteRenders = false;
	}
}
