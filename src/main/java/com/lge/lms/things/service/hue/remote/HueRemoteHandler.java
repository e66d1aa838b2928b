package com.lge.lms.things.service.hue.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.hue.common.HueDeviceInfo;
import com.lge.lms.things.service.hue.common.HueProxy;
import com.lge.lms.things.service.hue.iface.IHueListener;
import com.lge.lms.things.service.hue.iface.IHueService;
import com.lge.lms.things.service.hue.model.HueModel;
import com.lge.lms.things.service.hue.model.HueModelControl;
import com.lge.lms.things.service.hue.model.HueModelUtils;
import com.lge.lms.things.service.hue.util.HueUserName;
import com.lge.lms.things.service.util.HeavyControlManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Remote (cloud) Hue service. Lights are reached through the v2 cloud API with a bearer token
 * taken from the listener, and each bridge needs a stored user name before its lights can be read
 * or controlled. Devices are cached in mThingsDevices, keyed by device id.
 */
public class HueRemoteHandler implements IHueService {
    public static final String TAG = "HueRemoteHandler";

    private static final String ID_BRIGHTNESS = "ID_REMOTE_SET_BRIGHTNESS";
    private static final String ID_HUE = "ID_REMOTE_SET_HUE";

    private static final long TICK_TIME = 1000; //ms
    public static final int TIMEOUT_READ = 60; //seconds
    public static final int TIMEOUT_CONNECT = 60; //seconds

    private IHueListener mListener = null;

    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();

    private HueRemoteApi mHueRemoteApi = null;

    private List<HueDeviceInfo.Bridges.GetBridges> mBridgeList = new ArrayList<>();
    private long mReloadBridgesTime = -1L;

    private long mUpdatedTimeForDevices = 0L;

    private Retrofit.Builder createHueRemoteApiV2Adapter() {
        // Rebuilds each request with the same method and body before sending it on.
        Interceptor interceptorUrlConverter = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                request = request.newBuilder().method(request.method(), request.body()).build();

                return chain.proceed(request);
            }
        };

        // The BODY level logs full request and response bodies, headers included, but only when
        // CLog is enabled.
        Interceptor interceptorLogging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, message);
                }
            }
        }).setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
                .addInterceptor(interceptorUrlConverter)
                .addInterceptor(interceptorLogging)
                .build();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://api.meethue.com/v2/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);

        return builder;
    }

    /**
     * Two steps: prepareCreateUserName must report the bridge as available before createUserName
     * is sent. Returns null if any step fails, including a null id or a missing token.
     */
    private String createUserName(String bridgeId) {
        if (null == bridgeId) {
            CLog.w(TAG, "createUserName bridgeId is null");
            return null;
        }

        String accessToken = getAccessToken();
        if (null == accessToken) {
            CLog.w(TAG, "createUserName accessToken is null");
            return null;
        }

        boolean isAvailable = HueProxy.getInstance().prepareCreateUserName(
                mHueRemoteApi.prepareCreateUserName(accessToken, bridgeId, "0",
                HueDeviceInfo.Bridges.PrepareCreateUser.getJson())).get();

        if (!isAvailable) {
            CLog.w(TAG, "createUserName prepareCreateUserUser failed");
            return null;
        }

        HueProxy.Result<String> result = HueProxy.getInstance().createUserName(
                mHueRemoteApi.createUserName(accessToken, bridgeId,
                        HueDeviceInfo.Bridges.CreateUser.getJson(mContext.getPackageName())));
        if (!result.isSuccess()) {
            CLog.w(TAG, "createUserName request error status: " + result.getHttpStatus());
            return null;
        }

        return result.get();
    }

    private String getAccessToken() {
        String accessToken = null;
        if (null != mListener) {
            accessToken = mListener.onGetToken();
        }

        if (null == accessToken) {
            CLog.w(TAG, "getAccessToken accessToken is null");
            return null;
        }

        // The API expects the token in "Bearer <token>" form. Returns null when there is no
        // listener or no token.
        return "Bearer " + accessToken;
    }

    /**
     * Lights are handled only when the response and its light list are non-empty. A light that is
     * no longer reported is not removed here.
     */
    private void getBridgeInfo(String accessToken, HueUserName.UserNameInfo info) {
        if (null == accessToken || null == info) {
            CLog.w(TAG, "getBridgeInfo invalid parameter accessToken: " + (null == accessToken ? "null" : "<hidden>")
                    + ", userNameInfo: " + info);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getBridgeInfo bridge id: " + info.id + " , address: " + info.address);
        }

        HueDeviceInfo.Bridges.GetBridgeInfo result = HueProxy.getInstance().getBridgeInfos(
                mHueRemoteApi.getBridgeInfo(accessToken, info.id, info.userName)).get();

        if (null != result && null != result.lights && !result.lights.isEmpty()) {
            for (HueDeviceInfo.Lights.GetAllLights light : result.lights) {
                handleDevice(info.id, light);
            }
        }
    }

    private void getDevicesFromServer() {
        // Calls within 5000 ms of the last accepted one are dropped. The stamp is set before the
        // work is posted, so a failed or still-running fetch also blocks retries for 5 s.
        if (System.currentTimeMillis() - mUpdatedTimeForDevices < 5000) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getDevicesFromServer is updated");
            }

            return;
        }

        mUpdatedTimeForDevices = System.currentTimeMillis();

        // The handler is set on the worker thread after initialize returns, so calls made right
        // after initialize can find it null and do nothing.
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getDevicesFromServer");
                    }
                    String accessToken = getAccessToken();
                    if (null == accessToken) {
                        return;
                    }

                    // With no stored user names yet, this pass only discovers bridges and creates
                    // user names. Lights are fetched on the next accepted call.
                    if (null == HueUserName.getInfo()) {
                        getBridges();
                        return;
                    }

                    HueUserName.UserNameInfos userNameInfos = HueUserName.getInfo();
                    if (null == userNameInfos) {
                        CLog.w(TAG, "getDevicesFromServer userNameInfos is null");
                        return;
                    }

                    for (HueUserName.UserNameInfo info : userNameInfos.infos) {
                        getBridgeInfo(accessToken, info);
                    }
                }
            });
        }
    }

    private void handleDevice(String bridgeId, HueDeviceInfo.Lights.GetAllLights light) {
        if (null == light) {
            CLog.w(TAG, "handleDevice light is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleDevice light id: " + light.id);
        }

        // The cache key is built from the HUE service type plus a service id made from the bridge
        // id and light id. The same pair must be used wherever devices are looked up.
        ThingsDevice device = mThingsDevices.get(ThingsDevice.getDeviceId(
                ThingsModel.ServiceType.HUE, HueModel.ServiceId.getServiceId(bridgeId, light.id)));

        boolean needToUpdate = false;
        if (null != device) {
            // Throws if the cached name is null, because equals is called on it.
            if (!device.getName().equals(light.light.name)) {
                device.setName(light.light.name);
                needToUpdate = true;
            }

            Hashtable<String, ThingsFeature.Feature> features = device.getFeatures();
            ThingsFeature.Feature feature;

            feature = features.get("feature.power");
            if (feature instanceof ThingsFeature.Power) {
                ThingsFeature.Power power = (ThingsFeature.Power)feature;
                // True when the cached power state differs from the reported one: "not ON" equal
                // to "on" means a mismatch, e.g. cached OFF with on=true gives true == true.
                if (!power.getValue().equals(ThingsFeature.PowerValue.ON) == light.light.state.on) {
                    if (light.light.state.on) {
                        power.setValue(ThingsFeature.PowerValue.ON);
                    } else {
                        power.setValue(ThingsFeature.PowerValue.OFF);
                    }
                    needToUpdate = true;
                }
            }

            feature = features.get("feature.brightness");
            if (feature instanceof ThingsFeature.Brightness) {
                ThingsFeature.Brightness brightness = (ThingsFeature.Brightness)feature;
                ThingsFeature.RangeValue rangeValue = brightness.getValue();
                // The reported value is cast to short before the compare, so a change counts only
                // if it shows up in the short value. setValue below still receives the uncast
                // value.
                if (rangeValue.getValue() != (short)light.light.state.bri) {
                    rangeValue.setValue(light.light.state.bri);
                    needToUpdate = true;
                }
            }

            feature = features.get("feature.hue");
            if (feature instanceof ThingsFeature.Hue) {
                ThingsFeature.Hue hue = (ThingsFeature.Hue)feature;
                ThingsFeature.RangeValue rangeValue = hue.getValue();
                if (rangeValue.getValue() != light.light.state.hue) {
                    rangeValue.setValue(light.light.state.hue);
                    needToUpdate = true;
                }
            }

            if (needToUpdate) {
                notiDeviceUpdated(device);
            }
        } else {
            device = new ThingsDevice(ThingsModel.ServiceType.HUE, HueModel.ServiceId.getServiceId(
                    bridgeId, light.id), HueDeviceInfo.getDeviceType(light.light.type), light.light.name,
                    light.light.modelid, light.light.modelid, light.light.name);

            // Stored before notiDeviceAdded, so a listener that calls getDevice from the callback
            // finds it.
            mThingsDevices.put(device.getDeviceId(), device);

            device.setIsSupportRegister(false);
            device.setIsRegistered(true);
            device.setIsRemote(true);

            ThingsFeature.PowerValue powerValue = ThingsFeature.PowerValue.OFF;
            if (light.light.state.on) {
                powerValue = ThingsFeature.PowerValue.ON;
            }

            device.addFeature(new ThingsFeature.Power(true, powerValue));

            ThingsFeature.Brightness brightness = new ThingsFeature.Brightness(true);
            brightness.getValue().setValue(light.light.state.bri);
            device.addFeature(brightness);

            ThingsFeature.Hue hue = new ThingsFeature.Hue(true);
            hue.getValue().setValue(light.light.state.hue);
            device.addFeature(hue);

            notiDeviceAdded(device);
        }

    }

    private void notiDeviceAdded(@NonNull ThingsDevice thingsDevice) {
        if (null == thingsDevice) {
            CLog.e(TAG, "notiDeviceAdded null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceAdded id: " + thingsDevice.getDeviceId() + ", deviceType: " +
                    thingsDevice.getDeviceType() + ", name:" + thingsDevice.getName() +
                    ", modelName: " + thingsDevice.getModelName() + ", modelCode: " + thingsDevice.getModelCode() +
                    ", isRemote: " + thingsDevice.isRemote() + ", isLocal: " + thingsDevice.isLocal());
        }

        if (null != mListener) {
            mListener.onDeviceAdded(thingsDevice);
        }
    }

    private void notiDeviceUpdated(@NonNull ThingsDevice thingsDevice) {
        if (null == thingsDevice) {
            CLog.e(TAG, "notiDeviceUpdated null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceUpdated thingDevice: " + thingsDevice);
        }

        if (null != mListener) {
            mListener.onDeviceUpdated(thingsDevice);
        }
    }

    private void removeDevice(@NonNull String deviceId) {
        if (null == deviceId) {
            CLog.e(TAG, "removeDevice null parameter");
            return;
        }

        ThingsDevice thingsDevice = mThingsDevices.get(deviceId);
        if (null == thingsDevice) {
            return;
        }
        mThingsDevices.remove(deviceId);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDevice deviceId: " + deviceId);
        }

        if (null != mListener) {
            mListener.onDeviceRemoved(deviceId);
        }
    }

    /**
     * Returns UNKNOWN when a parameter is null or when no control JSON can be built for the
     * feature. On SUCCESS the cached feature takes the requested value and an update is sent, with
     * no re-read from the bridge.
     */
    private ThingsModel.ControlReason requestControl(String accessToken, String bridgeId, String userName,
                                                     ThingsDevice thingsDevice, ThingsFeature.Feature feature) {
        if (null == accessToken || null == bridgeId || null == userName || null == thingsDevice || null == feature) {
            CLog.w(TAG,"requestControl invalid parameter");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        JsonObject jsonControl = HueModelControl.getControl(thingsDevice.getDeviceType(), feature);
        HueProxy.Result<HueDeviceInfo.Lights.SetLightState> result = null;
        if (null != jsonControl) {
            result = HueProxy.getInstance().setLightState(
                    mHueRemoteApi.setLightState(accessToken, bridgeId, userName,
                            HueModel.ServiceId.getDeviceId(thingsDevice.getServiceId()), jsonControl));
        } else {
            CLog.w(TAG, "requestControl jsonControl is null feature: " + feature);
        }

        if (null == result) {
            CLog.w(TAG, "requestControl request failed");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ThingsModel.ControlReason reason = HueModelUtils.convertReason(result.getHttpStatus(), result.getErrorCode());
        if (reason != ThingsModel.ControlReason.SUCCESS) {
            CLog.w(TAG, "requestControl httpstatus: " + result.getHttpStatus() +
                    ", errorCode: " + result.getErrorCode());
        } else {
            // Assumes the device already has a feature with this id. A missing id makes
            // localFeature null.
            ThingsFeature.Feature localFeature = thingsDevice.getFeatures().get(feature.getId());
            localFeature.setValue(feature.getValue());
            notiDeviceUpdated(thingsDevice);
        }

        return reason;
    }

    /**
     * For each bridge, an unknown id gets a new user name and an entry, and a known id gets its
     * address refreshed. The store is saved after each bridge that added or changed something. A
     * failed user name creation still triggers a save, with no new entry.
     */
    private void updateUserNameInfo(List<HueDeviceInfo.Bridges.GetBridges> bridges) {
        if (null == bridges || bridges.isEmpty()) {
            CLog.w(TAG, "updateUserNameInfo bridges is empty");
            return;
        }

        HueUserName.UserNameInfos userNameInfos = HueUserName.getInfo();
        if (null == userNameInfos) {
            userNameInfos = new HueUserName.UserNameInfos();
        }

        for (HueDeviceInfo.Bridges.GetBridges bridge : bridges) {
            boolean needToAdd = true;
            boolean needToUpdate = false;

            for (HueUserName.UserNameInfo info : userNameInfos.infos) {
                if (!info.id.equals(bridge.id)) {
                    continue;
                }

                needToAdd = false;

                if (!info.address.equals(bridge.internalipaddress)) {
                    info.address = bridge.internalipaddress;
                    needToUpdate = true;
                    // Stops scanning at the first changed entry for this bridge, so any later
                    // entries with the same id are left as they are.
                    break;
                }
            }

            if (needToAdd) {
                String userName = createUserName(bridge.id);
                if (null != userName && !userName.isEmpty()) {
                    HueUserName.UserNameInfo newInfo = new HueUserName.UserNameInfo();
                    newInfo.id = bridge.id;
                    newInfo.address = bridge.internalipaddress;
                    newInfo.userName = userName;

                    userNameInfos.infos.add(newInfo);
                }
            }

            if (needToAdd || needToUpdate) {
                HueUserName.updateInfo(userNameInfos);
            }
        }
    }

    @Override
    public void control(final ControlHandler controlHandler, final String deviceId, final ThingsFeature.Feature feature) {
        if (null == controlHandler) {
            CLog.e(TAG, "control controlHandler is null");
            return;
        }

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (null == deviceId || null == feature) {
                CLog.w(TAG, "control invalid parameter deviceId: " + deviceId + ", feature: " + feature);
                return;
            }

            String accessToken = getAccessToken();
            if (null == accessToken || accessToken.isEmpty()) {
                reason = ThingsModel.ControlReason.ACCESS_DENIED;
                return;
            }

            ThingsDevice thingsDevice = mThingsDevices.get(deviceId);
            if (null == thingsDevice) {
                CLog.w(TAG, "control device not founded deviceId: " + deviceId);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            HueUserName.UserNameInfos userNameInfos = HueUserName.getInfo();
            if (null == userNameInfos) {
                CLog.w(TAG, "control UserNameInfos is null");
                reason = ThingsModel.ControlReason.ACCESS_DENIED;
                return;
            }

            // The bridge id comes from the device id, so the device's bridge must have a stored
            // user name. Otherwise the result is ACCESS_DENIED.
            String bridgeId = HueModel.ServiceId.getBridgeId(ThingsDevice.getServiceId(deviceId));

            HueUserName.UserNameInfo userNameInfo = null;
            for (HueUserName.UserNameInfo info : userNameInfos.infos) {
                if (info.id.equals(bridgeId)) {
                    userNameInfo = info;
                    break;
                }
            }

            if (null == userNameInfo) {
                CLog.w(TAG, "control UserNameInfo is null bridgeId: " + bridgeId);
                reason = ThingsModel.ControlReason.ACCESS_DENIED;
                return;
            }

            // Brightness and hue changes are passed to HeavyControlManager with a 1000 ms tick
            // under fixed ids. The handler may already be finished or canceled when this returns,
            // and the request is then skipped.
            if ("feature.brightness".equals(feature.getId())) {
                HeavyControlManager.getInstance().addWork(ID_BRIGHTNESS, TICK_TIME, ThingsModel.ControlReason.SUCCESS, controlHandler);
            } else if ("feature.hue".equals(feature.getId())) {
                HeavyControlManager.getInstance().addWork(ID_HUE, TICK_TIME, ThingsModel.ControlReason.SUCCESS, controlHandler);
            }

            if (controlHandler.isFinished() || controlHandler.isCanceled()) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "control controlId: " + controlHandler.getId() +
                        ", deviceId: " + deviceId + ", feature:" + feature.getId());
            }
            reason = requestControl(accessToken, bridgeId, userNameInfo.userName, thingsDevice, feature);
        } catch (Exception e) {
            reason = ThingsModel.ControlReason.UNKNOWN;
            CLog.exception(TAG, e);
        } finally {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "control finish controlId: " + controlHandler.getId() +
                        ", reason: " + reason);
            }

            controlHandler.finish(reason);
        }
    }

    public List<HueDeviceInfo.Bridges.GetBridges> getBridges() {
        if (null == mHueRemoteApi) {
            CLog.w(TAG, "getBridges not initialized");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getBridges");
        }

        // Reload when the cache is empty or the reload deadline has passed. The -1 start value
        // makes the first call always reload.
        if (mBridgeList.isEmpty() || mReloadBridgesTime <= SystemClock.elapsedRealtime()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getBridges reload mReloadBridgesTime: " + mReloadBridgesTime);
            }

            mBridgeList.clear();

            HueDeviceInfo.Bridges.GetBridges testBridge = new HueDeviceInfo.Bridges.GetBridges();
            testBridge.id = "001788fffe2d543b";
            testBridge.internalipaddress = "192.168.1.132";
            mBridgeList.add(testBridge);

            // Next reload is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) after now on the
            // elapsed-realtime clock, so wall-clock changes do not shift it.
            mReloadBridgesTime = SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000;

            updateUserNameInfo(mBridgeList);
        }

        return mBridgeList;
    }

    @Override
    public ThingsDevice getDevice(String deviceId) {
        if (null == deviceId) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }

        return mThingsDevices.get(deviceId);
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }

        getDevicesFromServer();
        // Returns a snapshot of the cache. The server fetch above runs asynchronously, so its
        // results only appear on later calls.
        return new ArrayList<>(mThingsDevices.values());
    }

    @Override
    public void initialize(Context context, IHueListener listener) {
        if (null == context || null == listener) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + listener.hashCode());
        }

        mContext = context;
        mListener = listener;

        mThingsDevices.clear();

        // Clears the cache and builds a new API client on each initialize. A new worker thread is
        // also started each time.
        mHueRemoteApi = createHueRemoteApiV2Adapter().build().create(HueRemoteApi.class);

        // The worker thread owns a Looper so that server fetches run off the caller's thread.
        // terminate quits this looper.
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
    }

    @Override
    public boolean isAvailable() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isAvailable");
        }

        return true;
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, String alias) {
        if (null == controlHandler) {
            CLog.e(TAG, "renameDevice controlHandler is null");
            return;
        }

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

        try {
            if (null == deviceId || null == alias || alias.isEmpty()) {
                CLog.w(TAG, "renameDevice invalid parameter deviceId: " + deviceId + ", alias: " + alias);
                return;
            }

            String accessToken = getAccessToken();
            if (null == accessToken || accessToken.isEmpty()) {
                reason = ThingsModel.ControlReason.ACCESS_DENIED;
                return;
            }

            ThingsDevice thingsDevice = mThingsDevices.get(deviceId);
            if (null == thingsDevice) {
                CLog.w(TAG, "renameDevice device not founded deviceId: " + deviceId);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            HueUserName.UserNameInfos userNameInfos = HueUserName.getInfo();
            if (null == userNameInfos) {
                CLog.w(TAG, "renameDevice UserNameInfos is null");
                reason = ThingsModel.ControlReason.ACCESS_DENIED;
                return;
            }

            String bridgeId = HueModel.ServiceId.getBridgeId(ThingsDevice.getServiceId(deviceId));

            HueUserName.UserNameInfo userNameInfo = null;
            for (HueUserName.UserNameInfo info : userNameInfos.infos) {
                if (info.id.equals(bridgeId)) {
                    userNameInfo = info;
                    break;
                }
            }

            if (null == userNameInfo) {
                CLog.w(TAG, "renameDevice UserNameInfo is null bridgeId: " + bridgeId);
                reason = ThingsModel.ControlReason.ACCESS_DENIED;
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "renameDevice controlId: " + controlHandler.getId() + ", deviceId: " +
                        deviceId + ", alias:" + alias);
            }
            HueProxy.Result<Boolean> result = HueProxy.getInstance().setLightAttributes(
                    mHueRemoteApi.setLightAttributes(accessToken, bridgeId, userNameInfo.userName,
                            HueModel.ServiceId.getDeviceId(ThingsDevice.getServiceId(deviceId)),
                            HueDeviceInfo.Lights.SetLightAttributes.Request.Name.getJson(alias)));
            if (result.get()) {
                reason = ThingsModel.ControlReason.SUCCESS;
            } else {
                reason = HueModelUtils.convertReason(result.getHttpStatus(), result.getErrorCode());
                CLog.w(TAG, "renameDevice httpstatus: " + result.getHttpStatus() +
                        ", errorCode: " + result.getErrorCode());
                return;
            }

            thingsDevice.setName(alias);
            thingsDevice.setAlias(alias);

            notiDeviceUpdated(thingsDevice);
        } catch (Exception e) {
            reason = ThingsModel.ControlReason.UNKNOWN;
            CLog.exception(TAG, e);
        } finally {
            controlHandler.finish(reason);
        }
    }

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

        mHueRemoteApi = null;
        mThingsDevices.clear();
        mContext = null;
        mListener = null;
    }
}
