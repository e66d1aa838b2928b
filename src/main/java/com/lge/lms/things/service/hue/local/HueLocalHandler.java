package com.lge.lms.things.service.hue.local;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.network.NetworkManager.INetworkManager;
import com.lge.lms.model.LmsModel.ConnectionState;
import com.lge.lms.model.LmsModel.NetworkType;
import com.lge.lms.model.LmsModel.OnOffStatus;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Brightness;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.Hue;
import com.lge.lms.things.model.ThingsFeature.Power;
import com.lge.lms.things.model.ThingsFeature.PowerValue;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.DeviceType;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.hue.common.HueDeviceInfo;
import com.lge.lms.things.service.hue.common.HueDeviceInfo.Bridges.CreateUser;
import com.lge.lms.things.service.hue.common.HueDeviceInfo.Groups.GetAllGroups;
import com.lge.lms.things.service.hue.common.HueDeviceInfo.Lights.GetAllLights;
import com.lge.lms.things.service.hue.common.HueDeviceInfo.Lights.SetLightAttributes.Request.Name;
import com.lge.lms.things.service.hue.common.HueDeviceInfo.Lights.SetLightState;
import com.lge.lms.things.service.hue.common.HueProxy;
import com.lge.lms.things.service.hue.common.HueProxy.Result;
import com.lge.lms.things.service.hue.iface.IHueListener;
import com.lge.lms.things.service.hue.iface.IHueService;
import com.lge.lms.things.service.hue.model.HueModel.ServiceId;
import com.lge.lms.things.service.hue.model.HueModelControl;
import com.lge.lms.things.service.hue.util.HueUserName;
import com.lge.lms.things.service.hue.util.HueUserName.UserNameInfo;
import com.lge.lms.things.service.hue.util.HueUserName.UserNameInfos;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HueLocalHandler implements IHueService {
    public static final String TAG = "HueLocalHandler";
    public static final int TIMEOUT_READ = 60;
    public static final int TIMEOUT_CONNECT = 60;

    private INetworkManager mNetworkListener = new INetworkManager() {
        @Override
        public void onNetworkConnectionStatusChanged(NetworkType networkType,
                ConnectionState connectionState) {
            // Only Wi-Fi changes matter, since the bridges are reached on the local network. A
            // connect starts a new search, and a disconnect forgets the bridges.
            if (networkType == NetworkType.WIFI) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onNetworkConnectionStatusChanged WIFI connectionState: " + connectionState);
                }

                if (connectionState == ConnectionState.CONNECTED) {
                    doBridgeSearch();
                }

                if (connectionState == ConnectionState.DISCONNECTED) {
                    removeBridge();
                }
            }
        }

        @Override
        public void onNetworkOnOffStatusChanged(NetworkType networkType,
                OnOffStatus onOffStatus) {
        }
    };

    private IHueListener mListener = null;

    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();
    private Hashtable<String, HueLocalApi> mHueLocalApiTable = new Hashtable<>();
    private List<HueLocalDevice> mHueLocalDevices = new ArrayList<>();

    private PHHueSDK mPhHueSDK;

    private HttpLoggingInterceptor mLoggingInterceptor = null;

    /**
     * Only onAccessPointsFound acts. The other callbacks just log.
     */
    private PHSDKListener mPHSDKListener = new PHSDKListener() {
        @Override
        public void onAccessPointsFound(List<PHAccessPoint> accessPointList) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onAccessPointsFound: " + accessPointList.size());
            }

            updateBridge(accessPointList);
        }

        public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onAuthenticationRequired: " + accessPoint.a());
            }
        }

        public void onBridgeConnected(PHBridge bridge, String userName) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onBridgeConnected: " + bridge.getResourcesCache().getBridgeConfiguration().getIpAddress());
            }
        }

        @Override
        public void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onCacheUpdated");
            }
        }

        @Override
        public void onConnectionLost(PHAccessPoint accessPoint) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onConnectionLost");
            }
        }

        @Override
        public void onConnectionResumed(PHBridge bridge) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onConnectionResumed: " + bridge.getResourcesCache().getBridgeConfiguration().getIpAddress());
            }
        }

        @Override
        public void onError(int code, final String message) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onError code: " + code + ", message: " + message);
            }
        }

        @Override
        public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onParsingErrors");
            }
        }
    };

    /**
     * Records which device ids were discovered through one bridge, so commands can be sent to that
     * bridge.
     */
    private class HueLocalDevice {
        private String mBridgeId = null;
        private List<String> mDeviceIds = new ArrayList<>();

        public HueLocalDevice(String bridgeId) {
            mBridgeId = bridgeId;
        }

        private void addThingsDevice(String deviceId) {
            if (deviceId == null) {
                return;
            }

            mDeviceIds.add(deviceId);
        }

        private String getbridgeId() {
            return mBridgeId;
        }

        /**
         * Returns true when the given device id was discovered through this bridge. The device id
         * must be non-null.
         */
        private boolean isIncludeBridge(String deviceId) {
            for (String id : mDeviceIds) {
                if (deviceId.equals(id)) {
                    return true;
                }
            }

            return false;
        }

        private void removeThingsDevice(String deviceId) {
            if (deviceId == null) {
                return;
            }

            synchronized (mDeviceIds) {
                mDeviceIds.remove(deviceId);
            }
        }
    }

    /**
     * Each bridge gets its own client with 60 s connect and read timeouts. The first interceptor
     * rebuilds the request with the same method and body, and the logging interceptor is added
     * after it, so it logs the rebuilt request.
     */
    private Retrofit.Builder createHueLocalApiAdapter(String bridgeBaseUrl) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();

                        Request.Builder builder = request.newBuilder()
                                .method(request.method(), request.body());

                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(mLoggingInterceptor)
                .build();

        return new Retrofit.Builder()
                .baseUrl(bridgeBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
    }

    /* Requests a new user name from the bridge, created with the app's package name. */
    private String createUserName(UserNameInfo info) {
        // Returns null on bad input, on a failed request or on any exception. Callers treat null
        // as "no user name yet".
        if (info == null) {
            CLog.w(TAG, "createUserName invaild parameter");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "createUserName");
        }

        try {
            HueLocalApi hueLocalApi = getLocalApi(info.id, info.address);

            // The user is created with the app's package name as its device type.
            Call<JsonArray> call = hueLocalApi.createUserName(CreateUser.getJson(mContext.getPackageName()));
            Result<String> result = HueProxy.getInstance().createUserName(call);
            if (!result.isSuccess()) {
                CLog.w(TAG, "createUserName request error status: " + result.getHttpStatus());
                return null;
            }

            return result.get();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

    private void doBridgeSearch() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "doBridgeSearch");
        }

        // service type 1: bridge search
        PHBridgeSearchManager sm = (PHBridgeSearchManager) mPhHueSDK.a((byte) 1);
        sm.a(true, true);
    }

    private void getBridgeInfos() {
        UserNameInfos userNameInfos = HueUserName.getInfo();
        // Only bridges already stored by a search are queried. With none stored, this returns
        // without touching the device list.
        if (userNameInfos == null || userNameInfos.infos.isEmpty()) {
            CLog.w(TAG, "getBridgeInfos UserNameInfos null or empty");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getBridgeInfos");
        }

        // Each stored bridge is handled in turn. A missing user name is requested first and
        // persisted at once, so a later pass does not ask the bridge again. If the request fails,
        // the two fetches below return early because userName stays null.
        for (UserNameInfo info : userNameInfos.infos) {
            if (info.userName == null) {
                String userName = createUserName(info);
                if (userName != null) {
                    info.userName = userName;
                    HueUserName.updateInfo(userNameInfos);
                }
            }

            // Lights are fetched before groups. handleDevice() is what links light ids to their
            // bridge.
            getDevicesFromBridge(info);
            getGroupsFromBridge(info);
        }
    }

    /**
     * All three fields are needed: the id keys the API cache and the device ids, and the user name
     * authenticates the request.
     */
    private void getDevicesFromBridge(UserNameInfo info) {
        if (info == null || info.id == null || info.userName == null) {
            CLog.w(TAG, "getDevicesFromBridge null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevicesFromBridge mBridgeId: " + info.id + ", userName: " + info.userName);
        }

        HueLocalApi hueLocalApi = getLocalApi(info.id, info.address);

        Call<JsonObject> request = hueLocalApi.getAllLights(info.userName);
        Result<List<GetAllLights>> result = HueProxy.getInstance().getLights(request);
        // The result is read without checking success, so a failed request is treated like an
        // empty light list.
        List<GetAllLights> lights = result.get();
        if (lights == null || lights.isEmpty()) {
            CLog.w(TAG, "getDevicesFromBridge not exist lights: " + lights);
            return;
        }

        handleDevice(info.id, lights);
    }

    private void getGroupsFromBridge(UserNameInfo info) {
        if (info == null || info.id == null || info.userName == null) {
            CLog.w(TAG, "getGroupsFromBridge null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getGroupsFromBridge mBridgeId: " + info.id + ", userName: " + info.userName);
        }

        HueLocalApi hueLocalApi = getLocalApi(info.id, info.address);

        Call<JsonObject> request = hueLocalApi.getAllGroups(info.userName);
        Result<List<GetAllGroups>> result = HueProxy.getInstance().getGroups(request);
        List<GetAllGroups> groups = result.get();
        if (groups == null || groups.isEmpty()) {
            CLog.w(TAG, "getGroupsFromBridge not exist groups: " + groups);
            return;
        }

        handleGroup(info.id, groups);
    }

    /**
     * One API instance is cached per bridge id. Only the first address seen is used, so a bridge
     * that moves needs the table cleared, as removeBridge() does.
     */
    private HueLocalApi getLocalApi(String bridgeId, String bridgeAddress) {
        try {
            HueLocalApi api = mHueLocalApiTable.get(bridgeId);
            if (api == null) {
                String bridgeBaseUrl = "http://" + bridgeAddress + "/";
                Retrofit.Builder builder = createHueLocalApiAdapter(bridgeBaseUrl);

                api = builder.build().create(HueLocalApi.class);

                mHueLocalApiTable.put(bridgeId, api);
            }

            return api;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

    private void handleDevice(String bridgeId, List<GetAllLights> devices) {
        if (bridgeId == null || devices == null || devices.isEmpty()) {
            CLog.w(TAG, "handleDevice null parameter mBridgeId: " + bridgeId + ", devices: " + devices);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleDevice mBridgeId: " + bridgeId);
        }

        // A fresh HueLocalDevice is built on every pass and lists the lights first seen in this
        // pass. Lights that already existed are added to it only when no record links them yet,
        // so control() finds a light again after removeBridge() cleared the records.
        HueLocalDevice hueDevice = new HueLocalDevice(bridgeId);
        for (GetAllLights light : devices) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "handleDevice device id: " + light.id);
            }

            // Lights are keyed by a service id built from the bridge id and the light id, so the
            // same light number on two bridges yields two distinct devices.
            ThingsDevice thingDevice = mThingsDevices.get(ThingsDevice.getDeviceId(ServiceType.HUE, ServiceId.getServiceId(bridgeId, light.id)));
            if (thingDevice != null) {
                boolean isUpdated = false;
                for (Map.Entry<String, Feature> entry : thingDevice.getFeatures().entrySet()) {
                    if (entry.getKey() == "feature.power") {
                        PowerValue powerValue = light.light.state.on ? PowerValue.ON : PowerValue.OFF;
                        Power power = (Power) entry.getValue();
                        if (power.getValue() == powerValue) {
                            continue;
                        }

                        power.setValue(powerValue);
                        isUpdated = true;
                    } else if (entry.getKey() == "feature.brightness") {
                        Brightness brightness = (Brightness) entry.getValue();
                        if (brightness.getValue().getValue() == light.light.state.bri) {
                            continue;
                        }

                        brightness.getValue().setValue(light.light.state.bri);
                        isUpdated = true;
                    } else if (entry.getKey() == "feature.hue") {
                        Hue hue = (Hue) entry.getValue();
                        if (hue.getValue().getValue() == light.light.state.hue) {
                            continue;
                        }

                        hue.getValue().setValue(light.light.state.hue);
                        isUpdated = true;
                    }
                }

                // Listeners hear about a change only when at least one of power, brightness or hue
                // differs from the cached value. A refresh with identical state sends nothing.
                if (isUpdated) {
                    notiDeviceUpdated(thingDevice);
                }

                // A known light is only refreshed in place. Its registration flags are left as
                // they were, and it is linked to this bridge again when no record holds it.
                boolean isLinked = false;
                synchronized (mHueLocalDevices) {
                    for (HueLocalDevice record : mHueLocalDevices) {
                        if (record.isIncludeBridge(thingDevice.getDeviceId())) {
                            isLinked = true;
                            break;
                        }
                    }
                }

                if (!isLinked) {
                    hueDevice.addThingsDevice(thingDevice.getDeviceId());
                }
                continue;
            }

            thingDevice = new ThingsDevice(ServiceType.HUE, ServiceId.getServiceId(bridgeId, light.id),
                    HueDeviceInfo.getDeviceType(light.light.type), light.light.name, light.light.modelid, light.light.modelid, light.light.name);
            // A device is kept and announced only when it has a service type. Otherwise it is
            // dropped without notice.
            if (thingDevice.getServiceType() != null) {
                mThingsDevices.put(thingDevice.getDeviceId(), thingDevice);
                thingDevice.setIsSupportRegister(false);
                thingDevice.setIsRegistered(true);
                thingDevice.setIsRemote(false);
                thingDevice.setIsLocal(true);

                PowerValue powerValue = light.light.state.on ? PowerValue.ON : PowerValue.OFF;
                Power power = new Power(true, powerValue);
                thingDevice.addFeature(power);

                Brightness brightness = new Brightness(true);
                brightness.getValue().setValue(light.light.state.bri);
                thingDevice.addFeature(brightness);

                Hue hue = new Hue(true);
                hue.getValue().setValue(light.light.state.hue);
                thingDevice.addFeature(hue);

                notiDeviceAdded(thingDevice);
                // The device id is recorded for the bridge only after the device was added, so
                // control() and renameDevice() can map it back to this bridge.
                hueDevice.addThingsDevice(thingDevice.getDeviceId());
            }
        }

        // Records are appended and never replaced per bridge, so repeated refreshes add one more
        // entry for each bridge per pass until removeBridge() or terminate() clears the list.
        synchronized (mHueLocalDevices) {
            mHueLocalDevices.add(hueDevice);
        }
    }

    private void handleGroup(String bridgeId, List<GetAllGroups> groups) {
        if (bridgeId == null || groups == null || groups.isEmpty()) {
            CLog.w(TAG, "handleGroup null parameter mBridgeId: " + bridgeId + ", groups: " + groups);
            return;
        }

        for (GetAllGroups group : groups) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "handleGroup group id: " + group.id);
            }

            // Groups use their own "_group#" service id, so a group never collides with a light of
            // the same number on the same bridge.
            ThingsDevice thingDevice = mThingsDevices.get(ThingsDevice.getDeviceId(ServiceType.HUE, bridgeId + "_group#" + group.id));
            // An already known group is skipped entirely, so its cached power, brightness and hue
            // are not refreshed here.
            if (thingDevice != null) {
                continue;
            }

            thingDevice = new ThingsDevice(ServiceType.HUE,
                    bridgeId + "_group#" + group.id,
                    HueDeviceInfo.getDeviceType(group.group.type), group.group.name, null, null, group.group.name);
            // Groups are stored and announced but never added to any HueLocalDevice. control()
            // therefore finds no bridge for a group and reports DEVICE_NOT_FOUND.
            if (thingDevice.getServiceType() != null) {
                mThingsDevices.put(thingDevice.getDeviceId(), thingDevice);
                thingDevice.setIsRemote(false);
                thingDevice.setIsLocal(true);

                PowerValue powerValue = group.group.state.on ? PowerValue.ON : PowerValue.OFF;
                Power power = new Power(true, powerValue);
                thingDevice.addFeature(power);

                Brightness brightness = new Brightness(true);
                brightness.getValue().setValue(group.group.state.bri);
                thingDevice.addFeature(brightness);

                Hue hue = new Hue(true);
                hue.getValue().setValue(group.group.state.hue);
                thingDevice.addFeature(hue);

                notiDeviceAdded(thingDevice);
            }
        }
    }

    private void notiDeviceAdded(@NonNull ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.e(TAG, "notiDeviceAdded null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceAdded id: " + thingsDevice.getDeviceId()
                    + ", deviceType: " + thingsDevice.getDeviceType()
                    + ", name:" + thingsDevice.getName()
                    + ", modelName: " + thingsDevice.getModelName()
                    + ", modelCode: " + thingsDevice.getModelCode()
                    + ", isRemote: " + thingsDevice.isRemote()
                    + ", isLocal: " + thingsDevice.isLocal());
        }

        if (mListener != null) {
            mListener.onDeviceAdded(thingsDevice);
        }
    }

    private void notiDeviceUpdated(@NonNull ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.e(TAG, "notiDeviceUpdated null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceUpdated thingDevice: " + thingsDevice);
        }

        if (mListener != null) {
            mListener.onDeviceUpdated(thingsDevice);
        }
    }

    /**
     * The stored bridge list, API cache and bridge records are cleared, but the devices stay in
     * mThingsDevices and no removal is announced.
     */
    private void removeBridge() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeBridge");
        }

        if (HueUserName.getInfo() != null) {
            HueUserName.clear();
        }

        mHueLocalApiTable.clear();
        mHueLocalDevices.clear();
    }

    /**
     * The device is removed from the cache before listeners are told, and only when it was
     * present, so unknown ids send no notification.
     */
    private void removeDevice(@NonNull String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "removeDevice null parameter");
            return;
        }

        ThingsDevice thingDevice = mThingsDevices.get(deviceId);
        if (thingDevice == null) {
            return;
        }

        mThingsDevices.remove(deviceId);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDevice deviceId: " + deviceId);
        }

        if (mListener != null) {
            mListener.onDeviceRemoved(deviceId);
        }
    }

    /**
     * Merges the found access points into the stored bridge list. A null or empty list leaves the
     * stored bridges untouched.
     */
    private void updateBridge(List<PHAccessPoint> bridges) {
        if (bridges == null || bridges.isEmpty()) {
            CLog.w(TAG, "updateBridge invaild parameter: " + bridges);
            return;
        }

        UserNameInfos userNameInfos = HueUserName.getInfo();
        if (userNameInfos == null) {
            userNameInfos = new UserNameInfos();
        }

        for (PHAccessPoint bridge : bridges) {
            boolean isAdded = true;
            boolean isUpdated = false;

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateBridge id: " + bridge.a()
                        + ", address: " + bridge.b()
                        + ", userName: " + bridge.d());
            }

            // Bridges are matched by id. A known bridge whose address changed keeps its stored
            // user name, and only its address is replaced.
            for (UserNameInfo info : userNameInfos.infos) {
                if (info.id.equals(bridge.a())) {
                    isAdded = false;

                    if (!info.address.equals(bridge.b())) {
                        info.address = bridge.b();
                        isUpdated = true;
                    }

                    break;
                }
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateBridge isAdded: " + isAdded + ", isUpdated: " + isUpdated);
            }

            // A new bridge starts with whatever user name the access point carries, which may be
            // null. In that case getBridgeInfos() will request one later.
            if (isAdded) {
                try {
                    UserNameInfo info = new UserNameInfo();
                    info.id = bridge.a();
                    info.address = bridge.b();
                    info.userName = bridge.d();
                    userNameInfos.infos.add(info);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            // Persisting happens per access point, and only when something was added or changed,
            // so an unchanged search result writes nothing.
            if (isAdded || isUpdated) {
                HueUserName.updateInfo(userNameInfos);
            }
        }
    }

    @Override
    public void control(ControlHandler controlHandler, String deviceId, Feature feature) {
        ControlReason controlReason = ControlReason.UNKNOWN;
        try {
            ThingsDevice thingsDevice = mThingsDevices.get(deviceId);
            if (thingsDevice == null) {
                CLog.w(TAG, "control device not founded deviceId: " + deviceId);
                controlReason = ControlReason.DEVICE_NOT_FOUND;

                return;
            }

            // The bridge is found through the HueLocalDevice records, not through the device
            // itself. A device added before a removeBridge() call is still in mThingsDevices but
            // no longer belongs to any bridge.
            String bridgeId = null;
            for (HueLocalDevice bridge : mHueLocalDevices) {
                if (bridge.isIncludeBridge(deviceId)) {
                    bridgeId = bridge.getbridgeId();
                    break;
                }
            }

            if (bridgeId == null) {
                CLog.w(TAG, "control not exist bridge");
                controlReason = ControlReason.DEVICE_NOT_FOUND;

                return;
            }

            String userName = null;
            UserNameInfos userNameInfos = HueUserName.getInfo();
            // No break here, so if several stored entries share the id, the last one wins.
            for (UserNameInfo info : userNameInfos.infos) {
                if (info.id.equals(bridgeId)) {
                    userName = info.userName;
                }
            }

            if (userName == null) {
                CLog.w(TAG, "control not exist userName");
                controlReason = ControlReason.LOGIN_FAIL;

                return;
            }

            // The request body is always built for a light, whatever type the device has.
            JsonObject requestBody = HueModelControl.getControl(DeviceType.LIGHT, feature);
            Call<JsonArray> call = mHueLocalApiTable.get(bridgeId).setLightState(userName,
                    ServiceId.getDeviceId(ThingsDevice.getServiceId(deviceId)), requestBody);
            Result<SetLightState> result = HueProxy.getInstance().setLightState(call);
            if (!result.isSuccess()) {
                CLog.w(TAG, "control set light state fail");
                return;
            }

            SetLightState lightState = result.get();
            if (lightState == null) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "control set light state: " + lightState.apiResult);
            }

            // The cached feature is updated only after the bridge accepted the change, so
            // listeners see the new value only on success.
            Feature deviceFeature = thingsDevice.getFeatures().get(feature.getId());
            deviceFeature.setValue(feature.getValue());

            notiDeviceUpdated(thingsDevice);

            controlReason = ControlReason.SUCCESS;
        } catch (Exception e) {
            controlReason = ControlReason.UNKNOWN;
        } finally {
            controlHandler.finish(controlReason);
        }
    }

    @Override
    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }

        return mThingsDevices.get(deviceId);
    }

    /**
     * The device list is returned at once from the cache. A refresh is queued on the worker
     * thread, and its results arrive later through the listener.
     */
    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }

        // The refresh is skipped when the worker thread has not yet created its handler or after
        // terminate().
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    getBridgeInfos();
                }
            });
        }

        return new ArrayList<>(mThingsDevices.values());
    }

    @Override
    public void initialize(Context context, IHueListener listener) {
        // Both arguments are required. On null, nothing is set up, including the worker thread and
        // the network listener.
        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + listener.hashCode());
        }

        mContext = context;
        mListener = listener;

        // Starting from an empty cache makes a repeated initialize() announce every device again.
        mThingsDevices.clear();

        mLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, message);
                }
            }
        });
        // BODY level logs full request and response bodies, but only when CLog is enabled.
        mLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // The worker owns a Looper so that getDevices() can post bridge queries away from the
        // caller's thread. The handler is assigned asynchronously after start().
        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();

                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();

                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();

        mPhHueSDK = PHHueSDK.a();
        mPhHueSDK.d().a(mPHSDKListener);

        NetworkManager.getInstance().registerListener(mNetworkListener);
    }

    @Override
    public boolean isAvailable() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isAvailable");
        }

        return true;
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, String name) {
        // Starts as UNKNOWN so that a failed bridge call or an empty result reports UNKNOWN
        // through the finally block.
        ControlReason controlReason = ControlReason.UNKNOWN;

        try {
            ThingsDevice thingsDevice = mThingsDevices.get(deviceId);
            if (thingsDevice == null) {
                CLog.w(TAG, "renameDevice device not founded deviceId: " + deviceId);
                controlReason = ControlReason.DEVICE_NOT_FOUND;

                return;
            }

            String bridgeId = null;
            for (HueLocalDevice bridge : mHueLocalDevices) {
                if (bridge.isIncludeBridge(deviceId)) {
                    bridgeId = bridge.getbridgeId();
                    break;
                }
            }

            String userName = null;
            UserNameInfos userNameInfos = HueUserName.getInfo();
            for (UserNameInfo info : userNameInfos.infos) {
                if (info.id.equals(bridgeId)) {
                    userName = info.userName;
                }
            }

            if (userName == null) {
                CLog.w(TAG, "renameDevice not exist userName");
                controlReason = ControlReason.LOGIN_FAIL;

                return;
            }

            JsonObject requestBody = Name.getJson(name);
            Call<JsonArray> call = mHueLocalApiTable.get(bridgeId).setLightName(userName,
                    ServiceId.getDeviceId(ThingsDevice.getServiceId(deviceId)), requestBody);
            Result<SetLightState> result = HueProxy.getInstance().setLightState(call);

            if (!result.isSuccess()) {
                CLog.w(TAG, "renameDevice set light attribute fail");
                return;
            }

            SetLightState lightState = result.get();
            if (lightState == null) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "renameDevice set light attribute: " + lightState.apiResult);
            }

            // The name and alias are changed locally only after the bridge confirmed the rename.
            controlReason = ControlReason.SUCCESS;

            thingsDevice.setName(name);
            thingsDevice.setAlias(name);
            notiDeviceUpdated(thingsDevice);
        } catch (Exception e) {
            controlReason = ControlReason.UNKNOWN;
        } finally {
            controlHandler.finish(controlReason);
        }
    }

    /**
     * Stops the worker looper and drops all cached state and the listener. Work that is still
     * queued is not run after quit().
     */
    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        mThingsDevices.clear();
        mHueLocalApiTable.clear();
        mHueLocalDevices.clear();

        mContext = null;
        mListener = null;
    }
}
