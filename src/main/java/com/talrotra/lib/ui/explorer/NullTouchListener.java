/*
 * No-op touch listener that ignores both touch-down and touch-up events.
 */
package com.talrotra.lib.ui.explorer;

public class NullTouchListener implements SimpleTouchListener {
  @Override
  public void onTouchDown() {}

  @Override
  public void onTouchUp() {}
}
