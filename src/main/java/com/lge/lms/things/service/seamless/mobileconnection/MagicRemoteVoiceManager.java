package com.lge.lms.things.service.seamless.mobileconnection;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.webos.WebOSTVTrustManager;
import com.lge.common.CException;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.util.VoiceRecordManager;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Magic remote voice manager.
 */
public class MagicRemoteVoiceManager {

    private static final String REQUEST_LAUNCH = "ssap://com.webos.applicationManager/launch";
    private static final String RESPOND_EVENT = "ssap://com.webos.service.voiceinput/respondEvent";
    private static final String SET_INPUT_EVENT = "ssap://com.webos.service.voiceconductor/setInputEvent";

    /**
     * Result codes for sendInputEventForStart and the startStreaming answer; TAG_UNKNOWN means no
     * answer arrived in time.
     */
    private static final int TAG_ERROR = 0;
    private static final int TAG_UNKNOWN = -1;
    private static final int TAG_SUCCESS = 1;
    private static final int TAG_REQUIRED = 2;

    /**
     * The constant TAG.
     */
    public static final String TAG = MagicRemoteVoiceManager.class.getSimpleName();
    private static MagicRemoteVoiceManager sInstance = new MagicRemoteVoiceManager();

    /**
     * Last key returned by getClientKey; cleared by terminate().
     */
    private String mClientKey = null;
    private RequestVoiceRunnable mRequestVoiceRunnable = null;

    /**
     * Handlers and loopers of the three threads made in initialize() and released in terminate();
     * null outside that span.
     */
    private Handler mWorkerHandler = null;
    private android.os.Looper mWorkerLooper = null;

    private Handler mRequestHandler = null;
    private android.os.Looper mRequestLooper = null;

    private Handler mSocketHandler = null;
    private android.os.Looper mSocketLooper = null;

    /**
     * The interface Magic remote voice listener.
     */
    public interface IMagicRemoteVoiceListener {
        /**
         * On voice control result.
         *
         * @param isStart the is start
         * @param reason  the reason
         */
        void onVoiceControlResult(boolean isStart, ThingsModel.ControlReason reason);

    }

    private MagicRemoteVoiceManager() {

    }

    /**
     * True only when the first "eula" entry with a non-empty "require" array lists "voice2" first,
     * e.g. [{"condition":"eula","require":["voice2"]}]. Null input, a missing key, an entry
     * without "condition" before it, or any other first value gives false.
     */
    private boolean checkPreCondition(JSONObject nlpParams) {
        if (nlpParams == null) {
            return false;
        }

        try {
            if (!nlpParams.has("requiredConditions")) {
                return false;
            }

            JSONArray requiredConditions = nlpParams.getJSONArray("requiredConditions");
            if (requiredConditions == null) {
                return false;
            }

            int length = requiredConditions.length();
            for (int i = 0; i < length; i++) {
                JSONObject requiredCondition = requiredConditions.getJSONObject(i);

                String condition = requiredCondition.getString("condition");
                if ("eula".equals(condition)) {
                    JSONArray result = requiredCondition.getJSONArray("require");

                    if (result.length() > 0) {
                        return "voice2".equals(result.get(0));
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    /**
     * Looks up the stored client key by the service id derived from deviceId, then by the Connect
     * SDK device id. The result, null included, replaces mClientKey.
     */
    private String getClientKey(String deviceId, ConnectableDevice connectableDevice) {
        String clientKey = null;
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
        if (discoveryManager == null) {
            return null;
        }

        com.connectsdk.device.ConnectableDeviceStore connectableDeviceStore = discoveryManager.getConnectableDeviceStore();
        if (connectableDeviceStore == null) {
            return null;
        }

        clientKey = connectableDeviceStore.getClientKey(ThingsDevice.getServiceId(deviceId));
        if (clientKey == null) {
            clientKey = connectableDeviceStore.getClientKey(connectableDevice.getId());
        }

        mClientKey = clientKey;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getClientKey: " + mClientKey);
        }

        return mClientKey;
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static MagicRemoteVoiceManager getInstance() {
        return sInstance;
    }

    /**
     * Asks the TV to open com.webos.app.eula in the voice2 context and blocks up to 5 s for the
     * answer. False when canceled before or after the wait, or on any exception.
     */
    private boolean requestLaunch(final ControlHandler controlHandler, ConnectableDevice connectableDevice) {
        if (controlHandler.isCanceled()) {
            return false;
        }

        try {
            JSONObject payload = new JSONObject();
            JSONObject temp = new JSONObject();

            try {
                payload.put("id", "com.webos.app.eula");
                temp.put("context", "voice2");
                payload.put("params", temp);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            requestSSG(connectableDevice, REQUEST_LAUNCH, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(final Object o) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestLaunch onSuccess: " + o);
                    }

                    controlHandler.setData("result", Boolean.TRUE);
                    controlHandler.notifyPrepare("wait_voice_launch");
                }

                @Override
                public void onError(final ServiceCommandError serviceCommandError) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestLaunch onError: " + serviceCommandError);
                    }

                    controlHandler.setData("result", Boolean.FALSE);
                    controlHandler.notifyPrepare("wait_voice_launch");
                }
            });

            controlHandler.waitPrepare(5000, "wait_voice_launch");
            if (controlHandler.isCanceled()) {
                return false;
            }

            return (boolean) controlHandler.getData("result");
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return false;
        }
    }

    /**
     * With a null argument or no "webOS TV" service the listener is never called, so callers
     * waiting on it return only when their timeout ends.
     */
    private void requestSSG(ConnectableDevice connectableDevice, String uri, JSONObject payload, ResponseListener<Object> listener) {
        if (connectableDevice == null || uri == null || listener == null) {
            CLog.w(TAG, "requestSSG null parameter");
            return;
        }

        DeviceService deviceService = connectableDevice.getServiceByName("webOS TV");
        WebOSTVService webOSTVService = (deviceService instanceof WebOSTVService) ? (WebOSTVService) deviceService : null;

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return;
        }

        webOSTVService.requestSSG(uri, payload, listener);
    }

    /**
     * Sends the hold-key down event and blocks up to 5 s. Returns TAG_SUCCESS when the reply has
     * no requiredConditions, TAG_REQUIRED when checkPreCondition matches, TAG_ERROR on error, and
     * TAG_UNKNOWN otherwise (other conditions, timeout, exception).
     */
    private int sendInputEventForStart(final ControlHandler controlHandler, final ConnectableDevice connectableDevice, final String clientKey) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "sendInputEventForStart");
        }

        int result = TAG_UNKNOWN;

        try {
            JSONObject payload = new JSONObject();
            try {
                payload.put("inputType", "hold");
                payload.put("deviceId", "mobile");
                payload.put("detectShortPress", false);
                payload.put("checkPrecondition", true);
                payload.put("autoEndDetection", true);
                payload.put("event", "down");

                JSONObject deviceParam = new JSONObject();
                deviceParam.put("key", clientKey);

                payload.put("deviceParam", deviceParam);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            // Reset first so a value left in the handler by an earlier step is not returned after
            // a timeout.
            controlHandler.setData("result", TAG_UNKNOWN);
            requestSSG(connectableDevice, SET_INPUT_EVENT, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(final Object o) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "event down onSuccess: " + o);
                    }
                    JSONObject nlpParams = (JSONObject) o;
                    if (nlpParams == null || !nlpParams.has("requiredConditions")) {
                        controlHandler.setData("result", TAG_SUCCESS);
                    } else {
                        // When requiredConditions are present but not the voice2 EULA, result
                        // stays TAG_UNKNOWN.
                        if (checkPreCondition(nlpParams)) {
                            controlHandler.setData("result", TAG_REQUIRED);
                        }
                    }

                    controlHandler.notifyPrepare("wait_required_condition");
                }

                @Override
                public void onError(final ServiceCommandError serviceCommandError) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "event down onError: " + serviceCommandError);
                    }

                    controlHandler.setData("result", TAG_ERROR);
                    controlHandler.notifyPrepare("wait_required_condition");
                }
            });

            controlHandler.waitPrepare(5000, "wait_required_condition");
            return controlHandler.getData("result") != null ? (int) controlHandler.getData("result") : result;
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return TAG_UNKNOWN;
        }
    }

    /**
     * Sends the matching up event without waiting for its reply and always returns TAG_UNKNOWN;
     * run() waits for the TV's stopStreaming message instead.
     */
    private int sendInputEventForStop(final ConnectableDevice connectableDevice, final String clientKey) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "sendInputEventForStop");
        }

        try {
            JSONObject payload = new JSONObject();
            try {
                payload.put("inputType", "hold");
                payload.put("deviceId", "mobile");
                payload.put("detectShortPress", false);
                payload.put("checkPrecondition", true);
                payload.put("event", "up");

                JSONObject deviceParam = new JSONObject();
                deviceParam.put("key", clientKey);

                payload.put("deviceParam", deviceParam);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            requestSSG(connectableDevice, SET_INPUT_EVENT, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(final Object o) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "event up onSuccess: " + o);
                    }
                }

                @Override
                public void onError(final ServiceCommandError serviceCommandError) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "event up onError: " + serviceCommandError);
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return TAG_UNKNOWN;
    }

    /**
     * Replaces any earlier session. The old runnable only gets the exit signal, and the new one is
     * queued behind it on the single request thread, so it starts after the old run() returns.
     * Only TAG_REQUIRED blocks the start; TAG_ERROR and TAG_UNKNOWN still start a session. Needs
     * initialize() to have set mRequestHandler.
     */
    private ThingsModel.ControlReason startRemoteVoiceControl(final ControlHandler controlHandler, final ConnectableDevice connectableDevice, final String clientKey, IMagicRemoteVoiceListener listener) {
        if (mRequestVoiceRunnable != null) {
            mRequestVoiceRunnable.exit();
            mRequestVoiceRunnable = null;
        }

        // mClientKey holds the same key as clientKey here, since doVoiceControl has just set it
        // through getClientKey.
        int tag = sendInputEventForStart(controlHandler, connectableDevice, mClientKey);
        if (tag == TAG_REQUIRED) {
            return ThingsModel.ControlReason.ACCESS_DENIED;
        }

        mRequestVoiceRunnable = new RequestVoiceRunnable(connectableDevice, clientKey, listener);
        mRequestHandler.post(mRequestVoiceRunnable);

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Only signals exit and returns SUCCESS at once; the runnable's finally block sends the up
     * event and reports the stop to the listener. The field is kept so later stream messages still
     * reach that runnable.
     */
    private ThingsModel.ControlReason stopRemoteVoiceControl(final ControlHandler controlHandler, final ConnectableDevice connectableDevice, final String clientKey) {
        if (mRequestVoiceRunnable != null) {
            mRequestVoiceRunnable.exit();
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Do voice control things model . control reason.
     *
     * @param controlHandler the control handler
     * @param deviceId       the device id
     * @param connectableDevice        the connectable device
     * @param voiceSearch    the voice search
     * @param listener       the listener
     * @return the things model . control reason
     */
    public synchronized ThingsModel.ControlReason doVoiceControl(final ControlHandler controlHandler, final String deviceId, final ConnectableDevice connectableDevice, final ThingsFeature.VoiceSearch voiceSearch, IMagicRemoteVoiceListener listener) {
        // Synchronized so start and stop requests replace mRequestVoiceRunnable one at a time. The
        // caller's thread blocks up to 5 s on the TV's answer. With isShowTerm only the EULA app
        // is launched and no session starts.
        if (controlHandler == null || deviceId == null || connectableDevice == null || voiceSearch == null) {
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "doVoiceControl deviceId: " + deviceId + ", value: " + voiceSearch.getValue() + " , isShowTerm: " + voiceSearch.getIsShowTerm());
        }

        if (voiceSearch.getIsShowTerm()) {
            if (requestLaunch(controlHandler, connectableDevice)) {
                return ThingsModel.ControlReason.SUCCESS;
            } else {
                return ThingsModel.ControlReason.UNKNOWN;
            }
        } else {
            String clientKey = getClientKey(deviceId, connectableDevice);
            if (clientKey == null) {
                if (CLog.sIsEnabled) {
                    CLog.w(TAG, "doVoiceControl clientKey is null");
                }

                return ThingsModel.ControlReason.UNKNOWN;
            }

            // Any value other than PowerValue.ON stops the session.
            if (voiceSearch.getValue() == ThingsFeature.PowerValue.ON) {
                return startRemoteVoiceControl(controlHandler, connectableDevice, clientKey, listener);
            } else {
                return stopRemoteVoiceControl(controlHandler, connectableDevice, clientKey);
            }
        }
    }

    /**
     * Handle message from mobile connection.
     *
     * @param connectableDevice       the connectable device
     * @param nlpParams the nlp params
     */
    public void handleMessageFromMobileConnection(final ConnectableDevice connectableDevice, final JSONObject nlpParams) {
        if (connectableDevice == null || nlpParams == null) {
            CLog.e(TAG, "handleMessageFromMobileConnection null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleMessageFromMobileConnection nlpParams: " + nlpParams);
        }

        // Work moves to the worker thread because stopStreaming blocks up to 5 s. Messages are
        // dropped while initialize() has not yet set the handler. A missing command, url or port
        // throws inside the task and is only logged; unknown commands are ignored.
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String command = nlpParams.getString("command");
                        if ("startStreaming".equals(command)) {
                            String url = nlpParams.getString("url");
                            int port = nlpParams.getInt("port");
                            if (mRequestVoiceRunnable != null) {
                                mRequestVoiceRunnable.onReceiveStartStreaming(connectableDevice, url, port);
                            }
                        } else if ("stopStreaming".equals(command)) {
                            if (mRequestVoiceRunnable != null) {
                                mRequestVoiceRunnable.onReceiveStopStreaming(connectableDevice);
                            }
                        } else if ("restartTimer".equals(command)) {
                            if (mRequestVoiceRunnable != null) {
                                mRequestVoiceRunnable.restartTimer(connectableDevice);
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }

    /**
     * One voice session. Its fields are touched from the request thread, the worker thread, the
     * socket thread and the recorder callbacks, and these meet only through wait and notify on
     * Thread objects.
     */
    private class RequestVoiceRunnable implements Runnable {
        /**
         * Filled only by onReceiveStartStreaming; its presence tells run() that the TV answered.
         */
        private class Request {
            public ConnectableDevice device;
            public String url;
            public int port;
        }

        private Request mRequest = null;
        private int mTag = TAG_UNKNOWN;
        private boolean mIsExit = false;
        private boolean mIsReady = false;

        private long mRestartTimer = -1;

        private ConnectableDevice mConnectableDevice = null;

        private SocketConnection mSocketConnection = null;
        private String mClientKey = null;
        private IMagicRemoteVoiceListener mListener = null;

        private Thread mWaitThread = null;
        private Thread mWaitRespondEventThread = null;
        private Thread mWaitConnectedThread = null;
        private Thread mWaitReceiveStopThread = null;

        /**
         * The Reason.
         */
        public ThingsModel.ControlReason mReason = ThingsModel.ControlReason.UNKNOWN;
        private boolean mOnReceiveStopStreaming = false;

        /**
         * Instantiates a new Request voice runnable.
         *
         * @param connectableDevice the connectable device
         * @param clientKey     the client key
         * @param listener      the listener
         */
        public RequestVoiceRunnable(ConnectableDevice connectableDevice, String clientKey, IMagicRemoteVoiceListener listener) {
            mConnectableDevice = connectableDevice;
            mClientKey = clientKey;
            mListener = listener;
        }

        /**
         * Ends the session when the socket is no longer open at the time recording starts.
         */
        private void checkConnection() {
            if (mSocketConnection != null && !mSocketConnection.isConnected()) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "checkConnection closed");
                }
                if (VoiceRecordManager.getInstance().isStarted()) {
                    VoiceRecordManager.getInstance().stop();
                }

                exit();
            }
        }

        private SocketConnection connectSocket(final Request request) {

            if (request == null) {
                return null;
            }

            SocketConnection socketConnection = null;
            // Without a socket handler, before initialize() or after terminate(), this returns
            // null and the run ends with NETWORK_FAIL.
            if (mSocketHandler != null) {
                // Set before posting so the socket callbacks, which run on the socket thread, find
                // the monitor to notify.
                mWaitConnectedThread = Thread.currentThread();
                socketConnection = new SocketConnection(request.device.getIpAddress(), request.port, request.url, new SocketConnection.ISocketConnection() {
                    @Override
                    public void onConnected() {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "connectSocket onConnected");
                        }
                        if (mWaitConnectedThread != null) {
                            synchronized (mWaitConnectedThread) {
                                try {
                                    mWaitConnectedThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "connectSocket onDisconnected");
                        }
                        if (mWaitConnectedThread != null) {
                            synchronized (mWaitConnectedThread) {
                                try {
                                    mWaitConnectedThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                        }

                        // Stopping the recorder leads to its onStopped, which disconnects the
                        // socket and exits the session.
                        if (VoiceRecordManager.getInstance().isStarted()) {
                            VoiceRecordManager.getInstance().stop();
                        }
                    }
                });
                mSocketHandler.post(socketConnection);
                // A notify that comes before this wait starts has no effect, so the 5 s limit
                // bounds that case. The connection is returned even when it did not open; run()
                // checks isConnected().
                synchronized (mWaitConnectedThread) {
                    try {
                        mWaitConnectedThread.wait(5000);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
                mWaitConnectedThread = null;
            }

            return socketConnection;
        }

        private void notifyStart() {
            if (mIsStart) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "notifyStart skipped");
                }
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "notifyStart");
            }
            mIsStart = true;
            if (mListener != null) {
                mListener.onVoiceControlResult(true, ThingsModel.ControlReason.SUCCESS);
            }
        }

        /**
         * The Is start.
         */
        boolean mIsStart = false;

        private void notifyStopped(ThingsModel.ControlReason reason) {
            if (!mIsStart) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "notifyStopped skipped");
                }
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "notifyStopped reason: " + reason);
            }

            mIsStart = false;
            if (mListener != null) {
                mListener.onVoiceControlResult(false, reason);
            }
        }

        private boolean startStreaming(ConnectableDevice connectableDevice, final String clientKey) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "startStreaming");
            }

            if (clientKey == null) {
                CLog.e(TAG, "startStreaming clientKey is null");
                return false;
            }

            mTag = TAG_UNKNOWN;
            try {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("command", "startStreaming");
                    payload.put("key", clientKey);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                requestSSG(connectableDevice, RESPOND_EVENT, payload, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(final Object o) {
                        if (CLog.sIsEnabled) {
                            CLog.full(TAG, "startStreaming onSuccess: " + o);
                        }
                        mTag = TAG_SUCCESS;
                        if (mWaitRespondEventThread != null) {
                            synchronized (mWaitRespondEventThread) {
                                try {
                                    mWaitRespondEventThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(final ServiceCommandError serviceCommandError) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "startStreaming onError: " + serviceCommandError);
                        }
                        mTag = TAG_ERROR;
                        if (mWaitRespondEventThread != null) {
                            synchronized (mWaitRespondEventThread) {
                                try {
                                    mWaitRespondEventThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                        }
                    }
                });

                // The listener may already have run inside requestSSG, so the wait is skipped when
                // the answer is in. After 5 s without one, mTag stays TAG_UNKNOWN and the call
                // returns false.
                if (mTag == TAG_UNKNOWN) {
                    mWaitRespondEventThread = Thread.currentThread();
                    synchronized (mWaitRespondEventThread) {
                        try {
                            mWaitRespondEventThread.wait(5000);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                    mWaitRespondEventThread = null;
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            return (mTag == TAG_SUCCESS);
        }

        private void startVoice(final String clientKey) {
            try {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("command", "voice start");
                    payload.put("key", clientKey);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                requestSSG(mRequest.device, RESPOND_EVENT, payload, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(final Object o) {
                        if (CLog.sIsEnabled) {
                            CLog.full(TAG, "startVoice onSuccess: " + o);
                        }
                    }

                    @Override
                    public void onError(final ServiceCommandError serviceCommandError) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "startVoice onError: " + serviceCommandError);
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        /**
         * Runs on the worker thread and blocks it up to 5 s for the TV's answer, then sends voice
         * stop without waiting. The local recorder is stopped first so no audio is written after
         * the stop request. Always returns true.
         */
        private boolean stopStreaming(ConnectableDevice connectableDevice, final String clientKey) {
            try {
                // Ends a startStreaming wait still pending on the request thread before this
                // thread reuses the same field for its own wait.
                if (mWaitRespondEventThread != null) {
                    synchronized (mWaitRespondEventThread) {
                        try {
                            mWaitRespondEventThread.notifyAll();
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                }

                if (VoiceRecordManager.getInstance().isStarted()) {
                    VoiceRecordManager.getInstance().stop();
                }

                JSONObject payload = new JSONObject();
                try {
                    payload.put("command", "stopStreaming");
                    payload.put("key", clientKey);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                try {
                    requestSSG(connectableDevice, RESPOND_EVENT, payload, new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(final Object o) {
                            if (CLog.sIsEnabled) {
                                CLog.full(TAG, "stopStreaming onSuccess: " + o);
                            }
                            if (mWaitRespondEventThread != null) {
                                synchronized (mWaitRespondEventThread) {
                                    try {
                                        mWaitRespondEventThread.notifyAll();
                                    } catch (Exception e) {
                                        CLog.exception(TAG, e);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(final ServiceCommandError serviceCommandError) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "stopStreaming onError: " + serviceCommandError);
                            }
                            if (mWaitRespondEventThread != null) {
                                synchronized (mWaitRespondEventThread) {
                                    try {
                                        mWaitRespondEventThread.notifyAll();
                                    } catch (Exception e) {
                                        CLog.exception(TAG, e);
                                    }
                                }
                            }

                        }
                    });

                    mWaitRespondEventThread = Thread.currentThread();
                    synchronized (mWaitRespondEventThread) {
                        try {
                            mWaitRespondEventThread.wait(5000);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                    mWaitRespondEventThread = null;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                try {
                    stopVoice(connectableDevice, clientKey);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            return true;
        }

        private void stopVoice(ConnectableDevice connectableDevice, final String clientKey) {
            try {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("command", "voice stop");
                    payload.put("key", clientKey);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                requestSSG(connectableDevice, RESPOND_EVENT, payload, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(final Object o) {
                        if (CLog.sIsEnabled) {
                            CLog.full(TAG, "voice stop onSuccess: " + o);
                        }
                    }

                    @Override
                    public void onError(final ServiceCommandError serviceCommandError) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "voice stop onError: " + serviceCommandError);
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        /**
         * Exit.
         */
        public void exit() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RequestVoice exit");
            }
            mIsExit = true;

            // mWaitThread also marks the 3 s startStreaming wait, which exit() leaves alone;
            // mIsReady limits the wake-up to the 30 s session wait. The flag alone still ends the
            // session at the next isExit() check.
            if (mIsReady && mWaitThread != null) {
                synchronized (mWaitThread) {
                    try {
                        mWaitThread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
        }

        /**
         * Is exit boolean.
         *
         * @return the boolean
         */
        public boolean isExit() {
            return mIsExit;
        }

        /**
         * On receive start streaming.
         *
         * @param connectableDevice the connectable device
         * @param url           the url
         * @param port          the port
         */
        public void onReceiveStartStreaming(ConnectableDevice connectableDevice, String url, int port) {
            // Port 0 passes; only negative ports are rejected.
            if (connectableDevice == null || url == null || port < 0) {
                CLog.w(TAG, "RequestVoiceRunnable onReceiveStartStreaming null parameter");
                return;
            }

            mRequest = new Request();
            mRequest.device = connectableDevice;
            mRequest.url = url;
            mRequest.port = port;

            // Wakes whichever wait run() is in: the 3 s wait for this message or, if it arrives
            // again later, the 30 s session wait.
            if (mWaitThread != null) {
                synchronized (mWaitThread) {
                    try {
                        mWaitThread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
        }

        /**
         * On receive stop streaming.
         *
         * @param connectableDevice the connectable device
         */
        public void onReceiveStopStreaming(ConnectableDevice connectableDevice) {
            if (connectableDevice == null) {
                CLog.w(TAG, "RequestVoiceRunnable onReceiveStopStreaming null parameter");
                return;
            }

            stopStreaming(connectableDevice, mClientKey);

            // Only the first stopStreaming wakes the request thread; later ones still resend
            // stopStreaming to the TV.
            if (!mOnReceiveStopStreaming) {
                if (mWaitReceiveStopThread != null) {
                    synchronized (mWaitReceiveStopThread) {
                        try {
                            mWaitReceiveStopThread.notifyAll();
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                }
            }

            // Tells run()'s finally block to skip the up event and keep mReason instead of
            // NETWORK_FAIL.
            mOnReceiveStopStreaming = true;
        }

        /**
         * restartTimer
         *
         * @param connectableDevice the connectable device
         */
        public void restartTimer(ConnectableDevice connectableDevice) {
            if (connectableDevice == null) {
                CLog.w(TAG, "RequestVoiceRunnable restartTimer null parameter");
                return;
            }

            mRestartTimer = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {
                mIsReady = false;
                mReason = ThingsModel.ControlReason.SUCCESS;

                notifyStart();

                mWaitThread = Thread.currentThread();
                // exit() does not wake this wait, because mIsReady is still false; only
                // onReceiveStartStreaming ends it early. If it times out, mRequest stays null and
                // the run ends with DEVICE_NOT_RESPONSE.
                synchronized (mWaitThread) {
                    try {
                        mWaitThread.wait(3000);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                    mWaitThread = null;
                }

                if (mRequest == null) {
                    CLog.w(TAG, "RequestVoiceRunnable mobile connection not response");
                    mReason = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
                    return;
                }

                // The result is not checked; a failed or unanswered startStreaming still goes on
                // to the socket connection, which decides NETWORK_FAIL.
                startStreaming(mConnectableDevice, mClientKey);

                mSocketConnection = connectSocket(mRequest);
                if (mSocketConnection == null || !mSocketConnection.isConnected()) {
                    CLog.w(TAG, "RequestVoiceRunnable socketConnection disconnected");
                    mReason = ThingsModel.ControlReason.NETWORK_FAIL;
                    return;
                }

                // Stops any recording already running so start() begins a new one for this socket.
                if (VoiceRecordManager.getInstance().isStarted()) {
                    VoiceRecordManager.getInstance().stop();
                }
                VoiceRecordManager.getInstance().start(new VoiceRecordManager.IAudioRecordManager() {
                    @Override
                    public void onRead(byte[] buffer) {
                        // After onStopped clears mSocketConnection, buffers are dropped.
                        if (mSocketConnection != null) {
                            mSocketConnection.write(buffer);
                        }
                    }

                    @Override
                    public void onStarted() {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "VoiceRecordManager onStarted");
                        }
                        // Voice start is sent only while the socket is still open; otherwise
                        // checkConnection has already called exit().
                        checkConnection();

                        if (isExit()) {
                            return;
                        }

                        startVoice(mClientKey);
                    }

                    @Override
                    public void onExpired() {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "VoiceRecordManager onExpired");
                        }
                    }

                    @Override
                    public void onStopped() {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "VoiceRecordManager onStopped");
                        }
                        // The recorder stopping, for any reason, tears down the socket and ends
                        // the session wait.
                        if (mSocketConnection != null) {
                            mSocketConnection.disconnect();
                            mSocketConnection = null;
                        }
                        exit();
                    }
                });

                // Set only after recording was requested; an exit() that came earlier is caught by
                // the isExit() check below instead of a notify.
                mIsReady = true;

                // Holds the session for at most 30 s; exit(), a repeated startStreaming message or
                // the recorder stopping ends it sooner.
                if (!isExit()) {
                    mWaitThread = Thread.currentThread();
                    synchronized (mWaitThread) {
                        try {
                            mWaitThread.wait(30000);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                        mWaitThread = null;
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                try {
                    if (mSocketConnection != null) {
                        mSocketConnection.write(new byte[]{0, 0});
                    }

                    // Skipped when the TV already sent stopStreaming. Otherwise the up event asks
                    // the TV to finish, and onReceiveStopStreaming on the worker thread wakes this
                    // wait; after 5 s without it the reason becomes NETWORK_FAIL below.
                    if (!mOnReceiveStopStreaming) {
                        sendInputEventForStop(mConnectableDevice, mClientKey);
                        mWaitReceiveStopThread = Thread.currentThread();
                        synchronized (mWaitReceiveStopThread) {
                            try {
                                mWaitReceiveStopThread.wait(5000);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                            mWaitReceiveStopThread = null;
                        }
                    }

                    if (VoiceRecordManager.getInstance().isStarted()) {
                        VoiceRecordManager.getInstance().stop();
                    }

                    // A run that ends without a stopStreaming message from the TV is reported as
                    // NETWORK_FAIL, replacing SUCCESS or DEVICE_NOT_RESPONSE.
                    if (!mOnReceiveStopStreaming) {
                        mReason = ThingsModel.ControlReason.NETWORK_FAIL;
                    }

                    notifyStopped(mReason);
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }
    }

    /**
     * WebSocket client for the audio stream. mThread is the thread blocked in
     * SocketConnection.run; onOpen wakes it. Close and error only log, so a failed connect shows
     * only when that wait times out.
     */
    private static class WebSocketClientEx extends WebSocketClient {

        private Thread mThread = null;

        /**
         * Instantiates a new Web socket client ex.
         *
         * @param serverUri the server uri
         * @param thread    the thread
         */
        public WebSocketClientEx(URI serverUri, Thread thread) {
            super(serverUri);
            mThread = thread;
        }

        /**
         * Connect ssl.
         *
         * @throws CException the c exception
         */
        public void connectSsl() throws CException {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new WebOSTVTrustManager()}, null);
                setSocket(sc.getSocketFactory().createSocket());
                // 0 turns off the library's lost-connection check, so a quiet period during the
                // stream does not close the socket.
                setConnectionLostTimeout(0);
                // connect() returns at once and opens the socket on the library's own thread;
                // SocketConnection.run waits for onOpen.
                super.connect();
            } catch (Exception e) {
                // Every setup failure, TLS setup included, surfaces as CException, which
                // SocketConnection.run turns into onDisconnected.
                throw new CException(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onOpen serverHandshake: " + serverHandshake);
            }
            if (mThread != null) {
                synchronized (mThread) {
                    try {
                        mThread.notifyAll();
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    }
                }
            }
        }

        @Override
        public void onMessage(String message) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onMessage message: " + message);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onClose code: " + code + ", reason: " + reason + ", remote: " + remote);
            }
        }

        @Override
        public void onError(Exception ex) {
            CLog.exception(TAG, ex);
        }

    }

    /**
     * The type Socket connection.
     */
    public static class SocketConnection implements Runnable {

        /**
         * The interface Socket connection.
         */
        public interface ISocketConnection {

            /**
             * On connected.
             */
            void onConnected();

            /**
             * On disconnected.
             */
            void onDisconnected();
        }

        private String mAddress = null;
        private int mPort = -1;
        private String mUrl = null;
        private WebSocketClientEx mConnection = null;
        private ISocketConnection mISocketConnection;
        private boolean mIsClosed = false;
        private Thread mWaitThread = null;

        /**
         * Instantiates a new Socket connection.
         *
         * @param address           the address
         * @param port          the port
         * @param url           the url
         * @param iSocketConnection the socket connection
         */
        SocketConnection(String address, int port, String url, ISocketConnection iSocketConnection) {
            mAddress = address;
            mPort = port;
            mUrl = url;
            mISocketConnection = iSocketConnection;
        }

        /**
         * Close.
         */
        public void close() {
            // Only marks the connection closed and wakes run(); unlike disconnect() it leaves the
            // socket itself open.
            mIsClosed = true;
            if (mWaitThread != null) {
                try {
                    synchronized (mWaitThread) {
                        mWaitThread.notifyAll();
                    }
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }

        /**
         * Disconnect.
         */
        public void disconnect() {
            try {
                if (mConnection != null) {
                    mConnection.close();
                }
                mIsClosed = true;
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        /**
         * Is connected boolean.
         *
         * @return the boolean
         */
        public boolean isConnected() {
            // False until run() has created the client, so a check right after posting reports not
            // connected.
            try {
                if (mConnection != null) {
                    return mConnection.isOpen();
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            return false;
        }

        @Override
        public void run() {
            try {
                String address = "wss://" + mAddress + ":" + mPort + "/" + mUrl;
                URI uri = null;
                try {
                    uri = new URI(address);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // A malformed address returns without calling either callback, so connectSocket
                // waits its full 5 s and gets an unconnected object.
                if (uri == null) {
                    CLog.e(TAG, "SocketConnection connect uri fail");
                    return;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "SocketConnection connect uri: " + uri);
                }
                mWaitThread = Thread.currentThread();
                mConnection = new WebSocketClientEx(uri, mWaitThread);
                mConnection.connectSsl();
                // Ended early by onOpen or close(); the outcome is then reported once, by
                // isOpen(), after at most 5 s.
                synchronized (mWaitThread) {
                    try {
                        mWaitThread.wait(5000);
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    }
                }

                if (mISocketConnection != null) {
                    if (mConnection.isOpen()) {
                        mISocketConnection.onConnected();
                    } else {
                        mISocketConnection.onDisconnected();
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
                if (mISocketConnection != null) {
                    mISocketConnection.onDisconnected();
                }
            }
        }

        /**
         * Write.
         *
         * @param bytes the bytes
         */
        public void write(byte[] bytes) {
            // After close() or disconnect() audio is dropped silently. While the socket is not
            // open, or before run() created it, each write calls onDisconnected again, so that
            // callback can run many times.
            if (mIsClosed) {
                return;
            }

            try {
                if (mConnection.isOpen()) {
                    mConnection.send(bytes);
                } else {
                    if (mISocketConnection != null) {
                        mISocketConnection.onDisconnected();
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
                if (mISocketConnection != null) {
                    mISocketConnection.onDisconnected();
                }
            }
        }

    }

    /**
     * Initialize.
     */
    public void initialize() {
        // Each handler is assigned on its own new thread, so right after initialize() returns the
        // fields may still be null, and callers that test for null skip their work in that window.
        // A second call starts three more threads and overwrites the fields.
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
        {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    mWorkerHandler = new Handler();
                    mWorkerLooper = Looper.myLooper();

                    Looper.loop();
                }
            };
            thread.setName("TAG,WorkerThread");
            thread.start();
        }

        {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    mRequestHandler = new Handler();
                    mRequestLooper = Looper.myLooper();

                    Looper.loop();
                }
            };
            thread.setName("TAG,RequestThread");
            thread.start();
        }

        {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    mSocketHandler = new Handler();
                    mSocketLooper = Looper.myLooper();

                    Looper.loop();
                }
            };
            thread.setName("TAG,SocketThread");
            thread.start();
        }
    }

    /**
     * Terminate.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // Exit is signalled first so a running session leaves its 30 s wait and reaches its stop
        // handling.
        if (mRequestVoiceRunnable != null) {
            mRequestVoiceRunnable.exit();
            mRequestVoiceRunnable = null;
        }

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                // Looper.quit() discards messages still queued, so pending stream commands and a
                // queued RequestVoiceRunnable never run; a runnable already running continues
                // until its own waits end.
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        if (mRequestHandler != null) {
            if (mRequestLooper != null) {
                mRequestLooper.quit();
                mRequestLooper = null;
            }
            mRequestHandler = null;
        }

        if (mSocketHandler != null) {
            if (mSocketLooper != null) {
                mSocketLooper.quit();
                mSocketLooper = null;
            }
            mSocketHandler = null;
        }

        mClientKey = null;
    }

}
