package com.misalor.nuts.ui.webview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lge.securitychecker.SecurityCheckerCallbackIF;
import com.misalor.nuts.CordovaDashboardInterface;
import com.misalor.nuts.dashboard.web.CordovaWebInterface;
import com.misalor.nuts.registration.CordovaWebNetworkInterface;
import com.misalor.nuts.registration.NNetwork;
import com.misalor.nuts.security.MainLoaderInterface;
import com.misalor.nuts.security.module.SecurityModule;
import com.misalor.nuts.ui.base.BaseFragment;
import com.misalor.nuts.utils.IntentUtils;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;

import timber.log.Timber;

/**
 * The product web page that the dashboard hosts ("SolnoliaWebFragment"): the web app (the product
 * modules unpacked in files/www) in Cordova's web view, behind the same gate as the other web
 * screens. Its arguments say where to go: a state of the web app (EXTRA_SOLNOLIA_STATE_GO, with
 * EXTRA_PARAMS), for a product (EXTRA_PRODUCT_ID, EXTRA_DEVICE_TYPE), a script to run once the page
 * is loaded (EXTRA_INJECT_FUNCTION, unless it names a SolnoLiaWebAction), or a whole address
 * (EXTRA_URL).
 */
public class SolnoliaWebFragment extends BaseFragment {
    public static final String EXTRA_PRODUCT_ID = "com.misalor.nuts.ui.productmanage.EXTRA_PRODUCT_ID";
    public static final String EXTRA_DEVICE_TYPE = "com.misalor.nuts.ui.productmanage.EXTRA_DEVICE_TYPE";
    public static final String EXTRA_SOLNOLIA_FROM_WIDGET = "com.misalor.nuts.ui.productmanage.EXTRA_SOLNOLIA_FROM_WIDGET";

    private CordovaWebView appView;
    private String injectFunction;
    private boolean injected;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // Cordova reports "onPageFinished" through onMessage. This override catches it and still
        // passes every message on to super.
        CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(activity) {
            @Override
            public Object onMessage(String id, Object data) {
                if ("onPageFinished".equals(id)) {
                    onPageFinished();
                }
                return super.onMessage(id, data);
            }
        };
        // The plugin manager exists only after init, so onCordovaInit must come after it.
        appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        appView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        return appView.getView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments count as empty: no title, no script, and pageUrl adds only the
        // platform.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String title = args.getString(IntentUtils.EXTRA_TITLE);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (title != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(title);
        }
        String inject = args.getString(IntentUtils.EXTRA_INJECT_FUNCTION);
        // A name that SolnoLiaWebAction knows is never run as a script.
        if (inject != null && !inject.isEmpty() && SolnoLiaWebAction.getSolnoLiaWebAction(inject) == null) {
            injectFunction = inject;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        CordovaWebInterface webInterface = new CordovaDashboardInterface(activity, handler).getInterface();
        CordovaWebNetworkInterface networkInterface = new NNetwork(activity, handler).getInterface();
        // The page is loaded only from this callback. If the check fails, the fragment hides
        // without loading anything.
        SecurityModule.getInstance(activity).apply((result, mainLoader) -> onSecurityChecked(result, mainLoader, args));
        appView.handleResume(true);
        appView.getPluginManager().postMessage("setDashboardBridge", webInterface);
        appView.getPluginManager().postMessage("setNativeDataBridge", webInterface);
        appView.getPluginManager().postMessage("setNetworkBridge", networkInterface);
        appView.getPluginManager().postMessage("setArchNetworkBridge", networkInterface);
    }

    private void onSecurityChecked(SecurityCheckerCallbackIF.Result result, MainLoaderInterface mainLoader, Bundle args) {
        if (!SecurityCheckerCallbackIF.Result.SUCCESS.equals(result)) {
            Timber.e("SecurityChecker is not success. Result : %s ", result);
            hideFragment();
            return;
        }
        // EXTRA_URL, when given, wins over everything pageUrl would build.
        String url = args.getString(IntentUtils.EXTRA_URL);
        if (url == null) {
            url = pageUrl(mainLoader.getLaunchEntryPointPath(), args);
        }
        Timber.d("load url: %s", url);
        appView.loadUrl(url);
    }

    /** The web app's page with what it is to show as query parameters (as given, unencoded). */
    static String pageUrl(String entryPoint, Bundle args) {
        // Every part ends with "&" and "platform=android" closes the address, so it never ends in
        // "&". For example, entry point "index.html" with stateGo "S" and productId "P" gives
        // "index.html?webAction=goToState&stateGo=S&productId=P&platform=android". EXTRA_PARAMS
        // counts only together with a stateGo.
        StringBuilder url = new StringBuilder(entryPoint).append("?");
        String stateGo = args.getString(IntentUtils.EXTRA_SOLNOLIA_STATE_GO);
        if (stateGo != null && !stateGo.isEmpty()) {
            url.append("webAction=").append(SolnoLiaWebAction.GO_TO_STATE.getAction())
                    .append("&stateGo=").append(stateGo).append("&");
            String params = args.getString(IntentUtils.EXTRA_PARAMS);
            if (params != null) {
                url.append("params=").append(params).append("&");
            }
        }
        String productId = args.getString(EXTRA_PRODUCT_ID);
        if (productId != null) {
            url.append("productId=").append(productId).append("&");
        }
        String deviceType = args.getString(EXTRA_DEVICE_TYPE);
        if (deviceType != null) {
            url.append("deviceType=").append(deviceType).append("&");
        }
        return url.append("platform=android").toString();
    }

    /** Runs the script that the caller gave (a javascript: address), once, on the first loaded page. */
    private void onPageFinished() {
        // injected is set before loadUrl, so a page-finished report from the script itself does
        // not run it again.
        if (injectFunction != null && !injected && appView != null) {
            injected = true;
            appView.loadUrl(injectFunction);
        }
    }

    @Override
    public void onDestroyView() {
        if (appView != null) {
            appView.handleDestroy();
            // appView is null afterwards, so a late onPageFinished does nothing.
            appView = null;
        }
        super.onDestroyView();
    }
}
