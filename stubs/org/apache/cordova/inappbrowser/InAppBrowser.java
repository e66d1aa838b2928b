package org.apache.cordova.inappbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.apache.cordova.CordovaPlugin;

/**
 * Stand-in for the project's customized Cordova InAppBrowser plugin. The stock plugin
 * (cordova-plugin-inappbrowser) has no getInAppBrowserDialog, getInAppWebView, spinnerStart or
 * spinnerStop, and the customized one is not served. Its dialog holds the in-app web view and a
 * loading spinner; the plugin host shows the dialog. Only the members the project calls.
 */
public class InAppBrowser extends CordovaPlugin {
    private Dialog dialog;
    private WebView inAppWebView;
    private ProgressBar spinner;

    @Override
    protected void pluginInitialize() {
        Activity activity = cordova.getActivity();
        inAppWebView = new WebView(activity);
        spinner = new ProgressBar(activity);
        spinner.setVisibility(View.GONE);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(inAppWebView);
        frame.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog = new Dialog(activity);
        dialog.setContentView(frame);
    }

    public Dialog getInAppBrowserDialog() {
        return dialog;
    }

    public WebView getInAppWebView() {
        return inAppWebView;
    }

    public void closeDialog() {
        cordova.getActivity().runOnUiThread(() -> dialog.dismiss());
    }

    public void spinnerStart() {
        cordova.getActivity().runOnUiThread(() -> spinner.setVisibility(View.VISIBLE));
    }

    public void spinnerStop() {
        cordova.getActivity().runOnUiThread(() -> spinner.setVisibility(View.GONE));
    }
}
