package com.misalor.nuts.dashboard.ui.webview;

/**
 * Told when a card's page starts and finishes loading.
 */
public interface WebViewPageLoadListener {
    /**
     * In CardWebview these are called from the WebViewClient's page start and finish callbacks.
     */
    void pageLoadStarted();

    void pageLoadFinished();
}
