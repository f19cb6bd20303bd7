/*
 * GL surface view used as a WebView overlay. It passes scroll positions to an optional scrolling
 * callback and frame queries to a render callback, and both callbacks are set after construction.
 * Scroll reports with no callback are dropped. Frame queries with no callback throw
 * IllegalStateException, so setRenderImplementation must be called before any frame query.
 */
package com.talrotra.lib.ui.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.talrotra.lib.ui.explorer.WebViewOverlay;

/**
 * GL surface view, that can be used as an overlay of a WebView.
 */
public final class WebViewOverlaySurfaceView extends GLSurfaceView
	implements WebViewOverlay
{
	private ScrollingImplementation scrollingImplementation;
	private RenderImplementation renderImplementation;
	
	public WebViewOverlaySurfaceView(final Context context)
	{
		super(context);
		
		// Both callbacks stay null until their setters run, and the setters also accept null.
		this.scrollingImplementation = null;
		this.renderImplementation = null;
	}
	
	public WebViewOverlaySurfaceView(final Context context,
			final AttributeSet attrs)
	{
		super(context, attrs);
		
		this.scrollingImplementation = null;
		this.renderImplementation = null;
	}
	
	public void setScrollingImplementation(
			final ScrollingImplementation scrollingImplementation)
	{
		this.scrollingImplementation = scrollingImplementation;
	}
	
	public void setRenderImplementation(final RenderImplementation renderImplementation)
	{
		this.renderImplementation = renderImplementation;
	}

	/**
	 * Lets callers wait on the renderer's monitor for the end of the current frame.
	 */
	@Override
	public Object getFrameEndMonitor()
	{
		if (this.renderImplementation == null)
		{
			throw new IllegalStateException("'RenderImplementation' has not been provided");
		}
		
		return this.renderImplementation.getFrameEndMonitor();
	}

	@Override
	public long getFrameNumber()
	{
		if (this.renderImplementation == null)
		{
			throw new IllegalStateException("'RenderImplementation' has not been provided");
		}
		
		return this.renderImplementation.getFrameNumber();
	}

	@Override
	public void webViewScrolled(final int scrollX, final int scrollY)
	{
		if (this.scrollingImplementation != null)
		{
			// CreateWebViewOverlay's callback negates these values to shift the base surface
			// against the scroll; for example, scrollY 120 becomes a vertical shift of -120.
			this.scrollingImplementation.scroll(scrollX, scrollY);
		}
	}
}
