package com.misalor.nuts.dashboard.ui.webview;

import android.view.View;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

/**
 * The web view of a product card (the platform WebView, or Crosswalk's).
 */
public interface WebviewCard {
    void loadUrl(String url);

    void reload();

    /** Sets the view up (size, scroll bars) and returns it. */
    View createView();

    View getView();

    void addJavascriptInterface(Object object, String name);

    void destroy();

    void setPageListener(WebViewPageLoadListener listener);

    /**
     * CardWebview loads the string as HTML data, not as a URL; htmlString must not be null.
     */
    void loadHtml(@NonNull String htmlString);

    void evaluateJavascript(String script, ValueCallback<String> callback);
}
