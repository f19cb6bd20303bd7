/*
 * Single-method contract for something that takes a WebView snapshot.
 */
package com.talrotra.lib.ui.explorer;

public interface WebViewSnapshotMaker {

  void makeSnapshot();
  
}
