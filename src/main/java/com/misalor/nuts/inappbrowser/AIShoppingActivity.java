package com.misalor.nuts.inappbrowser;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

/**
 * The AI shopping page of the backend in a web view.
 */
public class AIShoppingActivity extends LocaleChangableActivity {
    /**
     * Appended as a path segment after whatever path the server URL already has.
     */
    static final String AI_SHOPPING_PATH = "ai-shopping";

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page links inside this web view instead of opening a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String server = InjectorUtils.getServerModeRepository(this).getServerUrl(ServerType.SOLNOLIA_SERVER);
        // With no server configured there is nothing to show, so the screen closes at once.
        if (TextUtils.isEmpty(server)) {
            finish();
            return;
        }
        webView.loadUrl(Uri.parse(server).buildUpon().appendEncodedPath(AI_SHOPPING_PATH).build().toString());
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the web view's resources with the activity.
        webView.destroy();
        super.onDestroy();
    }
}
