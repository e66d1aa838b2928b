package com.misalor.nuts.dashboard.web;

import android.app.Activity;
import android.os.Handler;

import com.misalor.nuts.dashboard.web.utils.NotifyResultData;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.IntentUtils;

/**
 * The bridge between the app and its web app: the screens that the menus ask for, which are either
 * the app's own (hosted by the dashboard) or states of the web app; and the web app's state changes
 * and the values it hands to the app, which the Cordova plugins pass on from the page.
 */
public class CordovaWebInterface {
    static final String STATE_MODE_VIEW = "GIF_CEN01_ModeView";
    static final String STATE_WARRANTY = "WARRANTY_SERVICE";
    static final String STATE_AMAZON_DRS = "AMAZON_DRS";
    static final String STATE_IFTTT = "IFTTT";
    static final String STATE_HIDDEN_CUSTOM_PUSH = "HIDDEN_CUSTOM_PUSH";
    static final String STATE_APP_INFO_AND_POLICY = "APP_INFO_AND_POLICY";
    static final String STATE_CIC = "CIC";
    static final String STATE_PANEL_SETTING = "PANEL_SETTING";
    public static final String STATE_SDS_PRODUCT_LIST = "SDS_PRODUCT_LIST";
    /**
     * Message code the screen's handler reads as a web app state change. The message's object is a
     * NotifyResultData holding the state's name.
     */
    static final int MSG_STATE_CHANGE = 1000;

    private final Activity activity;
    private final Handler handler;

    public CordovaWebInterface(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /** The web app went to a state: message 1000 of the screen's handler. */
    public void notifyStateChange(String state) {
        // Posted through the handler rather than acted on here, so the screen handles the change
        // on the handler's own thread, whatever thread the plugin calls from.
        handler.obtainMessage(MSG_STATE_CHANGE, new NotifyResultData(state)).sendToTarget();
    }

    /** Keeps a value that the web app hands to the app (such as "userLocation") in the private preferences. */
    public void setNativeData(String key, String value) {
        // apply() writes in the background. A later value for the same key replaces the earlier
        // one, and a null value removes the key.
        InjectorUtils.getPrivateSharedPreference(activity).edit().putString(key, value).apply();
    }

    /** Opens the web app at a state. */
    public void goWebAppState(String state) {
        IntentUtils.actionWebIntentGoState(activity, state);
    }

    /**
     * The dashboard hosts the app's own screens and picks the one to show by this name.
     */
    private void openDashboardScreen(String name) {
        activity.startActivity(FragmentIntentUtils.getDashboardFragmentIntent(activity, name));
    }

    public void onActionModeViewPage() {
        goWebAppState(STATE_MODE_VIEW);
    }

    public void onActionProductManage() {
        openDashboardScreen("productManageFragment");
    }

    public void onActionPushSetting() {
        openDashboardScreen("PushSettingActivity");
    }

    public void onActionVoiceAssistantPage() {
        IntentUtils.actionGoogleAssistant(activity);
    }

    public void onActionGoWarrantyPage() {
        goWebAppState(STATE_WARRANTY);
    }

    public void onActionGoAmazonDRS() {
        goWebAppState(STATE_AMAZON_DRS);
    }

    public void onActionGoIFTTTPage() {
        goWebAppState(STATE_IFTTT);
    }

    public void onActionGoHiddenCustomPushPage() {
        goWebAppState(STATE_HIDDEN_CUSTOM_PUSH);
    }

    public void onActionAppInfoAndPolicy() {
        goWebAppState(STATE_APP_INFO_AND_POLICY);
    }

    public void onActionCicPage() {
        goWebAppState(STATE_CIC);
    }

    public void onActionPanelSetting() {
        goWebAppState(STATE_PANEL_SETTING);
    }

    public void onActionSDSProductList() {
        goWebAppState(STATE_SDS_PRODUCT_LIST);
    }

    /** Asks with the given texts, then signs out. */
    public void onActionLogout(String title, String message, String cancel, String ok) {
        // The cancel button has no listener, so it only closes the dialog. Sign-out starts only
        // from the ok button.
        new SolnoLiaDialog.Builder(activity)
                .setType("common")
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancel, null)
                .setPositiveButton(ok, (dialog, which) -> LoginUtils.nativeLogout(activity, true,
                        new LoginUtils.LogoutCallback() {
                            @Override
                            public void logoutStart() {
                            }

                            // The login screen is started on the UI thread, whatever thread
                            // logoutEnd is called on. Because logoutStart does nothing, the screen
                            // stays as it is until the sign-out ends.
                            @Override
                            public void logoutEnd() {
                                activity.runOnUiThread(() -> LoginUtils.startLoginActivityWithFinish(activity, false));
                            }
                        }))
                .show();
    }
}
