package com.talrotra.lib.ui.explorer;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the page loading progress in the given progress bar: visible while a page loads, hidden
 * once it has loaded. The bar is optional; without one nothing is shown.
 */
final class WebViewChromeClient
extends WebChromeClient {

    /**
     * WebView reports progress from 0 to 100, the progress bar's default range.
     */
    private static final int PROGRESS_DONE = 100;

    private final ProgressBar progressBar;

    WebViewChromeClient(final ProgressBar progressBarOrNull) {
        this.progressBar = progressBarOrNull;
    }

    @Override
    public void onProgressChanged(final WebView view, final int newProgress) {
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(PROGRESS_DONE > newProgress ? View.VISIBLE : View.GONE);
        }
    }
}
