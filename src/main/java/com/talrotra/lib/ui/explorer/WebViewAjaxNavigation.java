/*
 * Turns each finished AJAX query reported through the game screen events adapter into a run of a
 * partial-reload script in the WebView, posted to the UI thread. preprocessPagesWithJavaScript
 * sets the script. While it is null, AJAX events post a runnable that does nothing.
 */
package com.talrotra.lib.ui.explorer;

import android.app.Activity;
import android.webkit.WebView;

import com.talrotra.lib.ui.explorer.parts.script.AjaxQueryInfo;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;

/**
 * This class uses {@link GameScreenEventsAdapter} 
 * to convert 'AJAX finished' event to 'page reloaded' event
 */
public final class WebViewAjaxNavigation extends GameScreenEventsAdapter {

  private final Activity context;

  private final WebView webView;

  /**
   * Lock shared by the setter and the UI-thread runnable, so the script is read and loaded under
   * the same lock that replaces it.
   */
  private final Object scriptTextMutex = new Object();
  
  private String partialReloadJavaScript = null;
  
  private final Runnable runAfterAjaxJavaScript = new Runnable() {
    @Override
    public void run() {
      synchronized(scriptTextMutex) {
        if(partialReloadJavaScript != null) {
          webView.loadUrl(partialReloadJavaScript);
        }
      }
    }
  };
  
  WebViewAjaxNavigation(
      final Activity context, final WebView webView, final WebViewCurtains webViewCurtains) {
    if(context==null) {
      throw new IllegalArgumentException("'context' must be non-null reference");
    }
    if(webView==null) {
      throw new IllegalArgumentException("'webView' must be non-null reference");
    }
    if(webViewCurtains==null) {
      throw new IllegalArgumentException("'webViewCurtains' must be non-null reference");
    }
    
    this.context = context;
    this.webView = webView;
  }

  void preprocessPagesWithJavaScript(final String onPartialReload) {
    synchronized(scriptTextMutex) {
      if(onPartialReload==null) {
        partialReloadJavaScript = null;
      }
      else {
        // Wraps the function text as an immediately called expression: "function(){f()}" becomes
        // "javascript:(function(){f()})()".
        partialReloadJavaScript = String.format("javascript:(%s)()", onPartialReload);
      }
    }
  }

  @Override
  public void onAjaxFinished(final AjaxQueryInfo query) {
    // The WebView may only be touched on the UI thread, so the load is posted there whatever
    // thread reports the event.
    context.runOnUiThread(runAfterAjaxJavaScript);
  }
  
}
