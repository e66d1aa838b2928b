package com.lge.lms.things.service.seamless;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.WebAppSession;
import com.connectsdk.service.sessions.WebAppSessionListener;
import com.lge.common.CLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one Connect SDK device and the session with the TV's mobile-connection web app, tracking a
 * State and reporting it to a single Listener.
 */
public class SeamlessTVSession {
    private static final String TAG = SeamlessTVSession.class.getSimpleName();

    interface Listener {
        void onStateChanged(State state);
        void onReceiveMessage(JSONObject jsonObject);
    }

    static final String SSG_GET_INFO = "ssap://com.webos.service.connectionmanager/getinfo";
    static final String TV_MOBILE_CONNECTION_APP_NAME = "com.webos.systemui.mobileconnection";

    private ConnectableDevice mConnectableDevice = null;
    private Listener mListener = null;
    private State mState = State.UNKNOWN;
    private WebAppSession mWebAppSession = null;
    public enum State {
        UNKNOWN,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
    }

    /**
     * The device listener is registered here and never removed; every handler it holds is empty,
     * so device events do not change this session's state.
     */
    public SeamlessTVSession(ConnectableDevice device) {
        mConnectableDevice = device;
        mConnectableDevice.addListener(mConnectableDeviceListener);
    }

    /**
     * This method is never called in this class. Unlike notifyStatusChanged it does not update
     * mState, so getState() would keep the old value after it runs.
     */
    private void handleDisconnect() {
        if (mWebAppSession != null) {
            mWebAppSession.close(null);
            mWebAppSession = null;
        }

        // Once the device is cleared, connect, disconnect, requestAppToApp and requestSSG all
        // return early, so this object cannot be reused.
        mConnectableDevice = null;

        if (mListener != null) {
            mListener.onStateChanged(State.DISCONNECTED);
        }
    }

    private void notifyStatusChanged(State state) {
        mState = state;
        if (mListener != null) {
            mListener.onStateChanged(state);
        }
    }

    /**
     * State goes to CONNECTED only after the TV accepts the init message, not when joinApp
     * succeeds; until then it stays CONNECTING.
     */
    public void connect(final String clientKey) {
        if (mConnectableDevice == null) {
            CLog.w(TAG, "connect mConnectableDevice is null");
            return;
        }

        // Only CONNECTED is rejected, so calling again while CONNECTING starts a second joinApp
        // and the later success replaces mWebAppSession.
        if (State.CONNECTED.equals(mState)) {
            CLog.w(TAG, "connect already connected");
            return;
        }

        DeviceService deviceService = mConnectableDevice.getServiceByName("webOS TV");
        WebOSTVService webOSTVService = null;
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "connect webOSTVService is null");
            return;
        }

        notifyStatusChanged(State.CONNECTING);

        try {
            webOSTVService.joinApp(TV_MOBILE_CONNECTION_APP_NAME, new WebAppSession.LaunchListener() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "connect onError error: " + error);
                    notifyStatusChanged(State.DISCONNECTED);
                }

                @Override
                public void onSuccess(final WebAppSession webAppSession) {
                    // A null session returns without any state change, which leaves the state at
                    // CONNECTING.
                    if (null == webAppSession)
                        return;

                    if (!State.CONNECTING.equals(mState)) {
                        webAppSession.close(null);
                        return;
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "connect onSuccess");
                    }

                    mWebAppSession = webAppSession;
                    // The session listener has to be set before the init message goes out so that
                    // an early disconnect or message from the TV is not lost.
                    mWebAppSession.setWebAppSessionListener(mWebAppSessionLisener);

                    // Init handshake with the TV app; a placeholder key is sent when none is given
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "init");
                        if (clientKey != null) {
                            jsonObject.put("clientKey", clientKey);
                        } else {
                            jsonObject.put("clientKey", "xxx");
                        }

                        // If this send fails, a warning is logged and the state goes to
                        // DISCONNECTED.
                        webAppSession.sendMessage(jsonObject, new ResponseListener<Object>() {
                            @Override
                            public void onError(ServiceCommandError error) {
                                CLog.w(TAG, "connect sendMessage.onError error " + error);
                                notifyStatusChanged(State.DISCONNECTED);
                            }

                            @Override
                            public void onSuccess(Object object) {
                                CLog.d(TAG, "connect sendMessage.onSuccess success " + object);
                                notifyStatusChanged(State.CONNECTED);
                            }
                        });
                    } catch (JSONException e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown synchronously by joinApp end here; asynchronous failures come
            // through onError above.
            CLog.exception(TAG, e);
            notifyStatusChanged(State.DISCONNECTED);
        }
    }

    /**
     * DISCONNECTED is reported before the close finishes, and a failed close still leaves that
     * state.
     */
    public void disconnect() {
        if (mConnectableDevice == null) {
            CLog.w(TAG, "disconnect mConnectableDevice is null");
            return;
        }

        // Only DISCONNECTED is skipped, so UNKNOWN or CONNECTING still report DISCONNECTED even
        // when no session exists.
        if (State.DISCONNECTED.equals(mState)) {
            CLog.w(TAG, "disconnect already connected");
            return;
        }

        notifyStatusChanged(State.DISCONNECTED);
        try {
            if (mWebAppSession != null) {
                mWebAppSession.close(new ResponseListener<Object>() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(TAG, "disconnect onError error: " + error);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "disconnect onSuccess object: " + object);
                        }
                        // The field is cleared only when the close succeeds; if the close fails,
                        // the old session is kept and requestAppToApp keeps sending on it.
                        mWebAppSession = null;
                    }
                });
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    public State getState() {
        return mState;
    }

    public boolean isConnected() {
        return State.CONNECTED.equals(mState);
    }

    /**
     * Messages are sent whatever the state is; when there is no session the call is dropped and
     * the listener is never called back.
     */
    public void requestAppToApp(JSONObject jsonObject, ResponseListener<Object> listener) {
        if (mConnectableDevice == null) {
            CLog.w(TAG, "requestAppToApp mConnectableDevice is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestAppToApp");
        }

        if (mWebAppSession != null) {
            mWebAppSession.sendMessage(jsonObject, listener);
        }
    }

    /**
     * Goes to the webOS TV service directly, not through the web app session, so it needs no
     * joined session or CONNECTED state.
     */
    public void requestSSG(String uri, JSONObject payload, ResponseListener<Object> listener) {
        if (mConnectableDevice == null) {
            CLog.w(TAG, "requestSSG mConnectableDevice is null");
            return;
        }

        DeviceService deviceService = mConnectableDevice.getServiceByName("webOS TV");
        WebOSTVService webOSTVService = null;
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return;
        }

        webOSTVService.requestSSG(uri, payload, listener);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private WebAppSessionListener mWebAppSessionLisener = new WebAppSessionListener() {
        @Override
        public void onReceiveMessage(WebAppSession webAppSession, Object message) {
            // A null message is only logged; it then fails the JSONObject check below, so it never
            // reaches the listener.
            if (message == null) {
                CLog.w(TAG, "onReceiveMessage message is null");
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onReceiveMessage message: " + message + ", webAppSession: " + webAppSession);
            }

            if (mListener != null) {
                // Messages of any other type, such as plain strings, are logged but not passed on.
                if (message instanceof JSONObject) {
                    mListener.onReceiveMessage((JSONObject)message);
                }
            }
        }

        @Override
        public void onWebAppSessionDisconnect(WebAppSession webAppSession) {
            mWebAppSession = null;

            notifyStatusChanged(State.DISCONNECTED);
        }
    };

    private final ConnectableDeviceListener mConnectableDeviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {

        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {

        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service,
                DeviceService.PairingType pairingType) {

        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {

        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device, ServiceCommandError error) {

        }
    };
}
