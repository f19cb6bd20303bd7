/*
 * Factory that builds a plain GLSurfaceView driven by the given surface controller, with no depth
 * buffer and optional GL error checking. Calling renderSurfaceWhenDirty before invoke makes later
 * views render only on request instead of continuously.
 */
package com.talrotra.lib.ui.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.talrotra.lib.core.graphics.opengl.surface.SurfaceController;
import com.talrotra.lib.utils.delegate.Func1;

public final class CreatePlainSurfaceView implements
		Func1<SurfaceController, GLSurfaceView>
{
	private final Context context;
	private final boolean debug;
	private boolean continuousRender;

	public CreatePlainSurfaceView(final Context context, final boolean debug)
	{
		this.continuousRender = true;

		this.debug = debug;
		this.context = context;
	}

	/**
	 * Affects only views created by later invoke calls, and nothing switches back to continuous
	 * mode.
	 */
	public void renderSurfaceWhenDirty()
	{
		this.continuousRender = false;
	}

	@Override
	public GLSurfaceView invoke(final SurfaceController surfaceController)
	{
		final GLSurfaceView surfaceView = new GLSurfaceView(context);

		if (debug)
		{
			surfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		}

		// No depth buffer.
		surfaceView.setEGLConfigChooser(false);
		surfaceView.setRenderer(surfaceController);
		// Must follow setRenderer, because GLSurfaceView accepts a render mode only once a
		// renderer is set.
		surfaceView
				.setRenderMode(continuousRender ? GLSurfaceView.RENDERMODE_CONTINUOUSLY
						: GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		return surfaceView;
	}
}
