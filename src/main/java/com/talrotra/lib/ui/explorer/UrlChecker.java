package com.talrotra.lib.ui.explorer;

/**
 * Each processed URL is reported through onUrlProcessed(), which can gate later isUrlAccepted()
 * results.
 */
public interface UrlChecker {
  
  /**
   * Performs check on the given url string and memorized before information whether url was 'clicked'.
   * This method can have no effect if called before {@link #onUrlProcessed()} had been called.
   * @param urlString an URL to check
   * @return whether URL string matches stored pattern(s)
   */
  boolean isUrlAccepted(final String urlString);
  
  /**
   * Reports about event when URL was processed.
   */
  void onUrlProcessed();
  
}
