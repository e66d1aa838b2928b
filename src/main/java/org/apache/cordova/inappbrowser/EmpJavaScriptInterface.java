package org.apache.cordova.inappbrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Methods marked with JavascriptInterface are callable from page scripts once this object is added
 * to the web view.
 */
public class EmpJavaScriptInterface {
    private final Context mContext;
    private InAppBrowser inAppBrowser;
    private AlertDialog mProgressDialog;

    public EmpJavaScriptInterface(Context context, InAppBrowser inAppBrowser) {
        mContext = context;
        this.inAppBrowser = inAppBrowser;
    }
    
    private void goBack() {
        inAppBrowser.getInAppBrowserDialog().onBackPressed();  
    }

    @JavascriptInterface
    public void backKeyPress() {
      // JavaScript interface methods run on a WebView background thread, not the UI thread, so the
      // back press is posted to the web view's queue before touching the dialog.
      inAppBrowser.getInAppWebView().post(()-> goBack());
    }

    @JavascriptInterface
    public void closeWebview() {
        inAppBrowser. closeDialog();
    }

    @JavascriptInterface
    public void showLoading(boolean show) {
        if(show){
            inAppBrowser.spinnerStart();
        }else{
            inAppBrowser.spinnerStop();
        }
    }

    @JavascriptInterface
    public void showToast(String message) {
        // Toast.makeText needs a Looper on the calling thread.
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

}
