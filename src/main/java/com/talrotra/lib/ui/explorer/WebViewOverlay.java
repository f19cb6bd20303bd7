/*
 * Frames controller that also gives a frame counter, an end-of-frame lock object and scroll
 * reports.
 */
package com.talrotra.lib.ui.explorer;

import com.talrotra.lib.core.graphics.opengl.surface.sync.FramesController;

public interface WebViewOverlay extends FramesController {

  Object getFrameEndMonitor();

  long getFrameNumber();

  void webViewScrolled(final int scrollX, final int scrollY);
  
}
