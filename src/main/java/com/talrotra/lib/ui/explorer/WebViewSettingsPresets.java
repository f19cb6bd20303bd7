package com.talrotra.lib.ui.explorer;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class WebViewSettingsPresets {

  private static final int STATE_GAME_SCREEN = 0, STATE_WEB_BROWSER = 1, STATE_NONE = -1;

  WebViewSettingsPresets() {}
  
  /**
   * Starts as STATE_NONE so the first apply of either kind always writes settings. Later calls
   * write only when the mode changes.
   */
  private int state = STATE_NONE;

  void applyForGameScreen(final WebView webView) {
    if(webView==null) {
      throw new IllegalArgumentException("'webView' must be non-null reference");
    }

    if(STATE_GAME_SCREEN!=state) {
      final WebSettings viewSettings = webView.getSettings();

      viewSettings.setSupportZoom(false);
      viewSettings.setBuiltInZoomControls(false);

      state = STATE_GAME_SCREEN;
    }
  }

  void applyForExternalSite(final WebView webView) {
    if(webView==null) {
      throw new IllegalArgumentException("'webView' must be non-null reference");
    }

    if(STATE_WEB_BROWSER!=state) {
      final WebSettings viewSettings = webView.getSettings();

      viewSettings.setSupportZoom(true);
      // External sites may zoom, but the built-in zoom controls stay hidden in both modes. They
      // can be hidden only from Honeycomb on, so older devices get no built-in zoom.
      final boolean controlsCanHide = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
      viewSettings.setBuiltInZoomControls(controlsCanHide);
      if(controlsCanHide) {
        viewSettings.setDisplayZoomControls(false);
      }

      state = STATE_WEB_BROWSER;
    }
  }

  boolean gameScreenPresets() {
    return STATE_GAME_SCREEN==state;
  }
  
}
