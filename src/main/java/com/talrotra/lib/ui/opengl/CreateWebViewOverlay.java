package com.talrotra.lib.ui.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.talrotra.lib.core.graphics.opengl.surface.SurfaceController;
import com.talrotra.lib.utils.delegate.Func1;

/**
 * Builds a translucent GL overlay for a WebView. The overlay follows the page's scrolling and
 * exposes the controller's frame monitor and frame number.
 */
public final class CreateWebViewOverlay implements
		Func1<SurfaceController, GLSurfaceView>
{
	/**
	 * Render modes supported my OpenGL.
	 */
	public static enum RenderMode
	{
		/**
		 * Each constant carries the matching GLSurfaceView value passed to setRenderMode.
		 */
		CONTINUOUS     (GLSurfaceView.RENDERMODE_CONTINUOUSLY),
		ON_DEMAND      (GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		private final int glSurfaceViewRenderMode;
		
		private RenderMode(final int glSurfaceViewRenderMode)
		{
			this.glSurfaceViewRenderMode = glSurfaceViewRenderMode;
		}
		
		int getGlSurfaceViewRenderMode()
		{
			return this.glSurfaceViewRenderMode;
		}
	}
	
	private static final int BITS_PER_CHANNEL = 8;
	
	private final Context context;
	private final boolean debug;
	private final RenderMode renderMode;

	/**
	 * Defaults to continuous rendering.
	 */
	public CreateWebViewOverlay(final Context context, final boolean debug)
	{
		this(context, RenderMode.CONTINUOUS, debug);
	}
	
	/**
	 * 
	 * @param context a reference to the current context.
	 * @param renderMode either one of the supported render modes (
	 * <code>CONTINUOUS</code> or <code>ON_DEMAND</code>). Must be non-{@code null}.
	 * @param debug {@code true} if enabling some debugging tools (like tracking GL problems).
	 */
	public CreateWebViewOverlay(final Context context, final RenderMode renderMode,
			final boolean debug)
	{
		if (renderMode == null)
		{
			throw new IllegalArgumentException("'renderMode' must be non-null reference");
		}
		this.debug = debug;
		this.context = context;
		this.renderMode = renderMode;
	}

	@Override
	public GLSurfaceView invoke(final SurfaceController surfaceController)
	{
		final WebViewOverlaySurfaceView surfaceView =
				new WebViewOverlaySurfaceView(context);

		if (this.debug)
		{
			surfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		}
		
		// Indeed (R8, G8, B8, A8).
		surfaceView.setEGLConfigChooser(BITS_PER_CHANNEL, BITS_PER_CHANNEL,
				BITS_PER_CHANNEL, BITS_PER_CHANNEL, 0, 0);
		// The config chooser has to be set before setRenderer, and the render mode only after it.
		surfaceView.setRenderer(surfaceController);

		// Overlay specific modifications.
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		surfaceView.setZOrderOnTop(true);

		// 'WebViewOverlay' specific modifications.
		surfaceView.setRenderMode(this.renderMode.getGlSurfaceViewRenderMode());
		// Example: a WebView scrolled to (0, 120) shifts the base surface by (0, -120), which
		// keeps the GL content aligned with the page.
		surfaceView.setScrollingImplementation(new ScrollingImplementation()
		{
			@Override
			public void scroll(final int scrollHorizontalOrigin,
					final int scrollVerticalOrigin)
			{
				// On WebView origin of coordinate system is leftTop. Consequently
				// to compensate the fact that content onscreen starts to move
				// we need supply negative shift to the base surface.
				surfaceController.setBaseSurfaceShift(-scrollHorizontalOrigin,
						-scrollVerticalOrigin);
			}
		});
		// Frame queries go straight to the controller, so a view built here never throws its
		// missing-implementation error.
		surfaceView.setRenderImplementation(new RenderImplementation()
		{
			@Override
			public Object getFrameEndMonitor()
			{
				return surfaceController.getFrameEndMonitor();
			}
			
			@Override
			public long getFrameNumber()
			{
				return surfaceController.getFrameNumber();
			}
		});
		
		return surfaceView;
	}
}
