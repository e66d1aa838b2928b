package com.misalor.nuts.ui.settings.appsettings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lge.securitychecker.SecurityCheckerCallbackIF;
import com.misalor.nuts.CordovaDashboardInterface;
import com.misalor.nuts.adapter.monitoring.MonitoringControl;
import com.misalor.nuts.dashboard.web.CordovaWebInterface;
import com.misalor.nuts.dashboard.web.utils.NotifyResultData;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.home.HomeUtils;
import com.misalor.nuts.home.IHomeComplete;
import com.misalor.nuts.ifttt.IftttIGeofenceInterface;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.npm.geofence.GeoFenceManager;
import com.misalor.nuts.registration.CordovaWebNetworkInterface;
import com.misalor.nuts.registration.NNetwork;
import com.misalor.nuts.security.MainLoaderInterface;
import com.misalor.nuts.security.module.SecurityModule;
import com.misalor.nuts.ui.webview.SolnoLiaWebAction;
import com.misalor.nuts.utils.InjectorUtils;

import io.reactivex.subjects.PublishSubject;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class GeoLocationWebActivity extends CordovaActivity {

    private static final String GOTO_NATIVE = "GOTO_NATIVE";
    // Interface for Geofencing
    private IftttIGeofenceInterface iftttIGeofenceInterface;
    private SolnoLiaWebAction webAction;
    private String stateGo;
    protected MainLoaderInterface mMainLoaderInterface;
    private PublishSubject<String> webViewStateListener = PublishSubject.create();
    private CordovaWebInterface mCordovaWebInterface;
    private CordovaWebNetworkInterface mCordovaWebNetworkInterface;
    private SharedPreferences sPrefs ;

    private HomeInfo mHomeInfo = null;

    private SolnoLiaDialog mFailDialog;

    private NNetwork mNNetwork;

    private WebViewState webViewState = WebViewState.NONE;

    private void onSecurityChecked(SecurityCheckerCallbackIF.Result result, MainLoaderInterface mainLoader) {
        Timber.d("MainActivity result : %s", result);
        Timber.d("SUCCESS result : %s", SecurityCheckerCallbackIF.Result.SUCCESS);
        if (result.equals(SecurityCheckerCallbackIF.Result.SUCCESS)) {
            mMainLoaderInterface = mainLoader;
            StringBuilder url = new StringBuilder();
            url.append(mMainLoaderInterface.getLaunchEntryPointPath());
            if (webAction != null) {
                url.append("?webAction=").append(webAction.getAction());
            }
            // The stateGo parameter is appended with "&", so it assumes webAction was non-null and
            // "?" was already written; GO_TO_STATE implies that.
            if (webAction == SolnoLiaWebAction.GO_TO_STATE && stateGo != null) {
                url.append("&stateGo=").append(stateGo);
            }
            // Appended with "&" after a webAction, otherwise with "?" to start the query
            // string.
            url.append(webAction != null ? "&" : "?").append("platform=android");

            Timber.d("load url: %s", url.toString());
            appView.loadUrl(url.toString());
        } else {
            Timber.e("SecurityChecker is not success. Result : %s ", result);
            // A failed security check closes this activity and every activity below it in the
            // task, not just this screen.
            finishAffinity();
        }

    }

    private void saveHomeInfo() {
        InjectorUtils.getHomeInfoRepository(getApplicationContext()).modifyHome(mHomeInfo, "area", (result, state) -> {
            onHomeInfoModified(result, state);
        });
    }

    private void showFailDialog() {
        mFailDialog = HomeUtils.showFailDialog(this);
    }


    private void onHomeInfoModified(boolean result, IHomeComplete.HomeInfoResult state) {
        if (result) {
            // Closing only after a successful save keeps the user on this screen to see the
            // failure dialog otherwise.
            finish();
        } else {
            // will show dialog
            runOnUiThread(() -> {
                showFailDialog();
            });
        }
    }



    private void loadWebView() {
        Timber.v("loadWebView called %s", webViewState);
        SecurityModule.getInstance(this).apply((result, mainLoader) -> {
            onSecurityChecked(result, mainLoader);
        });
    }

    private void modifyHome() {
        // Missing preference keys become empty strings, so the saved home never gets null location
        // fields from here.
        mHomeInfo.homeLocation = sPrefs.getString("HOME_LOCATION", "");
        mHomeInfo.homeLatLng = sPrefs.getString("userLocation", "");
        mHomeInfo.homeCityCode = sPrefs.getString("HOME_CITYCODE", "");
        // The repository call runs off the main thread; its callback can arrive on a worker
        // thread, hence runOnUiThread for the dialog.
        AsyncTask.execute(() -> saveHomeInfo());

    }

    private void updateAddress() {
        // Without a HOME_INFO extra there is nothing to save, so the screen simply closes.
        if (mHomeInfo != null) {
            modifyHome();
        } else {
            finish();
        }
    }

    private void updateCityCode(@NotNull Location location) {
        String lat = location.getLatitude()+"";
        String lng = location.getLongitude()+"";
        // The API key passed for the lookup is empty.
        String apikey = "";
        GeoLocationUtils.updateCityCode(this, lat, lng, apikey, new CityCodeListener() {
            @Override
            public void onError(Throwable throwable) {
                // A city code lookup failure does not stop the flow; the home is still saved with
                // whatever values the preferences already hold.
                updateAddress();
            }

            @Override
            public void onSuccess(String cityCode, String homeLocation) {
                // Both values are written before updateAddress(), because modifyHome() reads them
                // back from the same preferences.
                sPrefs.edit().putString("HOME_LOCATION", homeLocation).apply();
                sPrefs.edit().putString("HOME_CITYCODE", cityCode).apply();
                updateAddress();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    enum WebViewState {
        NONE,       // Web view start state
        LOADED,     // Web view has been loaded
        WAIT_CLEAR_RESOURCE,
        WAIT_RELOAD
    }

    @SuppressLint("HandlerLeak")
    final Handler mCordovaInterfaceHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // 1000: web view state change message
            if (msg.what == 1000) {
                NotifyResultData result = (NotifyResultData) msg.obj;
                webViewStateListener.onNext(result.getStateName());

                // The web view is hidden in init() and first shown here, once the page reports a
                // state change.
                appView.getView().setVisibility(View.VISIBLE);

                Timber.d("[msg >> STATE_CHANGE_MESSAGE] %s", result.getStateName());
                // When the web page hands control back to native code, the stored location is
                // resolved to a city code before the home record is saved.
                if (GOTO_NATIVE.equalsIgnoreCase(result.getStateName())) {
                    Timber.d("Received message GOTO_NATIVE");
                    String locStr = sPrefs.getString("userLocation", "");
                    try {
                        // userLocation is expected as "lat,lng", e.g. "37.5,127.0" gives latitude
                        // 37.5 and longitude 127.0; a missing comma or non-numeric part throws and
                        // ends the activity.
                        String[] latLong = locStr.split(",");
                        // The provider name given to Location is just the raw preference string;
                        // only the coordinates set below are used.
                        Location location = new Location(locStr);
                        location.setLatitude(Double.parseDouble(latLong[0]));
                        location.setLongitude(Double.parseDouble(latLong[1]));
                        updateCityCode(location);
                    }catch(Exception e) {
                        Timber.e(e);
                        GeoLocationWebActivity.this.finish();
                    }
                }
            }
        }
    };

    /**
     * The page load is requested through the asynchronous security check, and the bridges are
     * posted right after, without waiting for that check.
     */
    private void webViewLoad() {
        loadWebView();
        appView.handleResume(true);
        appView.getPluginManager().postMessage("setDashboardBridge", mCordovaWebInterface);
        appView.getPluginManager().postMessage("setNativeDataBridge", mCordovaWebInterface);
        appView.getPluginManager().postMessage("setNetworkBridge", mCordovaWebNetworkInterface);
        appView.getPluginManager().postMessage("setArchNetworkBridge",mCordovaWebNetworkInterface);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void init() {

        Timber.v("init called");

        super.init();

        if (appView != null && appView.isInitialized()) {
            Timber.d("cordova Dashboard interface initil");
            // Kept invisible until the first state change message so the page is not shown half
            // loaded.
            appView.getView().setVisibility(View.INVISIBLE);
            CordovaDashboardInterface mCordovaDashboardInterface = new CordovaDashboardInterface(this, mCordovaInterfaceHandler);
            mCordovaWebInterface = mCordovaDashboardInterface.getInterface();
            mNNetwork = new NNetwork(this, mCordovaInterfaceHandler);
            mCordovaWebNetworkInterface = mNNetwork.getInterface();
        }
    }

    /**
     * start Geo-Fencing
     */
    public void initGeofencing() {
        // Interface for Geofencing
        if (iftttIGeofenceInterface == null) {
            // Created once and reused, so repeated calls register the same instance.
            iftttIGeofenceInterface = new IftttIGeofenceInterface(this, this);
        }
        GeoFenceManager.registerIGeofenceInterface(iftttIGeofenceInterface);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (iftttIGeofenceInterface != null) {
            //Forward Result To Geofence Module
            iftttIGeofenceInterface.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.v("onCreate called");

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give null here; onSecurityChecked then leaves out the webAction and
            // stateGo parameters.
            webAction = SolnoLiaWebAction.getSolnoLiaWebAction(intent.getStringExtra("com.misalor.nuts.ui.productmanage.EXTRA_INJECT_FUNCTION"));
            stateGo = intent.getStringExtra("com.misalor.nuts.ui.productmanage.EXTRA_SOLNOLIA_STATE_GO");

            if (intent.hasExtra("HOME_INFO")) {
                mHomeInfo = (HomeInfo) intent.getSerializableExtra("HOME_INFO");
            }
        }

        sPrefs = InjectorUtils.getPrivateSharedPreference(getApplicationContext());
        init();
        // Geofencing is registered before the page loads so permission and activity results can be
        // forwarded to it.
        initGeofencing();
        webViewLoad();
    }

    @Override
    public void onDestroy() {
        Timber.v("onDestroy called");

        // make sure dialog is dismissed
        HomeUtils.dismissFailDialog(mFailDialog);

        // Monitoring is restarted on exit only for a logged-in user.
        if (LoginUtils.loginCompleted(this)) {
            MonitoringControl monitoringControl = MonitoringControl.getInstance(this);
            monitoringControl.amazonStartMonitoring();
        }

        // Paired with the registration in initGeofencing(); unregistered before the base class
        // tears down.
        GeoFenceManager.unregisterIGeofenceInterface();

        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {

        Timber.v("onMessage %s called, webViewState %s.", id, webViewState.name());

        // While waiting for a reload, every message is consumed here and not passed to the base
        // class; an existing view is resumed, otherwise the view is initialized again.
        if (webViewState == WebViewState.WAIT_RELOAD) {
            if (appView != null) {
                appView.handleResume(true);
            } else {
                init();
            }

            return null;
        }

        // onPageFinished marks the page loaded unless resources are still being cleared.
        if (webViewState != WebViewState.WAIT_CLEAR_RESOURCE && "onPageFinished".equals(id)) {
            webViewState = WebViewState.LOADED;
        }

        return super.onMessage(id, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (iftttIGeofenceInterface != null) {
            iftttIGeofenceInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
