package com.misalor.nuts.dashboard.ui.webview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import java.nio.charset.StandardCharsets;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

import timber.log.Timber;

/**
 * A wrapper for CrosswalkWebView.
 */
public class CardXwalkView implements WebviewCard {
    private CrosswalkWebView webView;

    private final Context context;

    /**
     * Holds at most one pending retry, so that a fresh load can cancel it.
     */
    private Runnable delayedLoadUrlRunnable;

    /**
     * Creates the webView
     * @param context context
     */
    public CardXwalkView(Context context) {
        this.webView = new CrosswalkWebView(context);
        // Called before context is assigned, so createView must not read the context field.
        this.createView();

        this.context = context;
    }

    /**
     * load url on the webView.
     * If Crosswalk reports that its APIs are not usable yet, retries the load after a delay.
     *
     * @param url target url
     */
    @Override
    public void loadUrl(String url) {
        try {
            // A new load replaces any queued retry, so a stale URL cannot load over the newer one.
            if (delayedLoadUrlRunnable != null) {
                boolean result = webView.removeCallbacks(delayedLoadUrlRunnable);
                delayedLoadUrlRunnable = null;
                Timber.d("loadUrl: removeCallbacks - delayedLoadUrlRunnable %s", result);
            }

            webView.loadUrl(url);
        } catch(Exception e) {
            Timber.e(e, "loadUrl: %s", url);

            // Only a not-ready Crosswalk error is retried, every 500 ms until the load succeeds or
            // another load supersedes it; other errors are only logged.
            if (e.getLocalizedMessage().startsWith("Crosswalk's APIs")) {
                delayedLoadUrlRunnable = () -> reloadUrl(url);
                webView.postDelayed(delayedLoadUrlRunnable, 500);
            }
        }
    }

    private void reloadUrl(String url) {
        Timber.d("loadUrl: try to reload %s", url);
        this.loadUrl(url);
    }

    /**
     * reload on the webView
     */
    @Override
    public void reload() {
        webView.reload(XWalkView.RELOAD_NORMAL);
    }

    /**
     *
     * set custom parameter at the custom webView.
     *
     * @return webView
     */
    @Override
    public View createView() {
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Kept hidden until the first page load starts, when the page listener makes it visible.
        webView.setVisibility(View.INVISIBLE);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // The texture view is made non-opaque so the transparent background set on load lets the
        // card underneath show through.
        TextureView xwalkTextureView = findXWalkTextureView(webView);
        if (xwalkTextureView != null) {
            xwalkTextureView.setOpaque(false);
            xwalkTextureView.setClickable(true); // enable click event
        }

        return webView;
    }

    /**
     * getter for webView
     *
     * @return webView
     */
    @Override
    public View getView() {
        return webView;
    }

    /**
     * 함수 형태로 특정 object 가 어떠한 역할을 하는지 브라우저에게 알림
     */
    @Override
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * onDestroy() for webView
     */
    @Override
    public void destroy() {
        webView.onDestroy();
    }

    /**
     * Add page listeners for a specified webview. The listener is told when a page
     * load starts and when it finishes.
     *
     * @param listener a reference to a specific page is loaded {@link WebViewPageLoadListener}
     */
    @Override
    public void setPageListener(final WebViewPageLoadListener listener) {
        webView.setUIClient(new XWalkUIClient(webView) {
            @Override
            public void onPageLoadStarted(XWalkView view, String url) {
                // Settings are reapplied on every load start, before listeners are told, so each
                // page gets the same configuration.
                applyViewSettings(view);
                super.onPageLoadStarted(view, url);
                listener.pageLoadStarted();
                // Visibility is only switched on here, so the view stays hidden if no page
                // listener is set.
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                super.onPageLoadStopped(view, url, status);
                listener.pageLoadFinished();
            }
        });
    }

    /**
     * Encodes the HTML with Base64 and loads it as data.
     *
     * @param htmlString HTML to load
     */
    @Override
    public void loadHtml(@NonNull String htmlString) {
        // UTF-8 bytes are Base64-encoded so characters outside ASCII survive loadData; NO_PADDING
        // omits the trailing "=" characters.
        String encoded = Base64.encodeToString(htmlString.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);
        webView.loadData(encoded, "text/html", "base64");
    }

    /**
     * evaluate Javascript on the webview
     *
     * @param script Javascript return type string
     * @param callback evaluation Javascript finish callback
     */
    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    private void applyViewSettings(XWalkView view) {
        view.setBackgroundColor(0x00000000);

        XWalkSettings settings = view.getSettings();

        // Together with LOAD_NO_CACHE, this makes every load fetch fresh content rather than a
        // cached copy.
        view.clearCache(true);

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Fixed at 100 so the system font size does not rescale card layouts.
        settings.setTextZoom(100);
        settings.setSupportMultipleWindows(true);
        settings.setAllowContentAccess(true);

        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Depth-first search that returns the first TextureView whose parent class name contains
     * "XWalk", or null if there is none.
     */
    private TextureView findXWalkTextureView(ViewGroup parent) {
        int count = parent.getChildCount();

        for (int i=0; i < count; i++) {
            View view = parent.getChildAt(i);

            if (view instanceof TextureView) {
                if (view.getParent().getClass().toString().contains("XWalk")) {
                    return (TextureView) view;
                }
            }
            else if (view instanceof ViewGroup) {
                TextureView result = findXWalkTextureView((ViewGroup)view);

                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }
}
