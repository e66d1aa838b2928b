package com.misalor.nuts.dashboard.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

/**
 * A product card's page in the platform WebView: transparent, without scroll bars, with
 * JavaScript and local files allowed (the card pages are the app's checked web files).
 */
public class CardWebview implements WebviewCard {
    private final WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public CardWebview(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // createView runs here, so getView returns a sized view even if the caller never calls
        // createView. A second call only reapplies the same settings.
        createView();
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public View createView() {
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        return webView;
    }

    @Override
    public View getView() {
        return webView;
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public void destroy() {
        webView.destroy();
    }

    @Override
    public void setPageListener(WebViewPageLoadListener listener) {
        // Each call installs a new WebViewClient, so only the last listener set is told of page
        // loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                listener.pageLoadStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                listener.pageLoadFinished();
            }
        });
    }

    @Override
    public void loadHtml(@NonNull String htmlString) {
        // The HTML goes through as base64 of its UTF-8 bytes, so characters like '#' or '%' and
        // non-ASCII text are not read as URL syntax by loadData.
        String encoded = Base64.encodeToString(htmlString.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);
        webView.loadData(encoded, "text/html", "base64");
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The platform requires this call on the UI thread. The callback gets the script's result
        // as a JSON string.
        webView.evaluateJavascript(script, callback);
    }
}
