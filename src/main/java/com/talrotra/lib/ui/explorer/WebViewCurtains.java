/*
 * Contract for covering a WebView while it redraws, with a solid color or a snapshot, and for
 * running callbacks once the cover is raised.
 */
package com.talrotra.lib.ui.explorer;

import android.webkit.WebView;

import com.talrotra.lib.utils.delegate.Code0;

interface WebViewCurtains {
  
  enum MuteKind {
    SOLID_COLOR,
    SNAPSHOT;
  }
  
  void invokeAfterRaise(final Code0 onCurtainsRaise, final Code0 onAfterCurtainsRaise);

  void renderLastSnapshot(final boolean showPreviousPage);

  void forceQuitDrawing(final WebView webView, final MuteKind muteKind);

  void resumeDrawing(final WebView webView);

  /**
   * @return whether 'forceQuitDrawing()' call is followed by 'resumeDrawing()' call
   */
  boolean wasDrawingMuted();
  
  boolean curtainsAreLowered();
  
}
