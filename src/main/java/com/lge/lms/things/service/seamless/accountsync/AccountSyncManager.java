package com.lge.lms.things.service.seamless.accountsync;

import android.content.Context;
import android.text.TextUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.URLServiceSubscription;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.AccountType;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkUtils;
import com.lge.lms.things.service.smarttv.remote.TvCommonApi;
import com.lge.lms.things.service.smarttv.remote.TvCommonProxy;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class AccountSyncManager {
    public final static String TAG = "AccountSyncManager";
    public final static String SERVICE_CODE = "SVC202";

    private final static String TAG_REGISTER_TOKEN = "register_token";
    private final static String TAG_GET_DEVICE_AUTH = "getDeviceAuthenticationStatus";
    private final static String TAG_GET_DEVICE_UUID = "getDeviceUuid";
    private final static String TAG_REGISTER_TOKEN2 = "requestRegisterToken2";
    private final static String TAG_GET_DEVICE_AUTH2 = "getDeviceAuthenticationStatus2";
    private final static String TAG_UPDATE_DEVICE_NAME = "updateDeviceName";
    private final static String TAG_GET_ACCOUNTINFO_LIST = "getAccountInfoList";

    private final static String NAME_DEVICE_SDX = "webOS TV";

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static AccountSyncManager sInstance = new AccountSyncManager();

    /**
     * These fields hold the one background status subscription. They are shared by all calls on
     * the singleton and cleared whenever it is cancelled or completes.
     */
    private ServiceCommand<ResponseListener<Object>> mAuthRquest = null;
    private ConnectableDevice mAuthDevice = null;

    private AccountSyncManager() {
    }

    public static AccountSyncManager getInstance() {
        return sInstance;
    }

    public interface IAccountSyncManager {
        void onResult(boolean result, ControlReason reason);
    }

    @SuppressWarnings("unchecked")
    private boolean requestSSG(ConnectableDevice device, String url, JSONObject payload, ResponseListener<Object> listener) {
        if (device == null || url == null || payload == null || listener == null) {
            CLog.w(TAG, "requestSSG null parameter");
            return false;
        }

        // The SSG calls go only through the service named "webOS TV". A device without it, or
        // whose service of that name is not a WebOSTVService, makes the call return false and no
        // callback will come.
        DeviceService deviceService = device.getServiceByName(NAME_DEVICE_SDX);
        WebOSTVService webOSTVService = null;
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return false;
        }

        // The reply arrives later through the listener. A true return only means the request was
        // handed to the service.
        webOSTVService.requestSSG(url, payload, listener);
        return true;
    }

    @SuppressWarnings("unchecked")
    private ServiceCommand<ResponseListener<Object>> subscribeSSG(ConnectableDevice device, String url, JSONObject payload, ResponseListener<Object> listener) {
        if (device == null || url == null || payload == null || listener == null) {
            CLog.w(TAG, "subscribeSSG null parameter");
            return null;
        }

        DeviceService deviceService = device.getServiceByName(NAME_DEVICE_SDX);
        WebOSTVService webOSTVService = null;
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeSSG webOSTVService is null");
            return null;
        }

        // Returns null when there is no suitable service. The caller stores whatever is returned
        // as the active subscription.
        return webOSTVService.subscribeSSG(url, payload, listener);
    }

    @SuppressWarnings("unchecked")
    private void unsubscribe(ConnectableDevice device, ServiceCommand<ResponseListener<Object>> request) {
        if (device == null || request == null) {
            CLog.w(TAG, "unsubscribe null parameter");
            return;
        }

        DeviceService deviceService = device.getServiceByName(NAME_DEVICE_SDX);
        WebOSTVService webOSTVService = null;
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "unsubscribe webOSTVService is null");
            return;
        }

        // Commands returned by subscribeSSG are unsubscribed as URL subscriptions.
        webOSTVService.unsubscribe((URLServiceSubscription) request);
    }

    private boolean getDeviceAuthenticationStatus(ControlHandler control, ConnectableDevice device, boolean isSync) {
        if (control.isCanceled()) {
            return false;
        }

        try {
            // A pending background status subscription is cancelled first, so it cannot fire a
            // retry while this foreground check is running.
            if (mAuthDevice != null && mAuthRquest != null) {
                unsubscribe(mAuthDevice, mAuthRquest);
                mAuthDevice = null;
                mAuthRquest = null;
            }

            JSONObject payload = GetDeviceAuthenticationStatus.Request.getJson();

            // The flag is reset to false before sending. A timeout, an error, or an unparsable
            // reply therefore all read back as failure; only the success callback sets it to true.
            control.setData("result", false);

            boolean res = requestSSG(device, GetDeviceAuthenticationStatus.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDeviceAuthenticationStatus onSuccess: " + object);
                    }

                    try {
                        GetDeviceAuthenticationStatus.Response response = GetDeviceAuthenticationStatus.Response.create((JSONObject) object);

                        if (response != null && response.result == true) {
                            control.setData("result", true);
                            control.setData(GetDeviceAuthenticationStatus.IS_DEVICE_AUTHENTICATED, response.isDeviceAuthenticated);
                            control.setData(GetDeviceAuthenticationStatus.PROVISIONING_COMPLETED, response.provisioningCompleted);
                        }

                        control.notifyPrepare(TAG_GET_DEVICE_AUTH);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        control.notifyPrepare(TAG_GET_DEVICE_AUTH);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDeviceAuthenticationStatus onError: " + error);
                    }

                    control.notifyPrepare(TAG_GET_DEVICE_AUTH);
                }
            });

            if (res == false) {
                CLog.d(TAG, "getDeviceAuthenticationStatus fail: " + device);
                return false;
            }

            // Blocks this thread for up to 30 s until a callback calls notifyPrepare with the same
            // tag. Every callback path, including the exception paths, notifies, so the wait only
            // runs to the timeout when the TV never answers.
            control.waitPrepare(30000L, TAG_GET_DEVICE_AUTH);

            // This cast cannot see null because the flag was set to false before the request.
            boolean result = (Boolean) control.getData("result");
            boolean isCanceled = control.isCanceled();

            // Cancellation is checked after the wait, so a cancel during the wait discards any
            // answer that arrived.
            if (isCanceled)
            {
                return false;
            }

            if (result == true) {
                boolean isDeviceAuthenticated = (Boolean) control.getData(GetDeviceAuthenticationStatus.IS_DEVICE_AUTHENTICATED);
                boolean provisioningCompleted = (Boolean) control.getData(GetDeviceAuthenticationStatus.PROVISIONING_COMPLETED);

                // Sync-only devices need only authentication. Other devices must also report
                // provisioning completed, so authenticated with provisioning still pending returns
                // false here.
                if (isSync) {
                    return isDeviceAuthenticated;
                }

                return isDeviceAuthenticated && provisioningCompleted;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    private boolean getDeviceAuthenticationStatus2(ControlHandler control, ConnectableDevice device, boolean checkGeneralTerms, boolean checkAdditionalData) {
        if (control.isCanceled()) {
            return false;
        }

        try {
            if (mAuthDevice != null && mAuthRquest != null) {
                unsubscribe(mAuthDevice, mAuthRquest);
                mAuthDevice = null;
                mAuthRquest = null;
            }

            JSONObject payload = GetDeviceAuthenticationStatus2.Request.getJson();

            control.setData("result", false);

            boolean res = requestSSG(device, GetDeviceAuthenticationStatus2.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDeviceAuthenticationStatus2 onSuccess: " + object);
                    }

                    try {
                        GetDeviceAuthenticationStatus2.Response response = GetDeviceAuthenticationStatus2.Response.create((JSONObject) object);

                        // Unlike the other replies, returnValue is not checked. Any non-null
                        // parsed reply counts as a result, and both consent flags then default to
                        // false if the header is absent.
                        if (response != null) {
                            control.setData("result", true);
                            control.setData(GetDeviceAuthenticationStatus2.IS_GENERAL_TERMS_ALLOWED, response.isGeneralTermsAllowed);
                            control.setData(GetDeviceAuthenticationStatus2.IS_ADDITIONAL_DATA_ALLOWED, response.isAdditionalDataAllowed);
                        }

                        control.notifyPrepare(TAG_GET_DEVICE_AUTH2);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        control.notifyPrepare(TAG_GET_DEVICE_AUTH2);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDeviceAuthenticationStatus2 onError: " + error);
                    }

                    control.notifyPrepare(TAG_GET_DEVICE_AUTH2);
                }
            });

            if (res == false) {
                CLog.d(TAG, "getDeviceAuthenticationStatus2 fail: " + device);
                return false;
            }

            control.waitPrepare(30000L, TAG_GET_DEVICE_AUTH2);

            boolean result = (Boolean) control.getData("result");
            boolean isCanceled = control.isCanceled();

            if (isCanceled) {
                return false;
            }

            if (result == true) {
                boolean isGeneralTermsAllowed = (Boolean) control.getData(GetDeviceAuthenticationStatus2.IS_GENERAL_TERMS_ALLOWED);
                boolean isAdditionalDataAllowed = (Boolean) control.getData(GetDeviceAuthenticationStatus2.IS_ADDITIONAL_DATA_ALLOWED);

                // Worked cases. With checkGeneralTerms true and checkAdditionalData false, the
                // result is the general-terms flag. With false and true, it is the additional-data
                // flag. With both true, it is their AND. With both false, any parsed reply returns
                // true.
                if (checkGeneralTerms) {
                    result = isGeneralTermsAllowed;
                }

                if (checkAdditionalData) {
                    // The additional-data flag can only turn a true result false, never the
                    // reverse.
                    if (result) {
                        result = isAdditionalDataAllowed;
                    }
                }

                return result;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    private String getDeviceUuid(ControlHandler control, ConnectableDevice device) {
        if (control.isCanceled()) {
            return null;
        }

        try {
            JSONObject payload = GetDeviceUuid.Request.getJson();

            control.setData("result", false);

            boolean res = requestSSG(device, GetDeviceUuid.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDeviceUuid onSuccess: " + object);
                    }

                    try {
                        GetDeviceUuid.Response response = GetDeviceUuid.Response.create((JSONObject) object);

                        if (response != null && response.result) {
                            control.setData("result", true);

                            control.setData(GetDeviceUuid.DEVICE_UUID, response.deviceUuid);
                        }

                        control.notifyPrepare(TAG_GET_DEVICE_UUID);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        control.notifyPrepare(TAG_GET_DEVICE_UUID);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDeviceUuid onError: " + error);
                    }

                    control.notifyPrepare(TAG_GET_DEVICE_UUID);
                }
            });

            if (res == false) {
                CLog.d(TAG, "getDeviceUuid fail: " + device);
                return null;
            }

            control.waitPrepare(30000L, TAG_GET_DEVICE_UUID);

            boolean result = (Boolean) control.getData("result");
            boolean isCanceled = control.isCanceled();

            if (isCanceled) {
                return null;
            }

            if (result == true) {
                return (String) control.getData(GetDeviceUuid.DEVICE_UUID);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

    private void requestLaunch(ConnectableDevice device) {
        try {
            JSONObject payload = Launch.Request.getJson();

            requestSSG(device, Launch.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestLaunch onSuccess: " + object);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestLaunch onError: " + error);
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void requestLaunch2(ConnectableDevice device, boolean generalTerms) {
        try {
            JSONObject payload = Launch2.Request.getJson(generalTerms);

            requestSSG(device, Launch2.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestLaunch2 onSuccess: " + object);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestLaunch2 onError: " + error);
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private boolean requestRegisterToken(ControlHandler control, ConnectableDevice device, String userId, String userNo, String countryCode, String empToken) {
        if (control.isCanceled()) {
            return false;
        }

        try
        {
            JSONObject payload = RegisterToken.Request.getJson(userId, userNo, countryCode, empToken);

            control.setData("result", false);

            boolean res = requestSSG(device, RegisterToken.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestRegisterToken onSuccess: " + object);
                    }
                    try
                    {
                        RegisterToken.Response response = RegisterToken.Response.create((JSONObject) object);
                        if (response != null) {
                            if (response.result)
                            {
                                control.setData("result", true);
                            }
                        }

                        control.notifyPrepare(TAG_REGISTER_TOKEN);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        control.notifyPrepare(TAG_REGISTER_TOKEN);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestRegisterToken onError: " + error);
                    }

                    control.notifyPrepare(TAG_REGISTER_TOKEN);
                }
            });

            if (res == false) {
                CLog.d(TAG, "requestSSG fail: " + device);
                return false;
            }

            control.waitPrepare(30000L, TAG_REGISTER_TOKEN);

            boolean result = (Boolean) control.getData("result");
            boolean isCanceled = control.isCanceled();

            if (isCanceled)
            {
                return false;
            }

            return result;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    private boolean requestRegisterToken2(ControlHandler control, ConnectableDevice device, String userId, String empToken, String uid, String deviceId, String countryCode, String accountType,
                                          boolean isAliasName, String aliasName) {
        if (control.isCanceled()) {
            return false;
        }

        try
        {
            JSONObject payload = RegisterToken2.Request.getJson(userId, empToken, uid, deviceId, countryCode, accountType, isAliasName, aliasName);

            control.setData("result", false);

            boolean res = requestSSG(device, RegisterToken2.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestRegisterToken2 onSuccess: " + object);
                    }

                    try
                    {
                        RegisterToken.Response response = RegisterToken.Response.create((JSONObject) object);
                        if (response != null) {
                            if (response.result)
                            {
                                control.setData("result", true);
                            }
                        }

                        control.notifyPrepare(TAG_REGISTER_TOKEN2);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        control.notifyPrepare(TAG_REGISTER_TOKEN2);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestRegisterToken2 onError: " + error);
                    }

                    control.notifyPrepare(TAG_REGISTER_TOKEN2);
                }
            });

            if (res == false) {
                CLog.d(TAG, "requestRegisterToken2 fail: " + device);
                return false;
            }

            control.waitPrepare(30000L, TAG_REGISTER_TOKEN2);

            boolean result = (Boolean) control.getData("result");
            boolean isCanceled = control.isCanceled();

            if (isCanceled) {
                return false;
            }

            return result;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    private boolean updateDeviceName(ControlHandler control, ConnectableDevice device, String userId, String aliasName) {
        if (control.isCanceled()) {
            return false;
        }

        try
        {
            JSONObject payload = UpdateDeviceName.Request.getJson(userId, aliasName);

            control.setData("result", false);

            boolean res = requestSSG(device, UpdateDeviceName.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "updateDeviceName onSuccess: " + object);
                    }

                    try
                    {
                        RegisterToken.Response response = RegisterToken.Response.create((JSONObject) object);
                        if (response != null) {
                            if (response.result)
                            {
                                control.setData("result", true);
                            }
                        }

                        control.notifyPrepare(TAG_UPDATE_DEVICE_NAME);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        control.notifyPrepare(TAG_UPDATE_DEVICE_NAME);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "updateDeviceName onError: " + error);
                    }

                    control.notifyPrepare(TAG_UPDATE_DEVICE_NAME);
                }
            });

            if (res == false) {
                CLog.d(TAG, "updateDeviceName fail: " + device);
                return false;
            }

            control.waitPrepare(30000L, TAG_UPDATE_DEVICE_NAME);

            boolean result = (Boolean) control.getData("result");
            boolean isCanceled = control.isCanceled();

            if (isCanceled)
            {
                return false;
            }

            return result;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    private GetAccountInfoList.Response getAccountInfoList(ControlHandler control, ConnectableDevice device) {
        if (control.isCanceled()) {
            return null;
        }

        try {
            JSONObject payload = GetDeviceUuid.Request.getJson();

            control.setData("result", false);

            boolean res = requestSSG(device, GetAccountInfoList.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getAccountInfoList onSuccess: " + object);
                    }

                    try {
                        GetAccountInfoList.Response response = GetAccountInfoList.Response.create((JSONObject) object);

                        if (response != null && response.returnValue) {
                            control.setData("result", true);
                            control.setData(GetAccountInfoList.RESPONSE, response);
                        }

                        control.notifyPrepare(TAG_GET_ACCOUNTINFO_LIST);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        control.notifyPrepare(TAG_GET_ACCOUNTINFO_LIST);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getAccountInfoList onError: " + error);
                    }

                    control.notifyPrepare(TAG_GET_ACCOUNTINFO_LIST);
                }
            });

            if (res == false) {
                CLog.d(TAG, "getAccountInfoList fail: " + device);
                return null;
            }

            // The account list gets a shorter wait, 10 s, than the other TV calls.
            control.waitPrepare(10000L, TAG_GET_ACCOUNTINFO_LIST);

            boolean result = (Boolean) control.getData("result");
            boolean isCanceled = control.isCanceled();

            if (isCanceled) {
                return null;
            }

            if (result) {
                return (GetAccountInfoList.Response) control.getData(GetAccountInfoList.RESPONSE);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Runs synchronously on the caller's thread. Each TV step can block up to 30 s, so this must
     * not be called on the main thread. The listener is called exactly once on every path when it
     * is non-null.
     */
    public void syncAccount(final ControlHandler control, final Context context, final ConnectableDevice device, boolean isShowTerm, final boolean isSupportAISpeaker, final int requestType, final String aliasName, final IAccountSyncManager listener) {
        if (control == null || device == null) {
            CLog.e(TAG, "syncAccount null parameter device: " + device);

            if (listener != null) {
                listener.onResult(false, ControlReason.NOT_AVAILABLE);
            }

            return;
        }

        // With the feature switched off in config, nothing is sent to the TV, and the listener
        // gets NOT_AVAILABLE.
        if(!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "syncAccount disabled andon feature");
            }
            if (listener != null) {
                listener.onResult(false, ControlReason.NOT_AVAILABLE);
            }
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncAccount device: " + device.getFriendlyName() + ", isShowTerm: " + isShowTerm + ", isSupportAISpeaker: " + isSupportAISpeaker + ", requestType:  " + requestType + ", alias: " + aliasName);
        }

        ThingsAccount account = AccountManager.getInstance().getAccount(AccountType.SOLNOLIA);
        // Only a logged-in account of this type can be synced.
        if (account == null || account.getAccountStatus() != AccountStatus.LOGIN) {
            CLog.e(TAG, "syncAccount not login: " + device);

            if (listener != null) {
                listener.onResult(false, ControlReason.LOGIN_FAIL);
            }

            return;
        }

        String email = account.getDisplayName();
        String empToken = account.getUserNo();
        String countryCode = account.getCountryCode();

        String token = AccountManager.getInstance().getAccessToken(AccountType.SOLNOLIA);

        account.getUserType();

        // Display name, user number, country code and access token are all required. Any null
        // reports LOGIN_FAIL before any request reaches the TV.
        if (email == null || empToken == null || countryCode == null || token == null) {
            CLog.e(TAG, "syncAccount token fail: " + device);

            if (listener != null) {
                listener.onResult(false, ControlReason.LOGIN_FAIL);
            }

            return;
        }

        boolean isSyncOnly = ConnectSdkUtils.isAccountSyncOnly(device);

        // requestType 2: account sync for the AI speaker
        if (requestType == 2) {
            // AI speaker sync is accepted only on sync-only devices.
            if (!isSyncOnly) {
                CLog.e(TAG, "syncAccount REQUEST_TYPE_ACCOUNT_AISPEAKER not supported: " + device);

                if (listener != null) {
                    listener.onResult(false, ControlReason.NOT_SUPPORTED_CONTROL);
                }

                return;
            }

            // The AI speaker path checks only additional-data consent. Only the device name is
            // updated; no token is registered.
            boolean result = getDeviceAuthenticationStatus2(control, device, false, true);

            if (!result) {
                CLog.e(TAG, "syncAccount getDeviceAuthenticationStatus2 fail: " + device);

                // Opens the TV terms screen in the additional-data context.
                if (isShowTerm) {
                    requestLaunch2(device, false);
                }

                if (listener != null) {
                    listener.onResult(false, ControlReason.ACCESS_DENIED);
                }

                return;
            }

            result = updateDeviceName(control, device, email, aliasName);

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "syncAccount updateDeviceName: " + result);
            }

            if (listener != null) {
                listener.onResult(result, result ? ControlReason.SUCCESS : ControlReason.DEVICE_NOT_RESPONSE);
            }

            return;
        }

        boolean result = getDeviceAuthenticationStatus(control, device, isSyncOnly);

        // Sync-only devices go through two checks: authentication from the first call, then
        // general-terms consent from the header call. A failed first check reports AUTH_FAIL
        // without offering the terms screen.
        if (isSyncOnly) {
            if (!result) {
                if (listener != null) {
                    listener.onResult(false, ControlReason.AUTH_FAIL);
                }

                return;
            }

            result = getDeviceAuthenticationStatus2(control, device, true, false);
        }

        if (!result) {
            CLog.e(TAG, "syncAccount getDeviceAuthenticationStatus fail: " + device);

            // When asked, the EULA app is opened on the TV so the user can accept. Sync-only
            // devices get the general-terms screen, and others get the additional-data screen. The
            // launch is not awaited, and the result is still ACCESS_DENIED.
            if (isShowTerm) {
                if (!isSyncOnly) {
                    requestLaunch(device);
                } else {
                    requestLaunch2(device, true);
                }
            }

            if (listener != null) {
                listener.onResult(false, ControlReason.ACCESS_DENIED);
            }

            return;
        }

        // The TV's uuid is needed for the server uid lookup; a null uuid means the TV did not
        // answer or returned a false returnValue.
        final String deviceUuid = getDeviceUuid(control, device);
        if (deviceUuid == null) {
            CLog.e(TAG, "syncAccount getDeviceUuid fail: " + device);

            if (listener != null) {
                listener.onResult(false, ControlReason.SERVER_ERROR);
            }

            return;
        }

        // The uid, country code and account type sent to the TV come from this server lookup, not
        // from the local account. A lookup without a uid stops the sync.
        AccountSyncUtil.UidInfo uidInfo = AccountSyncUtil.getUidInfo(countryCode, token, deviceUuid);
        if (uidInfo == null || uidInfo.uid == null) {
            CLog.e(TAG, "syncAccount getUidInfo fail: " + device);

            if (listener != null) {
                listener.onResult(false, ControlReason.SERVER_ERROR);
            }

            return;
        }

        // the alias is sent only for AI speaker support and a requestType other than 1
        result = requestRegisterToken2(control, device, email, empToken, uidInfo.uid, deviceUuid, uidInfo.countryCode, uidInfo.accountType, isSupportAISpeaker && requestType != 1, aliasName);

        if (!result) {
            CLog.e(TAG, "syncAccount requestRegisterToken2 fail: " + device);

            if (listener != null) {
                listener.onResult(false, ControlReason.SERVER_ERROR);
            }

            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncAccount success: " + device);
        }

        if (listener != null) {
            listener.onResult(true, ControlReason.SUCCESS);
        }
    }

    public void syncAccountBackground(ControlHandler control, final Context context, final ConnectableDevice device, final boolean isSupportAISpeaker, final int requestType, IAccountSyncManager listener) {
        if (control == null || device == null) {
            CLog.e(TAG, "syncAccountBackground null parameter device: " + device);

            if (listener != null) {
                listener.onResult(false, ControlReason.UNKNOWN);
            }

            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncAccountBackground device: " + device.getFriendlyName());
        }

        // Background sync never opens the terms screen on the TV (isShowTerm is false) and always
        // uses the alias "TV".
        syncAccount(control, context, device, false, isSupportAISpeaker, requestType, "TV", new IAccountSyncManager() {
            @Override
            public void onResult(boolean result, ControlReason reason) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "syncAccountBackground onResult result: " + result + ", reason: " + reason);
                }

                // ACCESS_DENIED means the user has not accepted the required terms on the TV. The
                // caller is told SUCCESS at once. The sync is then retried in the background once
                // the subscription sees the device become authenticated and provisioned. The retry
                // runs under a new ControlHandler and has no listener, so its outcome is only
                // logged.
                if (reason == ControlReason.ACCESS_DENIED) {
                    getDeviceAuthenticationStatus(device, new IResult() {
                        @Override
                        public void onResult(boolean isAllowed) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "syncAccountBackground getDeviceAuthenticationStatus onResult result: " + isAllowed);
                            }

                            if (isAllowed) {
                                ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                                    @Override
                                    public void request(ControlHandler control) {
                                        syncAccount(control, context, device, false, isSupportAISpeaker, requestType, "TV", null);
                                    }

                                    @Override
                                    public void onResponse(String tag, ControlReason reason, Object ret) {

                                    }
                                });
                            }
                        }
                    });

                    if (listener != null) {
                        listener.onResult(true, ControlReason.SUCCESS);
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(result, reason);
                    }
                }
            }
        });
    }

    interface IResult {
        void onResult(boolean isAllowed);
    }

    /**
     * Starts a subscription rather than a one-shot request, so the TV keeps sending status updates
     * until the user finishes on the TV. The listener gets true once, when a status reports both
     * authenticated and provisioned. It gets false on any error. Updates that are not yet complete
     * are ignored and nothing is reported for them.
     */
    final void getDeviceAuthenticationStatus(ConnectableDevice device, IResult listener) {
        try {
            if (mAuthDevice != null && mAuthRquest != null) {
                unsubscribe(mAuthDevice, mAuthRquest);
                mAuthDevice = null;
                mAuthRquest = null;
            }

            JSONObject payload = GetDeviceAuthenticationStatus.Request.getJson();

            // The device is stored before subscribing so that the success callback, which may
            // arrive later on another thread, can find it and unsubscribe. Only one such
            // subscription is tracked at a time; any earlier one was dropped above.
            mAuthDevice = device;
            mAuthRquest = subscribeSSG(device, GetDeviceAuthenticationStatus.URL, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDeviceAuthenticationStatus onSuccess: " + object);
                    }

                    try {
                        GetDeviceAuthenticationStatus.Response response = GetDeviceAuthenticationStatus.Response.create((JSONObject) object);

                        if (response != null && response.result == true) {
                            if (response.isDeviceAuthenticated && response.provisioningCompleted) {
                                // The subscription is ended before reporting success, so a later
                                // status update cannot call the listener a second time.
                                if (mAuthDevice != null && mAuthRquest != null) {
                                    unsubscribe(mAuthDevice, mAuthRquest);
                                    mAuthDevice = null;
                                    mAuthRquest = null;
                                }

                                listener.onResult(true);
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDeviceAuthenticationStatus onError: " + error);
                    }

                    // An error reports false but leaves the stored subscription in place; the next
                    // status call or subscription will unsubscribe it.
                    listener.onResult(false);
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Returns the TV's device id only when the logged-in user is registered on it with a non-empty
     * alias; every other case returns null.
     */
    public String checkRegisteredCommonServer(ControlHandler control, ConnectableDevice device) {
        if (control == null || device == null) {
            CLog.e(TAG, "checkRegisteredCommonServer null parameter");
            return null;
        }

        ThingsAccount account = AccountManager.getInstance().getAccount(AccountType.SOLNOLIA);
        if (account == null || account.getAccountStatus() != AccountStatus.LOGIN) {
            CLog.e(TAG, "checkRegisteredCommonServer not login");
            return null;
        }

        String empToken = account.getUserNo();

        GetAccountInfoList.Response response = getAccountInfoList(control, device);

        // A reply without a deviceId is treated as not registered, even when it lists accounts.
        if (response == null || response.deviceId == null) {
            CLog.w(TAG, "checkRegisteredCommonServer not registered");
            return null;
        }

        if (response.accountInfoList == null) {
            return null;
        }

        for (GetAccountInfoList.Response.AccountInfo accountInfo : response.accountInfoList) {
            // This is a substring test, so a stored entry in the form "123|KR|SVC202" matches the
            // plain user number "123". The first matching entry decides the result, and later
            // entries are not examined.
            if (accountInfo.userNo != null && accountInfo.userNo.contains(empToken)) {
                // A matching entry without an alias counts as not registered for the AI speaker,
                // and the method returns null rather than the device id.
                if (TextUtils.isEmpty(accountInfo.aliasName)) {
                    CLog.w(TAG, "checkRegisteredCommonServer not set AI Speaker.");
                    return null;
                } else {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "checkRegisteredCommonServer registered.");
                    }

                    return response.deviceId;
                }
            }
        }

        return null;
    }

    /**
     * Returns the server-side alias for the given device id. It returns null when logged out, when
     * the server gives no list, or when no entry has that id.
     */
    public String getDeviceNameFromServer(final String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDeviceNameFromServer deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDeviceNameFromServer deviceId: " + deviceId);
        }

        ThingsAccount account = AccountManager.getInstance().getAccount(AccountType.SOLNOLIA);
        if (account == null || account.getAccountStatus() != AccountStatus.LOGIN) {
            CLog.e(TAG, "getDeviceNameFromServer not login");
            return null;
        }

        String empToken = account.getUserNo();

        String token = AccountManager.getInstance().getAccessToken(AccountType.SOLNOLIA);

        TvCommonProxy.Result<TvCommonApi.GetDevices.Response> devices = TvCommonProxy.getInstance().getDevicesFromServer(empToken, token);
        if (devices != null && devices.get() != null && devices.get().deviceList != null) {
            for (TvCommonApi.GetDevices.Response.DeviceInfo deviceInfo : devices.get().deviceList) {
                if (deviceId.equals(deviceInfo.deviceId)) {
                    return deviceInfo.alias;
                }
            }
        }

        return null;
    }

    /**
     * Returns null when logged out or when the server gives no response. It returns an empty table
     * when no device has a non-empty alias. Devices with empty aliases are left out.
     */
    public Hashtable<String, String> getDeviceNameList() {
        ThingsAccount account = AccountManager.getInstance().getAccount(AccountType.SOLNOLIA);
        if (account == null || account.getAccountStatus() != AccountStatus.LOGIN) {
            CLog.e(TAG, "getDeviceNameList not login");
            return null;
        }

        String empToken = account.getUserNo();

        String token = AccountManager.getInstance().getAccessToken(AccountType.SOLNOLIA);

        TvCommonProxy.Result<TvCommonApi.GetDevices.Response> devices = TvCommonProxy.getInstance().getDevicesFromServer(empToken, token);
        if (devices == null || devices.get() == null) {
            return null;
        }

        Hashtable<String, String> deviceHash = new Hashtable<String, String>();

        if (devices.get().deviceList != null) {
            for (TvCommonApi.GetDevices.Response.DeviceInfo deviceInfo : devices.get().deviceList) {
                if (!TextUtils.isEmpty(deviceInfo.alias)) {
                    deviceHash.put(deviceInfo.deviceId, deviceInfo.alias);
                }
            }
        }

        return deviceHash;
    }

    /**
     * Nothing is sent without a handler and a device id, or when logged out. The reset result is
     * not returned.
     */
    public void resetDevice(ControlHandler control, ConnectableDevice device, final String deviceId, final String aliasName) {
        if (control == null || deviceId == null) {
            return;
        }

        ThingsAccount account = AccountManager.getInstance().getAccount(AccountType.SOLNOLIA);
        if (account == null || account.getAccountStatus() != AccountStatus.LOGIN) {
            CLog.e(TAG, "resetDevice not login");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "resetDevice");
        }

        if (deviceId != null) {
            String empToken = account.getUserNo();
            String countryCode = account.getCountryCode();
            // The same "userNo|countryCode|SVC202" form as the token registration, for example
            // "123|KR|SVC202".
            String serviceInfo = empToken + "|" + countryCode + "|" + SERVICE_CODE;

            TvCommonProxy.getInstance().resetDevice(serviceInfo, deviceId, aliasName);
        }
    }

    /**
     * Returns null for a null id or alias or when logged out; otherwise returns the proxy's
     * result.
     */
    public TvCommonProxy.Result<Boolean> renameDeviceForServer(final String deviceId, final String aliasName) {
        if (deviceId == null || aliasName == null) {
            CLog.e(TAG, "renameDeviceForServer null parameter");
            return null;
        }

        ThingsAccount account = AccountManager.getInstance().getAccount(AccountType.SOLNOLIA);
        if (account == null || account.getAccountStatus() != AccountStatus.LOGIN) {
            CLog.e(TAG, "renameDeviceForServer not login");
            return null;
        }

        String empToken = account.getUserNo();
        String countryCode = account.getCountryCode();
        String serviceInfo = empToken + "|" + countryCode + "|" + SERVICE_CODE;

        return TvCommonProxy.getInstance().renameDevice(serviceInfo, deviceId, aliasName);
    }

    public static class RegisterToken {
        public final static String URL = "ssap://com.webos.service.iotclient/registerToken";

        public static class Response {
            public boolean result = false;

            /**
             * Returns null only for a null reply. A reply that fails to parse still yields a
             * Response with default false values.
             */
            public static Response create(JSONObject object) {
                if (object == null) {
                    return null;
                }

                JsonObject payload = JsonHelper.parse(object.toString());
                Response response = new Response();

                try
                {
                    String returnValue = JsonHelper.getString(payload, "returnValue");
                    if (returnValue != null) {
                        // Boolean.valueOf gives true only for "true", ignoring case. Any other
                        // text, or a missing field, leaves the result false.
                        response.result = Boolean.valueOf(returnValue);
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }

        public static class Request {
            public static JSONObject getJson(String userId, String userNo, String countryCode, String registerToken) {
                JSONObject payload = new JSONObject();

                try {
                    payload.put("userId", userId);

                    // The user number is sent as "userNo|countryCode|SVC202". For example, user
                    // 123 in KR gives "123|KR|SVC202".
                    userNo = userNo + "|" + countryCode + "|" + SERVICE_CODE;
                    payload.put("userNo", userNo);

                    payload.put("empToken", registerToken);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                return payload;
            }
        }
    }

    public static class RegisterToken2 {
        public final static String URL = "ssap://com.webos.service.iotclient/registerToken";

        public static class Response {
            public boolean result = false;
            public String errorString = null;

            public static Response create(JSONObject object) {
                if (object == null) {
                    return null;
                }

                JsonObject payload = JsonHelper.parse(object.toString());
                Response response = new Response();

                try
                {
                    String returnValue = JsonHelper.getString(payload, "returnValue");
                    if (returnValue != null) {
                        response.result = Boolean.valueOf(returnValue);
                    }
                    response.errorString = JsonHelper.getString(payload, "errorString");
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }

        public static class Request {
            public static JSONObject getJson(String userId, String userNo, String uid, String uuid, String countryCode, String accountType,
                                      boolean isAISpeaker, String aliasName) {
                JSONObject payload = new JSONObject();

                try {
                    payload.put("userId", userId);
                    payload.put("userNo", userNo);
                    payload.put("uid", uid);
                    payload.put("deviceID", uuid);
                    payload.put("cntryCode", countryCode);
                    payload.put("accountType", accountType);

                    // The alias is sent only when the flag is set; otherwise the key is left out.
                    if (isAISpeaker) {
                        payload.put("aliasName", aliasName);
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                return payload;
            }
        }
    }

    public static class GetDeviceAuthenticationStatus {
        public final static String URL = "ssap://com.webos.service.sdx/getDeviceAuthenticationStatus";

        final static String IS_DEVICE_AUTHENTICATED = "isDeviceAuthenticated";
        final static String PROVISIONING_COMPLETED = "provisioningCompleted";

        public static class Response {
            public boolean result = false;
            public boolean isDeviceAuthenticated = false;
            public boolean provisioningCompleted = false;

            public static Response create(JSONObject object) {
                if (object == null) {
                    return null;
                }

                JsonObject payload = JsonHelper.parse(object.toString());
                Response response = new Response();

                try
                {
                    String returnValue = JsonHelper.getString(payload, "returnValue");
                    if (returnValue != null) {
                        response.result = Boolean.valueOf(returnValue);
                    }

                    String isDeviceAuthenticated = JsonHelper.getString(payload, IS_DEVICE_AUTHENTICATED);
                    if (isDeviceAuthenticated != null) {
                        response.isDeviceAuthenticated = Boolean.valueOf(isDeviceAuthenticated);
                    }

                    String provisioningCompleted = JsonHelper.getString(payload, PROVISIONING_COMPLETED);
                    if (provisioningCompleted != null) {
                        response.provisioningCompleted = Boolean.valueOf(provisioningCompleted);
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }

        public static class Request {
            public static JSONObject getJson() {
                JSONObject payload = new JSONObject();

                return payload;
            }
        }
    }

    public static class GetDeviceAuthenticationStatus2 {
        /**
         * The consent state is read from the HTTP header values this call returns, not from a
         * dedicated status field.
         */
        public final static String URL = "ssap://com.webos.service.sdx/getHttpHeaderForServiceRequest";

        final static String IS_GENERAL_TERMS_ALLOWED = "isGeneralTermsAllowed";
        final static String IS_ADDITIONAL_DATA_ALLOWED = "isAdditionalDataAllowed";

        public static class Response {
            public boolean isGeneralTermsAllowed = false;
            public boolean isAdditionalDataAllowed = false;

            public static Response create(JSONObject object) {
                if (object == null) {
                    return null;
                }

                JsonObject payload = JsonHelper.parse(object.toString());
                Response response = new Response();

                try
                {
                    // the EULA header value names each consent that was allowed
                    final String EULA = "X-Device-Eula";
                    String text = JsonHelper.getString(payload, EULA);
                    if (text != null) {
                        final String ALLOWED_GENERAL = "generalTermsAllowed";
                        final String ALLOWED_ADDITIONAL = "additionalDataAllowed";

                        // Matching is by substring in the header text. For example, a value
                        // containing both "generalTermsAllowed" and "additionalDataAllowed" sets
                        // both flags. A value with neither, or no header at all, leaves both
                        // false.
                        response.isGeneralTermsAllowed = text.contains(ALLOWED_GENERAL);
                        response.isAdditionalDataAllowed = text.contains(ALLOWED_ADDITIONAL);
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }

        public static class Request {
            public static JSONObject getJson() {
                JSONObject payload = new JSONObject();

                return payload;
            }
        }
    }

    public static class GetDeviceUuid {
        public final static String URL = "ssap://com.webos.service.iotclient/getDeviceUuid";

        final static String DEVICE_UUID = "deviceUuid";

        public static class Response {
            public boolean result = false;
            public String deviceUuid = null;

            public static Response create(JSONObject object) {
                if (object == null) {
                    return null;
                }

                JsonObject payload = JsonHelper.parse(object.toString());
                Response response = new Response();

                try
                {
                    String returnValue = JsonHelper.getString(payload, "returnValue");
                    if (returnValue != null) {
                        response.result = Boolean.valueOf(returnValue);
                    }

                    response.deviceUuid = JsonHelper.getString(payload, DEVICE_UUID);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }

        public static class Request {
            public static JSONObject getJson() {
                JSONObject payload = new JSONObject();

                return payload;
            }
        }
    }

    public static class GetAccountInfoList {
        public final static String URL = "ssap://com.webos.service.iotclient/getAccountInfoList";

        final static String RESPONSE = "response";

        public static class Response {
            public String deviceId = null;
            public boolean returnValue = false;
            public List<AccountInfo> accountInfoList = null;

            public static Response create(JSONObject object) {
                if (object == null) {
                    return null;
                }

                JsonObject payload = JsonHelper.parse(object.toString());
                Response response = new Response();

                try
                {
                    response.deviceId = JsonHelper.getString(payload, "deviceId");
                    // A missing returnValue gives Boolean.valueOf(null), which is false.
                    response.returnValue = Boolean.valueOf(JsonHelper.getString(payload, "returnValue"));
                    // The list is created before parsing the array. A reply without
                    // accountInfoList therefore gives an empty list, not null, unless parsing
                    // fails before this line.
                    response.accountInfoList = new ArrayList<AccountInfo>();

                    JsonArray accountInfoList = JsonHelper.getJsonArray(payload, "accountInfoList");
                    if (accountInfoList != null) {
                        for (JsonElement element : accountInfoList) {
                            AccountInfo accountInfo = new AccountInfo();
                            accountInfo.requester = JsonHelper.getString(element.getAsJsonObject(), "requester");
                            accountInfo.userId = JsonHelper.getString(element.getAsJsonObject(), "userId");
                            accountInfo.userNo = JsonHelper.getString(element.getAsJsonObject(), "userNo");
                            accountInfo.aliasName = JsonHelper.getString(element.getAsJsonObject(), "aliasName");

                            response.accountInfoList.add(accountInfo);
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }

            public static class AccountInfo {
                public String requester = null;
                public String userId = null;
                public String userNo = null;
                public String aliasName = null;
            }
        }

        public static class Request {
            public static JSONObject getJson() {
                JSONObject payload = new JSONObject();

                return payload;
            }
        }
    }

    public static class UpdateDeviceName {
        public final static String URL = "ssap://com.webos.service.iotclient/updateDeviceName";

        public static class Response {
            public boolean result = false;

            public static Response create(JSONObject object) {
                if (object == null) {
                    return null;
                }

                JsonObject payload = JsonHelper.parse(object.toString());
                Response response = new Response();

                try
                {
                    String returnValue = JsonHelper.getString(payload, "returnValue");
                    if (returnValue != null) {
                        response.result = Boolean.valueOf(returnValue);
                    }

                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }

        public static class Request {
            public static JSONObject getJson(String userId, String aliasName) {
                JSONObject payload = new JSONObject();

                try {
                    payload.put("userId", userId);
                    payload.put("aliasName", aliasName);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                return payload;
            }
        }
    }

    public static class Launch {
        public final static String URL = "ssap://com.webos.applicationManager/launch";

        public static class Request {
            public static JSONObject getJson() {
                JSONObject payload = new JSONObject();
                JSONObject params = new JSONObject();

                try {
                    // This launch always opens the terms app in the additional-data context.
                    final String CONTEXT_ADDITIONAL_DATA = "additionalData";

                    params.put("context", CONTEXT_ADDITIONAL_DATA);

                    final String ID = "com.webos.app.eula";

                    payload.put("id", ID);
                    payload.put("params", params);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                return payload;
            }
        }
    }

    public static class Launch2 {
        public final static String URL = "ssap://com.webos.applicationManager/launch";

        public static class Request {
            public static JSONObject getJson(boolean isGeneralTerm) {
                JSONObject payload = new JSONObject();
                JSONObject params = new JSONObject();

                try {
                    // The context selects which terms screen the EULA app shows.
                    if (isGeneralTerm) {
                        final String CONTEXT_GENERAL_TERMS = "generalTerms";

                        params.put("context", CONTEXT_GENERAL_TERMS);
                    } else {
                        final String CONTEXT_ADDITIONAL_DATA = "additionalData";

                        params.put("context", CONTEXT_ADDITIONAL_DATA);
                    }

                    final String ID = "com.webos.app.eula";

                    payload.put("id", ID);
                    payload.put("params", params);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                return payload;
            }
        }
    }
}
