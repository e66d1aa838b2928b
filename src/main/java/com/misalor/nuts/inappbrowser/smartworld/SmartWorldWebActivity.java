package com.misalor.nuts.inappbrowser.smartworld;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

/**
 * The SmartWorld store in a web view. The store page asks the app to check its login session
 * (SmartWorld.checkSession(sid)); SessionCheckWork checks it and the page gets the answer through
 * onSessionChecked(1 or 0). Opened from an auto-order device, the page gets the device and its
 * supply as query parameters.
 */
public class SmartWorldWebActivity extends LocaleChangableActivity {
    static final String STORE_PATH = "smartworld/store";

    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The page calls checkSession as SmartWorld.checkSession. The web view calls such methods
        // on its own background thread, not the main thread.
        webView.addJavascriptInterface(this, "SmartWorld");
        setContentView(webView);

        // A new check replaces the answer of an earlier one.
        SmartWordRepository.getInstance().getsessionCheckLiveData(true).observe(this, this::onSessionChecked);

        String server = InjectorUtils.getServerModeRepository(this).getServerUrl(ServerType.SOLNOLIA_SERVER);
        // With no server configured there is nothing to load, so the screen closes at once.
        if (TextUtils.isEmpty(server)) {
            finish();
            return;
        }
        Uri.Builder url = Uri.parse(server).buildUpon().appendEncodedPath(STORE_PATH);
        // Device and supply parameters are added only for auto-order devices.
        if (getIntent().getBooleanExtra("isSupportAutoOrder", false)) {
            // isFirstOrder is sent as the text "true" or "false".
            url.appendQueryParameter("isFirstOrder", String.valueOf(getIntent().getBooleanExtra("isFirstOrder", false)))
                    .appendQueryParameter("deviceId", getIntent().getStringExtra("deviceId"))
                    .appendQueryParameter("tqName", getIntent().getStringExtra("tqName"))
                    .appendQueryParameter("disposalType", getIntent().getStringExtra("disposalType"))
                    .appendQueryParameter("pNo", getIntent().getStringExtra("pNo"));
        }
        webView.loadUrl(url.build().toString());
    }

    /** Called by the store page with its login session id. */
    @JavascriptInterface
    public void checkSession(String sid) {
        // The answer does not come back from this call; it arrives later through the repository's
        // live data observed in onCreate.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SessionCheckWork.class)
                .setInputData(new Data.Builder().putString("sid", sid).build())
                .build();
        // The application context keeps the queued work from holding this activity.
        WorkManager.getInstance(getApplicationContext()).enqueue(request);
    }

    private void onSessionChecked(Integer result) {
        // Only non-negative answers reach the page; null or a negative value is dropped.
        if (result != null && result >= 0) {
            // The result is an Integer, so the script is plain text such as "onSessionChecked(1)".
            webView.evaluateJavascript("onSessionChecked(" + result + ")", null);
        }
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
        webView.destroy();
        super.onDestroy();
    }
}
