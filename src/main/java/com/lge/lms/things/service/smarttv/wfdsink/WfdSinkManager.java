package com.lge.lms.things.service.smarttv.wfdsink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.external.wfd.WfdManagerEx;
import com.lge.lms.external.wfd.WfdManagerEx.IOnResult;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.ConnectionValue;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkHandler;
import com.lge.lms.util.JsonHelper;

import org.json.JSONObject;

public class WfdSinkManager {
    public static final String TAG = WfdSinkManager.class.getSimpleName();
    private static final String TAG_REQUEST_MSG = "request_msg";
    private static final String WAIT_DISCONNECT_TAG = "wfd.sink.wait.disconnect.tag";
    private static final String WAIT_CONNECT_TAG = "wfd.sink.wait.connect.tag";
    private static final String URL_REQUEST_MSG = "ssap://com.webos.service.miracasttx/requestMsg";
    private static final String URL_GET_STATE = "ssap://com.webos.service.miracasttx/getState";
    /**
     * Resolves to ".../miracasttx/getDeviceInfo" because the method name is swapped into the
     * getState URL.
     */
    private static String sBaseUrl = URL_GET_STATE.replace("getState", "getDeviceInfo");
    private static final int WAIT_DISCONNECT_TIMEOUT = 5000;
    private static final int WAIT_CONNECT_TIMEOUT = 15000;

    private static WfdSinkManager sInstance = new WfdSinkManager();
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private ConnectSdkHandler mConnectSdkHandler = null;
    private IWfdSinkManager mListener = null;
    private ThingsDevice mCurrentDevice = null;
    private String mPreState = null;

    private WfdSinkManager() {
        // Do nothing
    }

    public static WfdSinkManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context, ConnectSdkHandler connectSdkHandler, IWfdSinkManager listener) {
        if (context == null || connectSdkHandler == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", connectSdkHandler: " + connectSdkHandler);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
        mContext = context;
        mConnectSdkHandler = connectSdkHandler;
        mListener = listener;

        // Worker thread with its own looper
        Thread workerThread = new Thread() {
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        workerThread.setName(TAG + "Thread");
        workerThread.start();

        WfdManagerEx.getInstance().registerListener(mIWfdManagerEx);
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        WfdManagerEx.getInstance().unregisterListener(mIWfdManagerEx);
        // The looper is quit only when the handler was created. A terminate that runs before the
        // worker thread has started leaves that thread looping.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
            mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        mConnectSdkHandler = null;
        mContext = null;
        mListener = null;
        mPreState = null;
    }

    public synchronized ControlReason connect(
            ControlHandler controlHandler, ThingsDevice device,
            ConnectableDevice connectableDevice, boolean isForceConnect) {
        if (controlHandler == null || device == null || connectableDevice == null) {
            CLog.e(TAG, "connect null parameter device: " + device);
            return ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "connect device: " + device + ", isForceConnect: " + isForceConnect);
        }
        ControlReason result = ControlReason.UNKNOWN;
        try {
            // Only one WFD link exists at a time. A live link to a different device is torn down
            // before this device is claimed. A link to the same device is reported as connected
            // (index 2, value 0) and nothing is redone.
            if (WfdManagerEx.getInstance().isConnected()) {
                if (device.equals(mCurrentDevice)) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "connect already connected: " + device.getDeviceId());
                    }
                    if (mListener != null) {
                        mListener.onUpdateFeature(device.getDeviceId(), 2, 0);
                    }
                    result = ControlReason.SUCCESS;
                    return result;
                }
                forceDisconnect(mCurrentDevice);
            }
            // The device is claimed before any request to the TV. The listener sees the connecting
            // state (index 1) at once, and the failure path in finally has a device to clear.
            mCurrentDevice = device;
            if (mListener != null) {
                mListener.onUpdateFeature(device.getDeviceId(), 1, 0);
            }

            if (isForceConnect) {
                // The forced path does not query the state again. It relies on mPreState, which
                // holds the TV state saved by an earlier non-forced attempt. If no such attempt
                // happened, mPreState is null, getMsg returns null, and this connect fails with
                // DEVICE_NOT_RESPONSE.
                if (!requestStopMsg(controlHandler, connectableDevice, mPreState)) {
                    CLog.e(TAG, "connect request stop failed");
                    result = ControlReason.DEVICE_NOT_RESPONSE;
                    return result;
                }
                // The saved state is used only once. A second forced connect without a fresh
                // getState in between cannot send a stop message again.
                mPreState = null;
            } else {
                // Check the TV state before starting the stream
                GetState.Response getStateResp = requestGetState(connectableDevice);
                if (getStateResp != null) {
                    // The TV state is saved even when it blocks the connection. A later forced
                    // connect then knows which activity to stop. onConnected also reads this
                    // value: "acr" reports the value 1 instead of 0.
                    mPreState = getStateResp.tv;
                }
                result = getControlReason(getStateResp);
                if (result != ControlReason.SUCCESS) {
                    CLog.e(TAG, "connect not available state");
                    return result;
                }
            }

            GetDeviceInfo.Response getInfoResp = requestGetMiracastInfo(connectableDevice);
            if (getInfoResp == null || !getInfoResp.result) {
                result = ControlReason.DEVICE_NOT_RESPONSE;
                return result;
            }

            if (controlHandler.isCanceled()) {
                result = ControlReason.CANCELED;
                return result;
            }

            controlHandler.setData(WAIT_CONNECT_TAG, 0);
            // The link can come up between the earlier check and this point. In that case no
            // connect is started, the tag stays 0, and the caller waits the full 15000 ms timeout.
            if (!WfdManagerEx.getInstance().isConnected()) {
                WfdManagerEx.getInstance().connect(device.getName(), getInfoResp.p2pMac, getInfoResp.p2pListenChannel, new IOnResult() {
                    @Override
                    public void onResult(boolean success, int reason) {
                        // Tag values are 0 = pending, 1 = success, 2 = failure. The same scheme is
                        // used for disconnect and surface updates.
                        controlHandler.setData(WAIT_CONNECT_TAG, success ? 1 : 2);
                    }
                });
            }
            // Re-read right after the connect call, since the IOnResult callback may already have
            // set 1 (success) or 2 (failure) synchronously. Only the value 0 (still pending) leads
            // to the wait. The local value is read again after waitPrepare returns, so a result
            // that arrives during the wait is seen.
            int resultTag = (int) controlHandler.getData(WAIT_CONNECT_TAG);
            if (resultTag == 0) {
                controlHandler.waitPrepare(WAIT_CONNECT_TIMEOUT, WAIT_CONNECT_TAG);
                resultTag = (int) controlHandler.getData(WAIT_CONNECT_TAG);
            }
            if (controlHandler.isCanceled()) {
                forceDisconnect(device);
                result = ControlReason.CANCELED;
                return result;
            }

            if (resultTag == 1) {
                result = ControlReason.SUCCESS;
            } else {
                result = ControlReason.DEVICE_NOT_RESPONSE;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Every path that does not end in SUCCESS tears down the link and clears
            // mCurrentDevice, including early returns, cancellation and exceptions. A cancelled
            // connect therefore calls forceDisconnect twice, once on cancel and once here. The
            // second call finds mCurrentDevice already null and only sends a further disconnect
            // request.
            if (result != ControlReason.SUCCESS) {
                forceDisconnect(device);
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "connect result: " + result);
        }
        return result;
    }

    /**
     * Subscribes to getState and blocks up to 5000 ms for a push that reports "idle". Any other
     * state is ignored, so the wait runs until timeout. A parse error or a subscription error
     * wakes the waiter early without setting "state". It returns true only when "state" was set.
     * The subscription is always released in the finally block, including when subscribeSSG
     * returned null.
     */
    private boolean getStateForConnect(ControlHandler controlHandler, ConnectableDevice connectableService) {
        if (controlHandler.isCanceled()) {
            return false;
        }

        ServiceSubscription subscription = null;
        try {
            subscription = subscribeSSG(connectableService, URL_GET_STATE, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "subscribeGetState onSuccess: " + response);
                    }
                    try {
                        final GetState.Response getStateResp = GetState.Response.create((JSONObject) response);
                        if (getStateResp != null && GetState.IDLE.equals(getStateResp.tv)) {
                            controlHandler.setData("state", getStateResp.tv);
                            controlHandler.notifyPrepare("get_state");
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        controlHandler.notifyPrepare("get_state");
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "subscribeGetState onError: " + error);
                    }
                    controlHandler.notifyPrepare("get_state");
                }
            });

            controlHandler.waitPrepare(5000, "get_state");
            if (controlHandler.isCanceled()) {
                return false;
            }

            // "state" is never cleared here. A value left by an earlier call on the same
            // controlHandler would make this check pass.
            if (controlHandler.getData("state") != null) {
                return true;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            unsubscribe(connectableService, subscription);
        }
        return false;
    }

    public synchronized ControlReason disconnect(ControlHandler controlHandler, ThingsDevice device) {
        if (controlHandler == null || device == null) {
            CLog.e(TAG, "disconnect null parameter device: " + device);
            return ControlReason.UNKNOWN;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "disconnect device: " + device);
        }

        // The tag is reset before disconnect is called, because the callback may run synchronously
        // and set the final value at once.
        controlHandler.setData(WAIT_DISCONNECT_TAG, 0);
        WfdManagerEx.getInstance().disconnect(new IOnResult() {
            @Override
            public void onResult(boolean success, int reason) {
                controlHandler.setData(WAIT_DISCONNECT_TAG, success ? 1 : 2);
            }
        });
        int result = (int) controlHandler.getData(WAIT_DISCONNECT_TAG);

        if (result == 0) {
            controlHandler.waitPrepare(WAIT_DISCONNECT_TIMEOUT, WAIT_DISCONNECT_TAG);
        }

        // Success is judged from the live link state, not from the callback value. A failure
        // report or a timeout still counts as SUCCESS once the link is down.
        if (WfdManagerEx.getInstance().isConnected()) {
            return ControlReason.DEVICE_NOT_RESPONSE;
        }
        if (mCurrentDevice != null) {
            if (mListener != null) {
                mListener.onUpdateFeature(mCurrentDevice.getDeviceId(), 0, 0);
            }
            mCurrentDevice = null;
        }
        return ControlReason.SUCCESS;
    }

    /**
     * Does not wait for the disconnect result. The device is cleared at once whether or not the
     * teardown succeeds. The device argument is only checked for null, and the device that is
     * cleared is always mCurrentDevice.
     */
    public void forceDisconnect(ThingsDevice device) {
        if (device == null) {
            CLog.e(TAG, "forceDisconnect null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "forceDisconnect device: " + device);
        }

        WfdManagerEx.getInstance().disconnect(new IOnResult() {
            @Override
            public void onResult(boolean success, int reason) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "forceDisconnect onResult: " + success + ", reason: " + reason);
                }
            }
        });

        if (mCurrentDevice != null) {
            if (mListener != null) {
                mListener.onUpdateFeature(mCurrentDevice.getDeviceId(), 0, 0);
            }
            mCurrentDevice = null;
        }
    }

    public ControlReason sendInputEvent(
            ControlHandler controlHandler, ThingsDevice device, InputEvent inputEvent) {
        if (controlHandler == null || device == null) {
            CLog.e(TAG, "sendInputEvent null parameter device: " + device);
            return ControlReason.UNKNOWN;
        }

        boolean result = WfdManagerEx.getInstance().sendKeyEvent(inputEvent);
        return (result) ? ControlReason.SUCCESS : ControlReason.UNKNOWN;
    }

    private ServiceSubscription subscribeSSG(
            ConnectableDevice connectableDevice,
            String url, ResponseListener<Object> listener) {
        if (connectableDevice == null || url == null || listener == null) {
            CLog.w(TAG, "subscribeSSG null parameter");
            return null;
        }

        DeviceService service = connectableDevice.getServiceByName(WebOSTVService.ID);
        WebOSTVService webOSTVService = null;

        if (service instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) service;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeSSG webOSTVService is null");
            return null;
        }

        return (ServiceSubscription) webOSTVService.subscribeSSG(url, new JSONObject(), listener);
    }

    private void unsubscribe(ConnectableDevice connectableDevice, ServiceSubscription subscription) {
        if (connectableDevice == null || subscription == null) {
            CLog.w(TAG, "unsubscribe null parameter");
            return;
        }

        subscription.unsubscribe();
    }

    /**
     * Blocks the calling thread, for up to 5000 ms, on its own Thread object, which the response
     * callback notifies. The result passes through the shared field mGetMiracastInfoResponse,
     * which is reset to null before each request. A notify that fires before this thread enters
     * wait() is lost, and the call then sleeps out the full timeout. Returns null when there is no
     * reply, an error, or a timeout.
     */
    private GetDeviceInfo.Response requestGetMiracastInfo(ConnectableDevice connectableDevice) {
        try {
            Thread curThread = Thread.currentThread();
            mGetMiracastInfoResponse = null;

            boolean result = requestSSG(connectableDevice, sBaseUrl, null, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestGetMiracastInfo onSuccess: " + response);
                    }
                    mGetMiracastInfoResponse = GetDeviceInfo.Response.create((JSONObject) response);
                    synchronized (curThread) {
                        curThread.notifyAll();
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestGetMiracastInfo onError: " + error);
                    }
                    synchronized (curThread) {
                        curThread.notifyAll();
                    }
                }
            });

            if (!result) {
                CLog.d(TAG, "requestGetMiracastInfo fail: " + connectableDevice);
            }
            synchronized (curThread) {
                curThread.wait(5000);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return mGetMiracastInfoResponse;
    }

    private GetDeviceInfo.Response mGetMiracastInfoResponse = null;

    private boolean requestSSG(ConnectableDevice connectableDevice,
                               String url, JSONObject obj, ResponseListener<Object> listener) {
        if (connectableDevice == null || url == null || listener == null) {
            CLog.w(TAG, "requestSSG null parameter");
            return false;
        }

        DeviceService service = connectableDevice.getServiceByName(WebOSTVService.ID);
        WebOSTVService webOSTVService = null;

        if (service instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) service;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return false;
        }

        if (obj != null) {
            webOSTVService.requestSSG(url, obj, listener);
        } else {
            webOSTVService.requestSSG(url, new JSONObject(), listener);
        }

        return true;
    }

    /**
     * Uses the same blocking scheme as requestGetMiracastInfo, with the shared field
     * mGetStateResponse. Returns null on error or timeout, which getControlReason maps to
     * DEVICE_NOT_RESPONSE.
     */
    private GetState.Response requestGetState(ConnectableDevice connectableDevice) {
        try {
            Thread curThread = Thread.currentThread();
            mGetStateResponse = null;

            boolean result = requestSSG(connectableDevice, URL_GET_STATE, null, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestGetMiracastInfo onSuccess: " + response);
                    }
                    mGetStateResponse = GetState.Response.create((JSONObject) response);
                    synchronized (curThread) {
                        curThread.notifyAll();
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestGetMiracastInfo onError: " + error);
                    }
                    synchronized (curThread) {
                        curThread.notifyAll();
                    }
                }
            });

            if (!result) {
                CLog.d(TAG, "requestGetMiracastInfo fail: " + connectableDevice);
            }
            synchronized (curThread) {
                curThread.wait(5000);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return mGetStateResponse;
    }

    private GetState.Response mGetStateResponse = null;
    private static final int WAIT_SET_SURFACE_TIMEOUT = 5000;
    private static final String WAIT_SET_SURFACE_TAG = "wfd.sink.wait.set.surface.tag";
    private static final int WAIT_SURFACE_TIMEOUT = 5000;
    private static final String WAIT_SURFACE_TAG = "wfd.sink.wait.surface.tag";
    private WfdManagerEx.IWfdManagerEx mIWfdManagerEx = new WfdManagerEx.IWfdManagerEx() {
        @Override
        public void onConnected() {
            if (mListener == null || mCurrentDevice == null) {
                return;
            }
            if ("acr".equals(mPreState)) {
                mListener.onUpdateFeature(mCurrentDevice.getDeviceId(), 2, 1);
                return;
            }
            mListener.onUpdateFeature(mCurrentDevice.getDeviceId(), 2, 0);
        }

        @Override
        public void onDisconnected() {
            if (mListener == null || mCurrentDevice == null) {
                return;
            }
            mListener.onUpdateFeature(mCurrentDevice.getDeviceId(), 0, 0);
        }

        @Override
        public void onEnabled() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onEnabled");
            }
            if (mWaitSetSurfaceCh != null) {
                mWaitSetSurfaceCh.notifyPrepare(WAIT_SET_SURFACE_TAG);
                mWaitSetSurfaceCh = null;
            }
        }
    };
    private ControlHandler mWaitSetSurfaceCh = null;

    /**
     * If TV-to-phone WFD is not yet enabled, this blocks up to 5000 ms until onEnabled releases
     * the handler stored in mWaitSetSurfaceCh. Enablement is checked again after the wait, because
     * it could also end by timeout. The stored handler is reset on entry, so a handler left by an
     * earlier call is never notified.
     */
    public ControlReason updateSurface(ControlHandler controlHandler, ThingsDevice device, ConnectionValue connectionValue) {
        if (controlHandler == null) {
            CLog.e(TAG, "updateSurface");
            return ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateSurface device: " + device);
        }
        mWaitSetSurfaceCh = null;
        if (!WfdManagerEx.getInstance().isWfdTVtoPhoneEnabled()) {
            mWaitSetSurfaceCh = controlHandler;
            controlHandler.waitPrepare(WAIT_SET_SURFACE_TIMEOUT, WAIT_SET_SURFACE_TAG);
        }
        if (controlHandler.isCanceled()) {
            return ControlReason.CANCELED;
        }

        if (WfdManagerEx.getInstance().isWfdTVtoPhoneEnabled()) {
            return updateSurfaceInner(controlHandler, device, connectionValue);
        } else {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateSurface wfd state disabled!");
            }
            return ControlReason.UNKNOWN;
        }
    }

    /**
     * Any result other than SUCCESS, including a timeout, tears down the WFD link. A failed
     * surface update therefore ends the session.
     */
    private synchronized ControlReason updateSurfaceInner(
            final ControlHandler controlHandler, ThingsDevice device, ConnectionValue connectionValue) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateSurfaceInner");
        }
        ControlReason result = ControlReason.UNKNOWN;
        try {
            controlHandler.setData(WAIT_SURFACE_TAG, 0);
            WfdManagerEx.getInstance().updateSurface(
                    connectionValue.getSurface(),
                    connectionValue.getWidth(),
                    connectionValue.getHeight(),
                    connectionValue.getOrientation(),
                    connectionValue.getMode(),
                    new IOnResult() {
                        @Override
                        public void onResult(boolean success, int reason) {
                            controlHandler.setData(WAIT_SURFACE_TAG, success ? 1 : 2);
                        }
                    });
            int resultTag = (int) controlHandler.getData(WAIT_SURFACE_TAG);
            if (resultTag == 0) {
                controlHandler.waitPrepare(WAIT_SURFACE_TIMEOUT, WAIT_SURFACE_TAG);
            }
            // Like connect, this reads the tag again after the wait, so a result delivered
            // during waitPrepare is seen.
            if ((int) controlHandler.getData(WAIT_SURFACE_TAG) == 1) {
                result = ControlReason.SUCCESS;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (result != ControlReason.SUCCESS) {
                forceDisconnect(device);
            }
        }
        return result;
    }

    private boolean requestStopMsg(final ControlHandler controlHandler, ConnectableDevice connectableDevice, String state) {
        try {
            JSONObject param = RequestMsg.Request.getMsg(state);
            if (param == null) {
                return false;
            }

            controlHandler.setData("result", Boolean.FALSE);
            boolean requestResult = requestSSG(connectableDevice, URL_REQUEST_MSG, param, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestStopMsg onSuccess: " + response);
                    }
                    controlHandler.setData("result", Boolean.TRUE);
                    controlHandler.notifyPrepare(TAG_REQUEST_MSG);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestStopMsg onError: " + error);
                    }
                    controlHandler.setData("result", Boolean.TRUE);
                    controlHandler.notifyPrepare(TAG_REQUEST_MSG);
                }
            });

            if (!requestResult) {
                CLog.d(TAG, "requestStopMsg fail: " + connectableDevice);
            }

            // onError also sets "result" to TRUE. A rejected stop message therefore does not fail
            // the request by itself. Whether the TV really went idle is decided only by
            // getStateForConnect below.
            if ((Boolean) controlHandler.getData("result") == false) {
                // If requestSSG could not be sent, no callback arrives and this wait runs for the
                // full 3000 ms.
                controlHandler.waitPrepare(3000, TAG_REQUEST_MSG);
                if (controlHandler.isCanceled()) {
                    return false;
                }
            }

            if (getStateForConnect(controlHandler, connectableDevice)) {
                return true;
            } else {
                CLog.w(TAG, "requestStopMsg getStateForConnect not idle state");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    /**
     * Both "idle" and "acr" allow a connection. Every other known state maps to its own refusal
     * reason. A state that is unknown, or that comes with "returnValue" false, gives UNKNOWN, and
     * a missing reply gives DEVICE_NOT_RESPONSE. A successful reply without a "tv" field would
     * make the switch throw on the null string.
     */
    private ControlReason getControlReason(GetState.Response getStateResp) {
        if (getStateResp != null && getStateResp.result) {
            switch (getStateResp.tv) {
                case GetState.IDLE:
                case GetState.ACR:
                    return ControlReason.SUCCESS;
                case GetState.AIRPLAY:
                    return ControlReason.RUNNING_AIRPLAY;
                case GetState.RECORDING:
                    return ControlReason.RECORDING;
                case GetState.STREAMING:
                    return ControlReason.NOT_AVAILABLE;
                case GetState.MIRACAST_RX_PLAYING:
                    return ControlReason.ALREADY_PLAYING;
                case GetState.MIRACAST_TX_PLAYING:
                    return ControlReason.OTHER_OCCUPIED;
                default:
                    return ControlReason.UNKNOWN;
            }
        } else {
            return ControlReason.DEVICE_NOT_RESPONSE;
        }
    }

    /**
     * index 0, 1 and 2 are the disconnected, connecting and connected updates sent by this class.
     * value is 1 only for a connection that replaced an "acr" state.
     */
    public interface IWfdSinkManager {
        void onUpdateFeature(String deviceId, int index, int value);
    }

    public static class RequestMsg {
        public static class Request {
            /**
             * Returns null for a null state, or for a state that has no matching stop message,
             * such as "idle". A null return makes the forced connect fail.
             */
            static public JSONObject getMsg(String preState) {
                if (preState == null) {
                    return null;
                }
                String msg = null;
                 if (GetState.MIRACAST_RX_PLAYING.equals(preState)) {
                    msg = "stop_miracast";
                } else if (GetState.RECORDING.equals(preState)) {
                    msg = "stop_recording";
                } else if (GetState.AIRPLAY.equals(preState)) {
                    msg = "stop_airplay";
                } else if (GetState.ACR.equals(preState)) {
                    msg = "stop_acr";
                }

                JSONObject jsonRoot = null;
                if (msg != null) {
                    jsonRoot = new JSONObject();
                    try {
                        jsonRoot.put("msg", msg);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
                return jsonRoot;
            }
        }
    }

    public static class GetDeviceInfo {
        public static class Response {
            public boolean result = false;
            public String p2pMac = null;
            public int p2pListenChannel = -1;

            public static Response create(JSONObject jsonObject) {
                if (jsonObject == null) {
                    return null;
                }

                JsonObject data = JsonHelper.parse(jsonObject.toString());
                final Response response = new Response();
                try {
                    // "returnValue" is read as a string and parsed with Boolean.valueOf, so
                    // anything other than "true" (case ignored) counts as false. The p2p fields
                    // keep their defaults, null and -1, unless the result is true.
                    response.result = Boolean.valueOf(JsonHelper.getString(data, "returnValue"));
                    if (response.result) {
                        response.p2pMac = JsonHelper.getString(data, "p2pMac");
                        response.p2pListenChannel = JsonHelper.getInt(data, "p2pListenChannel");
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }
    }

    public static class GetState {
        private static final String IDLE = "idle";
        private static final String MIRACAST_TX_PLAYING = "miracast_tx_playing";
        private static final String MIRACAST_RX_PLAYING = "miracast_rx_playing";
        private static final String STREAMING = "8Kstreaming";
        private static final String AIRPLAY = "airplay";
        private static final String RECORDING = "recording";
        private static final String ACR = "acr";
        private static final String OTHERS = "others";
        public static class Response {
            public boolean result = false;
            public String p2p = null;
            public String rtsp = null;
            public String solnoLia = null;
            public String tv = null;

            // TODO check subscribed on response
            public boolean subscribed = false;

            // TODO check osdOnly on response
            public boolean osdOnlyDisplay = false;

            public static Response create(JSONObject jsonObject) {
                if (jsonObject == null) {
                    return null;
                }

                JsonObject data = JsonHelper.parse(jsonObject.toString());
                final Response response = new Response();
                try {
                    // Fields that are absent keep their defaults: result false and tv null.
                    if (!JsonHelper.isNull(data, "returnValue")) {
                        response.result = Boolean.valueOf(JsonHelper.getString(data, "returnValue"));
                    }
                    if (!JsonHelper.isNull(data, "tv")) {
                        response.tv = JsonHelper.getString(data, "tv");
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }
    }
}
