/*
 * A WebView that can hide its live rendering behind curtains, painting either a solid clear color
 * or a bitmap snapshot of an earlier frame. The curtains object from getCurtains sets the
 * muteDrawing and drawSnapshot flags, and onDraw reads them on every frame to choose what to
 * paint. Snapshots are taken on touch-down, on certain key presses, and by renderLastSnapshot when
 * none exists yet, by running the WebView's own onDraw into an off-screen bitmap. resumeDrawing
 * lets muting lapse over several redraws, and once the live page is drawn again the two
 * after-raise callbacks run, at most once each.
 */
package com.talrotra.lib.ui.explorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.delegate.Code1;

import java.util.logging.Logger;

final class WebViewWithCurtains extends WebView implements WebViewSnapshotMaker {
	private static final String 	LOG_TAG = 	   				WebViewWithCurtains.class.getName();
	private static final Logger 	LOG = 		   				Logger.getLogger(LOG_TAG);
	/**
	 * Number of extra muted redraws after resumeDrawing before muteDrawing clears; each of those
	 * redraws posts another invalidate, so the count drains without outside triggers.
	 */
	private static final int 		MUTE_CANCEL_DELAY = 		5;
	
	private final int 				clearColor;
	private WebViewCurtains 		curtains = 					null;
	private boolean         		muteDrawing = 				false;
	/**
	 * Counted down by onDraw while muted; only resumeDrawing sets it above zero, so muting set by
	 * forceQuitDrawing lasts until resumeDrawing is called.
	 */
	private int 					redrawsToRemoveMuting = 	0;
	private boolean 				drawSnapshot = 				false;
	private Bitmap					snapshot = 					null;
	private Canvas 					snapshotCanvas = 			null;
	/**
	 * View size at the last successful snapshot; drawSnapshot scales the bitmap into this
	 * rectangle.
	 */
	private int						capturedWidth = 			0;
	private int 					capturedHeight =			0;
	private final Rect				bounds = 					new Rect();
	private Code0 					afterRaiseRendering = 		null;
	private Code0 					afterRaiseRendered = 		null;
	private Code1<WebViewWithCurtains> renderCallback = 		null;
	private WebViewCurtains.MuteKind muteKind;
	private SimpleTouchListener   	touchListener = 			new NullTouchListener();

	WebViewWithCurtains(Context context, int clearColor) {
		super(context);

		curtains = new WebViewCurtains() {
			// The curtains act only on this view; any other WebView passed in throws
			// IllegalArgumentException.
			private void check(WebView webView) {
				if (webView != WebViewWithCurtains.this) {
					throw new java.lang.IllegalArgumentException();
				}
			}

			@Override
			public void invokeAfterRaise(Code0 afterRaiseRendering, Code0 afterRaiseRendered) {
				WebViewWithCurtains.this.afterRaiseRendering = afterRaiseRendering;
				WebViewWithCurtains.this.afterRaiseRendered = afterRaiseRendered;
			}

			@Override
			public boolean curtainsAreLowered() {
				return WebViewWithCurtains.this.muteDrawing || WebViewWithCurtains.this.drawSnapshot;
			}

			@Override
			public boolean wasDrawingMuted() {
				return WebViewWithCurtains.this.muteDrawing;
			}

			@Override
			public void forceQuitDrawing(WebView webView, WebViewCurtains.MuteKind kind) {
				check(webView);

				WebViewWithCurtains.this.muteDrawing = true;
				WebViewWithCurtains.this.muteKind = kind;
			}

			@Override
			public void renderLastSnapshot(boolean renderSnapshot) {
				WebViewWithCurtains.this.drawSnapshot = renderSnapshot;

				// A snapshot is made only if none exists and the view has a nonzero size, because
				// createBitmap rejects zero dimensions; turning snapshot drawing off invalidates
				// so the live page is painted again.
				if (WebViewWithCurtains.this.drawSnapshot) {
					if (WebViewWithCurtains.this.snapshot == null && WebViewWithCurtains.this.getWidth() != 0
							&& WebViewWithCurtains.this.getHeight() != 0) {
						WebViewWithCurtains.this.makeSnapshot();
					}
				} else {
					WebViewWithCurtains.this.invalidate();
				}
			}

			@Override
			public void resumeDrawing(WebView webView) {
				check(webView);

				// keep muting for a few more redraws before unmute
				WebViewWithCurtains.this.redrawsToRemoveMuting = MUTE_CANCEL_DELAY; 
				// Snapshot drawing stops at once, but muteDrawing stays true until onDraw counts
				// redrawsToRemoveMuting down to zero.
				WebViewWithCurtains.this.drawSnapshot = false;
				WebViewWithCurtains.this.invalidate();
			}		
		};
		
		this.clearColor = clearColor;
	}

	@Override 
	public void makeSnapshot() {
		try {
			createSnapshotBufferIfNeed();
				
			// Shifting by the negative scroll offset puts the visible region at the bitmap's
			// origin; drawSnapshot undoes this by shifting back by the positive offset.
			snapshotCanvas.save(Canvas.MATRIX_SAVE_FLAG);				
			snapshotCanvas.translate(-getScrollX(), -getScrollY());
			
			super.onDraw(snapshotCanvas);
			
			snapshotCanvas.restore();
			
			capturedWidth = getWidth();
			capturedHeight = getHeight();
		} catch (Throwable t) {
			snapshot = null;
			snapshotCanvas = null;
			LOG.severe("failed to make WebView snapshot: " + t.getMessage());
		}		
	}
	
	WebViewCurtains getCurtains() {
		return curtains;
	}
	
	void setRenderCallback(Code1<WebViewWithCurtains> renderCallback) {
		this.renderCallback = renderCallback;
	}
	
	/**
	 * A null listener is replaced by NullTouchListener so onTouchEvent can call it without null
	 * checks.
	 */
	void setTouchListener(SimpleTouchListener touchListener) {
		if (touchListener != null) {	
			this.touchListener = touchListener;
		} else {
			this.touchListener = new NullTouchListener();
		}
	}
	
	/**
	 * After the bitmap is recycled, the next makeSnapshot allocates a new one.
	 */
	void freeCurtainsResources() {
		if (snapshot != null) {
			snapshot.recycle();
			snapshot = null;
			snapshotCanvas = null;
		}
	}

	private boolean curtainsLowered() {
		return muteDrawing || drawSnapshot;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// XXX: take local actions before draw
		boolean result;
		
		// While curtains are lowered the WebView never sees touches and the event is reported as
		// unhandled.
		if (curtainsLowered()) {		
			result = false;
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Touch-down captures the current frame before the WebView reacts to the touch, so
				// a later snapshot curtain shows the page as it was before the interaction.
				makeSnapshot();
				touchListener.onTouchDown();
			} else if ((android.view.MotionEvent.ACTION_CANCEL == event.getAction()) || 
					   (android.view.MotionEvent.ACTION_UP == event.getAction())) {		
				touchListener.onTouchUp();
			}
			
			result = super.onTouchEvent(event);
		}
		
		return result;
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// XXX: take local actions before draw
		if ((KeyEvent.KEYCODE_MENU == keyCode) ||
		    (KeyEvent.KEYCODE_HOME == keyCode) || 
			(KeyEvent.KEYCODE_DPAD_CENTER == keyCode)) {
			// Menu, home and D-pad center keys capture a snapshot before the key is handled.
			makeSnapshot();			
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void clearView() {
		super.clearView();
		
		if (snapshotCanvas != null) {
			// SRC mode replaces every pixel, alpha included, so the snapshot buffer holds plain
			// white rather than the previous page.
			snapshotCanvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		// Muted: the snapshot is shown unless the kind is SOLID_COLOR or no snapshot exists, else
		// clearColor. With resumeDrawing's delay of 5, draws one to four decrement to 4..1, the
		// fifth reaches 0 and clears muteDrawing, and the invalidate it posts yields the first
		// live frame.
		if (muteDrawing) {
			if ((snapshot != null) && (WebViewCurtains.MuteKind.SOLID_COLOR != muteKind)) { 
				drawSnapshot(canvas);
			} else {
				canvas.drawColor(clearColor);
			}
			
			if (redrawsToRemoveMuting > 0) {
				redrawsToRemoveMuting--;
				
				if (redrawsToRemoveMuting == 0) {
					muteDrawing = false;
				}
				
				postInvalidate();					
			}
		} else { 
			if (drawSnapshot) {
				if (snapshot == null) {
					super.onDraw(canvas);
				} else { 
					drawSnapshot(canvas);
				}
			} else {
				super.onDraw(canvas);
				notifyAfterRiseListener();
			}
		}
		
		// Runs after every draw, whichever branch painted it.
		if (renderCallback != null) {
			renderCallback.invoke(this);
		}
	}
	
	/**
	 * Only one callback fires per draw: afterRaiseRendering first, then a 1x1 invalidate forces
	 * another draw in which afterRaiseRendered runs. Each is cleared in finally, so it runs at
	 * most once even when it throws.
	 */
	private void notifyAfterRiseListener() {
		if (afterRaiseRendering != null) {
			try {
				afterRaiseRendering.invoke();
				postInvalidate(0, 0, 1, 1);
			} catch (Throwable t) {
				LOG.severe("curtains afterRaiseRendering listener invocation failed");
				t.printStackTrace();
			} finally {
				afterRaiseRendering = null;
			}
		} else if (afterRaiseRendered != null) {
			try {
				afterRaiseRendered.invoke();
			} catch (Throwable t) {
				LOG.severe("curtains afterRaiseRendered listener invocation failed");
				t.printStackTrace();
			} finally {
				afterRaiseRendered = null;
			}
		}
	}

	private void drawSnapshot(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);		
		// The onDraw canvas is in scrolled document coordinates, so shifting by the scroll offset
		// places the bitmap at the visible top-left corner.
		canvas.translate(getScrollX(), getScrollY());
		
		bounds.set(0, 0, capturedWidth, capturedHeight);
		// The bitmap is stretched into the captured size, so after a resize it still covers the
		// area of the old size.
		canvas.drawBitmap(snapshot, null, bounds, null);
		
		canvas.restore();
	}
	
	/**
	 * A new bitmap is allocated only when none exists or the view size changed; otherwise the
	 * existing one is reused and drawn over.
	 */
	private void createSnapshotBufferIfNeed() {
		int w 					= getWidth();
		int h 					= getHeight();
		
		if ((null == snapshot) ||
			(w != snapshot.getWidth()) || (h != snapshot.getHeight())) {
			snapshot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			snapshotCanvas = new Canvas(snapshot);
		}	
	}
}
