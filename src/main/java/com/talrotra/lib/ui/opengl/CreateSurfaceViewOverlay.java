/*
 * Factory that builds a GLSurfaceView meant to sit above other views. An RGBA config, a
 * translucent surface and top Z order let pixels the renderer leaves transparent show what lies
 * beneath.
 */
package com.talrotra.lib.ui.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.talrotra.lib.core.graphics.opengl.surface.SurfaceController;
import com.talrotra.lib.utils.delegate.Func1;

public final class CreateSurfaceViewOverlay implements
		Func1<SurfaceController, GLSurfaceView>
{
	private final Context context;
	private final boolean debug;

	public CreateSurfaceViewOverlay(final Context context, final boolean debug)
	{
		this.debug = debug;
		this.context = context;
	}

	@Override
	public GLSurfaceView invoke(final SurfaceController surfaceController)
	{
		final GLSurfaceView surfaceView = new GLSurfaceView(context);

		if (debug)
		{
			surfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		}
		// Alpha bits let the translucent format blend, and the two zeros request no depth and no
		// stencil buffer.
		surfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		surfaceView.setRenderer(surfaceController);

		// Overlay specific modifications.
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Puts the surface above its window instead of behind it, so it draws over the window's
		// views.
		surfaceView.setZOrderOnTop(true);

		return surfaceView;
	}
}
