package com.misalor.nuts.ui.settings.appsettings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.lge.emplogin.ui.thirdParty.LineLogin;
import com.lge.emplogin.ui.thirdParty.ThirdPartyLoginCallback;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.sharedlib.SharedLibrary;
import com.misalor.nuts.sharedlib.secureValue.SecurityStringEnum;
import com.misalor.nuts.ui.base.BaseActivity;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.LanguageUtils;
import com.misalor.nuts.utils.NetworkUtils;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.api.LineApiClient;

import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

public class MembershipWithdrawalActivity extends BaseActivity {
    private static final int REQUEST_CODE_LINE = 10001;
    private static final String EMP_CALLBACK_URL = "https://account.example/login/iabClose";
    private static final int DEFAULT_TEXT_ZOOM_PERCENTAGE = 100;

    SolnoLiaDialog mProgressDialog;
    private SolnoLiaDialog mNetworkErrorDialog;

    String mLineAccessToken = "";
    String serviceCode;

    private WebView mWebView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.membership_withdrawal_viewer);

        // Without a network, only the error dialog is shown, and the WebView is still set up
        // below. With a network, a full-screen progress dialog covers the load, and the back key
        // can close it.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Timber.d("display network connect guide");
            mNetworkErrorDialog = NetworkUtils.showNetworkErrorDialog(this, this::finishFromNetworkGuide);
        } else {
            showProgressDialog(true);
        }

        final SharedLibrary sharedLibrary = SharedLibrary.getInstance(this);
        serviceCode = sharedLibrary.get(SecurityStringEnum.WFM_BACKEND_PARAM_SVC_CODE);

        setWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        dismissNetworkErrorDialog();
        if (mWebView != null) {
            // Cleanup. ref : common webview
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
        }
    }

    private void finishFromNetworkGuide(Activity activity) {
        finish();
    }

    public String getEmpSpxUri() {
        AppConfiguration entityConfiguration = InjectorUtils.getConfigurationRepository(this).getAppConfigurationOrDefault();
        return entityConfiguration.empSpxUri();
    }

    public String getCountryCode() {
        AppConfiguration entityConfiguration = InjectorUtils.getConfigurationRepository(this).getAppConfigurationOrDefault();
        // An empty configuration falls back to the device locale for the country. getLanguageCode
        // below falls back the same way.
        return (!entityConfiguration.isEmpty()) ? entityConfiguration.country(): Locale.getDefault().getCountry();
    }

    public String getLanguageCode() {
        AppConfiguration entityConfiguration = InjectorUtils.getConfigurationRepository(this).getAppConfigurationOrDefault();
        return (!entityConfiguration.isEmpty()) ? entityConfiguration.languageTag(): LanguageUtils.toLanguageTag(Locale.getDefault());
    }

    private String getLineAccessToken() {
        return mLineAccessToken;
    }

    private String getWithdrawPageUrl() {
        final SharedLibrary sharedLibrary = SharedLibrary.getInstance(this);
        // callback_url and the other values are concatenated without URL encoding, so each must
        // already be valid in a query string.
        return getEmpSpxUri() +
                "/member/confirmPw?callback_url="+ sharedLibrary.get(SecurityStringEnum.WFM_BACKEND_PARAM_REDIRECT_URL) +
                "&country=" + getCountryCode() +
                "&language=" + getLanguageCode() +
                "&division=ha:T20" +
                "&confirm_password_type=1" +
                "&svc_list=" + serviceCode  +
                "&svc_integrated=Y";
    }

    private void initCookieManager() {
        // Below API 21 the default cookie handling is kept, because setAcceptThirdPartyCookies
        // only exists from API 21.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
    }

    private void saveLineAccessToken(String lineAccessToken) {
        mLineAccessToken = lineAccessToken;
    }

    private void setWebView() {
        mWebView = findViewById(R.id.webview_for_membship_withdrawal);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSaveFormData(true);

        // A fixed 100% text zoom keeps the system font size setting from scaling the page.
        webSettings.setTextZoom(DEFAULT_TEXT_ZOOM_PERCENTAGE); // block the font size

        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        initCookieManager();

        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("unused")
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress dialog closes as soon as any page starts loading, not when loading
                // finishes.
                dismissProgressDialog();
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String callbackUrl) {
                Timber.d("callback url : " + callbackUrl);

                // Only redirects under the account close URL are handled here. Any other URL goes
                // to the default handling, so ordinary page navigation inside the withdrawal flow
                // keeps working.
                if (!callbackUrl.contains(EMP_CALLBACK_URL)) return super.shouldOverrideUrlLoading(view, callbackUrl);

                // The && binds tighter than ||. A logout happens for returnCode=600 when the URL
                // also contains the service code, or for returnCode=500 alone.
                if (callbackUrl.contains("returnCode=600") && callbackUrl.contains(serviceCode)
                        || callbackUrl.contains("returnCode=500")) {
                    LoginUtils.nativeLogout(MembershipWithdrawalActivity.this, false, new LoginUtils.LogoutCallback() {
                        @Override
                        public void logoutStart() {
                            // don't allow backkey
                            showProgressDialog(false);
                        }

                        @Override
                        public void logoutEnd() {
                            dismissProgressDialog();
                            // logoutEnd may be called off the main thread, so finish is posted to
                            // the UI thread.
                            runOnUiThread(() -> finishActivity());
                        }

                        private void finishActivity() {
                            MembershipWithdrawalActivity.this.finish();
                        }
                    });
                }
                else if (callbackUrl.contains("returnCode=950")) {
                    // returnCode=950 starts a LINE token check. The token is then added as a POST
                    // parameter and the page is reloaded with loadWebUrl(true).
                    new VerifyTokenTask().execute();
                }
                else if (callbackUrl.contains("returnCode=700") || callbackUrl.contains("returnCode")) {
                    SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(MembershipWithdrawalActivity.this);
                    builder.setType("common_notitle");
                    SolnoLiaDialog dialog = builder.setCancelable(false)
                            .setMessage(R.string.CP_ALARM_WITHDRAW_FAIL_S)
                            .setPositiveButton(R.string.CP_CONFIRM_W,  (dialogInterface, i) -> closeDialogAndFinish(dialogInterface, i))
                            .create();
                    dialog.show();

                    Timber.d("Withdrawal - Error");
                }
                // Returns true for every close URL, including one without a returnCode. In that
                // case the WebView does not navigate and nothing else happens.
                return true;
            }

            private void closeDialogAndFinish(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                MembershipWithdrawalActivity.this.finish();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new SolnoLiaDialog.Builder(view.getContext())
                        .setType("common_notitle")
                        .setMessage(message)
                        .setPositiveButton(R.string.CP_CONFIRM_W, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new SolnoLiaDialog.Builder(view.getContext())
                        .setType("common_notitle")
                        .setMessage(message)
                        .setPositiveButton(R.string.CP_CONFIRM_W, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(R.string.CP_CANCEL_W, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });
        loadWebUrl(false);
    }


    /**
     * The page load starts on a background thread because the user lookup and token authorization
     * below must not run on the main thread.
     */
    public void loadWebUrl(boolean byThirdParty) {
        AsyncTask.execute(() -> loadAuthorizedWebPage(byThirdParty));
    }

    private void loadAuthorizedWebPage(boolean byThirdParty) {
        String url = getWithdrawPageUrl();
        Timber.d("loadWebUrl: %s", url);
        final User user = InjectorUtils.getUserRepository(this).getUser();
        HashMap<String, String> postParam = new HashMap<>();

        // For AMZ accounts the user id is read from private preferences rather than from the User
        // entity. If the key is absent, an empty string is sent.
        if ("AMZ".equals(user.accountType)) {
            final SharedPreferences sharedPreferences = InjectorUtils.getPrivateSharedPreference(this);
            final String userIdFromPrefs = sharedPreferences.getString("amz_user_id", "");
            postParam.put("user_id", userIdFromPrefs);
        } else {
            postParam.put("user_id", user.userId);
        }
        postParam.put("user_id_type", user.accountType);

        // for only LINE social
        if ("LINE".equals(user.accountType) && byThirdParty) {
            postParam.put("user_thirdparty_token", getLineAccessToken());
        }

        // The callback may arrive off the main thread. onAuthorizationResult switches to the UI
        // thread before touching the WebView or dialogs.
        NetworkUtils.authorizeTokenMustCalledAsync(this, (success, sessionId) -> onAuthorizationResult(postParam, url, success, sessionId));
    }

    private void onAuthorizationResult(HashMap<String, String> postParam, String url, boolean success, String sessionId) {
        if (success) {
            // The session id travels with the other values in the same map, which loadUrl(url,
            // map) sends as extra request headers.
            postParam.put("X-Login-session", sessionId);
            runOnUiThread(() -> postLoadUrl(url, postParam));
        } else {
            runOnUiThread(this::showNetworkErrorAndFinish);
        }
    }

    private void showNetworkErrorAndFinish() {
        NetworkUtils.showNetworkErrorDialog(MembershipWithdrawalActivity.this, activity -> finishActivityFromNetworkError(activity));
    }

    private void finishActivityFromNetworkError(Activity activity) {
        finish();
    }

    private void postLoadUrl(String url, HashMap<String, String> postParam) {
        mWebView.post(() -> loadUrlWithParams(url, postParam));
    }

    private void loadUrlWithParams(String url, HashMap<String, String> postParam) {
        mWebView.loadUrl(url, postParam);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
            case REQUEST_CODE_LINE:
                final LineLogin instance = LineLogin.getInstance(getApplicationContext());
                instance.result(intent, new ThirdPartyLoginCallback() {
                    public void onFail(REASON reason) {
                        new SolnoLiaDialog.Builder(MembershipWithdrawalActivity.this)
                                .setType("common_notitle")
                                .setMessage(R.string.sign_in_failed_try_again)
                                .setPositiveButton(R.string.CP_CONFIRM_W, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        MembershipWithdrawalActivity.this.finish();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }

                    // The second callback argument is the one treated as the LINE access token.
                    public void onSuccess(String in, String important) {
                        successVerifyToken(important);
                    }
                });
                break;
            default:
                return;
        }
    }

    private class VerifyTokenTask extends AsyncTask<Void, Void, LineApiResponse<LineCredential>> {
        private LineApiClient lineApiClient;

        @Override
        protected LineApiResponse<LineCredential> doInBackground(Void... voids) {
            lineApiClient = LineLogin.getInstance(getApplicationContext()).getLineApiClient();
            if (lineApiClient != null) {
                return lineApiClient.verifyToken();
            } else {
                return null;
            }
        }
        protected void onPostExecute(LineApiResponse<LineCredential> verifyResponse) {
            // A null result means no LINE API client was available. The flow stops silently, and
            // the page stays as it is.
            if (verifyResponse == null) {
                Timber.d("verifyResponse is null");
                return;
            }

            if (verifyResponse.isSuccess()) {
                // getCurrentAccessToken is a blocking network call, so it runs off the main
                // thread. successVerifyToken moves the result back to the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final LineApiResponse<LineAccessToken> currentAccessToken = lineApiClient.getCurrentAccessToken();
                            final String accessToken = currentAccessToken.getResponseData().getAccessToken();
                            successVerifyToken(accessToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();

            } else {
                // Uses the same request code as REQUEST_CODE_LINE, so onActivityResult reaches the
                // LINE result branch.
                startActivityForResult(LineLogin.getInstance(getApplicationContext()).login(getApplicationContext()), REQUEST_CODE_LINE);
            }
        }
    }

    private void successVerifyToken(String lineAccessToken) {
        Timber.d("successVerifyToken");
        runOnUiThread(()-> onVerifiedAccessToken(lineAccessToken));
    }

    private void onVerifiedAccessToken(String lineAccessToken) {
        saveLineAccessToken(lineAccessToken);
        loadWebUrl(true);
    }

    private void showProgressDialog(boolean setBackkeyFlag) {
        Timber.v("showProgressDialog called");
        final SolnoLiaDialog.Builder progressDialogBuilder = new SolnoLiaDialog.Builder(this);
        progressDialogBuilder.setType("fullscreen_progress");
        progressDialogBuilder.setCancelable(false);
        if (setBackkeyFlag) {
            progressDialogBuilder.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> handleProgressKeyEvent(dialogInterface, keyCode, keyEvent));
        }
        mProgressDialog = progressDialogBuilder.make();
        mProgressDialog.show();
    }

    /**
     * The back key only closes the progress dialog. The Activity stays open. Other keys pass
     * through.
     */
    private boolean handleProgressKeyEvent(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Timber.d("showProgressDialog KEYCODE_BACK called");
            dismissProgressDialog();
            return true;
        }
        return false;
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Timber.v("dismissProgressDialog called");
            mProgressDialog.dismiss();
        }
    }

    private void dismissNetworkErrorDialog() {
        Timber.v("dismissInstallGuideDialog called");
        if (mNetworkErrorDialog != null && mNetworkErrorDialog.isShowing()) {
            mNetworkErrorDialog.dismiss();
        }
    }


}
