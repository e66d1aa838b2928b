package com.lge.lms.things.service.solnolia.t20.remote;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.util.JsonHelper;

import java.security.KeyStore;

/**
 * Singleton Class
 */
public class SolnoliaMqttManager {
    public static final String TAG = "SolnoliaMqttManager";

    private static SolnoliaMqttManager sInstance = new SolnoliaMqttManager();

    private ISolnoliaMqttListener mListener = null;
    private AWSIotMqttManager mAwsIotMqttManager = null;

    private boolean mIsSubscribed = false;
    private boolean mIsConnected = false;

    private SolnoliaMqttManager() {

    }

    public static SolnoliaMqttManager getInstance() {
        return sInstance;
    }

    /**
     * Sets up a new MQTT connection and blocks up to 10 seconds for the first status. It returns
     * early without connecting when the handler is null, the topic has fewer than three segments,
     * or no endpoint is known.
     */
    private void connect(final ControlHandler controlHandler, String subscription, KeyStore keyStore) {
        if (controlHandler == null) {
            CLog.w(TAG, "connect controlHandler is null");
            return;
        }
        String clientId = null;
        try {
            // the client id is the third segment of the subscription topic
            String[] subTopicSplits = subscription.split("/");
            // For "a/b/c/d" split gives ["a","b","c","d"], so the client id is "c". A null
            // subscription throws here, is caught, and leaves clientId null.
            if (subTopicSplits != null && subTopicSplits.length > 2) {
                clientId = subTopicSplits[2];
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (clientId == null) {
            CLog.w(TAG, "connect clientId is null");
            return;
        }
        SolnoliaProxy.Result<String> endpoint = SolnoliaProxy.getInstance().getMqttEndpoint();
        if (endpoint.get() == null) {
            CLog.w(TAG, "connect endpoint is null");
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "connect endpoint: " +
                endpoint.get() + " clientId: " + clientId +
                ", keyStore: " + keyStore);

        try {
            // An earlier manager is dropped first so two live clients never share the same client
            // id.
            if (mAwsIotMqttManager != null) {
                mAwsIotMqttManager.disconnect();
                mAwsIotMqttManager = null;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // -1 means no status has arrived yet; the callback sets 1 for Connected and 0 for
        // ConnectionLost.
        controlHandler.setData("result", -1);

        try {
            mAwsIotMqttManager = new AWSIotMqttManager(clientId, endpoint.get());
            mAwsIotMqttManager.setKeepAlive(AWSIotMqttManager.DEFAULT_KEEP_ALIVE_SECONDS );
            mAwsIotMqttManager.connect(keyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    // A callback from a manager that has been dropped is ignored, so it cannot
                    // change the result of a later connect.
                    if (mAwsIotMqttManager == null) {
                        CLog.w(TAG, "connect onStatusChanged manager is null " +
                                "skipped status: " + status + ", throwable: " + throwable);
                        return;
                    }

                    if (CLog.sIsEnabled) CLog.d(TAG, "connect onStatusChanged status: " +
                            status + ", throwable: " + throwable);
                    if (status == AWSIotMqttClientStatus.Connected) {
                        controlHandler.setData("result", 1);
                        controlHandler.notifyPrepare("mAwsIotMqttManagerConnect");
                    } else if (status == AWSIotMqttClientStatus.Reconnecting) {

                    } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                        mIsConnected = false;
                        mIsSubscribed = false;
                        controlHandler.setData("result", 0);
                        controlHandler.notifyPrepare("mAwsIotMqttManagerConnect");
                    }
                }
            });

            // The wait is skipped when the callback already fired synchronously; a timeout leaves
            // -1, which counts as failure below.
            if ((int) controlHandler.getData("result") < 0)
                controlHandler.waitPrepare(10000L, "mAwsIotMqttManagerConnect");

            if ((int) controlHandler.getData("result") == 1) {
                mIsConnected = true;
            } else {
                disconnect();
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void disconnect() {
        if (CLog.sIsEnabled) CLog.d(TAG, "disconnect");
        try {
            mIsConnected = false;
            if (mAwsIotMqttManager != null) {
                mAwsIotMqttManager.disconnect();
                mAwsIotMqttManager = null;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private boolean isConnected() {
        return mIsConnected;
    }

    public boolean isSubscribed() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isSubscribed mIsSubscribed:" + mIsSubscribed);
        return mIsSubscribed;
    }

    public void setListener(ISolnoliaMqttListener listener) {
        if (CLog.sIsEnabled) CLog.d(TAG, "setListener listener: " + listener);
        mListener = listener;
    }

    /**
     * Synchronized so connect and subscribe from different threads cannot interleave. The handler
     * is not null-checked here; connect() returns early when it is null, so subscribe then reports
     * UNKNOWN.
     */
    public synchronized ThingsModel.ControlReason subscribe(final ControlHandler controlHandler, KeyStore keyStore, String subscription) {
        if (keyStore == null || subscription == null) {
            CLog.w(TAG, "subscribe null parameter controlHandler: " + controlHandler +
                    ", keyStore: " + keyStore +
                    ", subscription: " + subscription);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (!isConnected()) {
            connect(controlHandler, subscription, keyStore);
        }

        if (isConnected()) {
            if (CLog.sIsEnabled) CLog.d(TAG, "subscribe subscription: " + subscription);
            return doSubScribe(subscription);
        } else {
            CLog.w(TAG, "subscribe failed IsConnected: " + isConnected());
            return ThingsModel.ControlReason.UNKNOWN;
        }
    }

    private ThingsModel.ControlReason doSubScribe(String subscription) {
        if (mAwsIotMqttManager == null) {
            CLog.w(TAG, "doSubScribe AwsIotMqttManager is null");
            return ThingsModel.ControlReason.SERVER_ERROR;
        }
        // Only one subscription is tracked; a second call with a different topic still returns
        // SUCCESS without subscribing to it.
        if (mIsSubscribed) {
            CLog.w(TAG, "doSubScribe already subscribed");
            return ThingsModel.ControlReason.SUCCESS;
        }

        ThingsModel.ControlReason rc = ThingsModel.ControlReason.UNKNOWN;
        try {
            mAwsIotMqttManager.subscribeToTopic(subscription, AWSIotMqttQos.QOS1,
                    mMqttMessageCallback);
            rc = ThingsModel.ControlReason.SUCCESS;
            mIsSubscribed = true;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return rc;
    }

    public synchronized ThingsModel.ControlReason unsubscribe(String subscription) {
        if (subscription == null) {
            CLog.w(TAG, "unsubscribe null parameter subscription: " + subscription);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "unsubscribe subscription: " + subscription);
        return doUnsubscribe(subscription);
    }

    private ThingsModel.ControlReason doUnsubscribe(String subscription) {
        if (mAwsIotMqttManager == null ) {
            CLog.w(TAG, "doUnsubscribe AwsIotMqttManager is null");
            return ThingsModel.ControlReason.SERVER_ERROR;
        }

        ThingsModel.ControlReason rc = ThingsModel.ControlReason.UNKNOWN;
        // The flag is cleared before the call, so a failing unsubscribe still allows a later
        // subscribe to try again.
        mIsSubscribed = false;
        try {
            mAwsIotMqttManager.unsubscribeTopic(subscription);
            rc = ThingsModel.ControlReason.SUCCESS;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Every unsubscribe also closes the connection, so the next subscribe must reconnect.
            disconnect();
        }
        return rc;
    }

    public interface ISolnoliaMqttListener {

        void onControlResult(String deviceId, String messageId, String returnCode, long timestamp);

        void onUpdateDevice(String deviceId, JsonObject data, long timestamp);
    }

    private AWSIotMqttNewMessageCallback mMqttMessageCallback = new AWSIotMqttNewMessageCallback() {
        @Override
        public void onMessageArrived(final String topic, final byte[] data) {
            if (CLog.sIsEnabled) CLog.d(TAG, "AWSIotMqttNewMessageCallback topic: " + topic);
            try {
                // The payload is decoded as UTF-8 JSON; a parse error is caught and logged, and
                // the message is dropped.
                String message = new String(data, "UTF-8");
                JsonObject messageObject = JsonHelper.parse(message);
                String type = JsonHelper.getString(messageObject, "type");
                String deviceId = JsonHelper.getString(messageObject, "deviceId");
                String timestamp = JsonHelper.getString(messageObject, "timestamp");
                JsonObject stateData = JsonHelper.getJsonObject(messageObject, "data");
                JsonObject controlResult = JsonHelper.getJsonObject(messageObject, "controlResult");
                // -1 stands for a timestamp that is missing or not a number.
                long tTs = -1L;
                if (timestamp != null) {
                    try {
                        tTs = Long.parseLong(timestamp);
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    }
                }

                if (mListener != null) {
                    // "data" takes precedence: a message carrying both fields reaches only
                    // onUpdateDevice. The control result is read from the nested object, whose key
                    // "ReturnCode" is capitalized.
                    if (stateData != null && !stateData.isJsonNull()) {
                        mListener.onUpdateDevice(deviceId, stateData, tTs);
                    } else if (controlResult != null && !controlResult.isJsonNull()) {
                        mListener.onControlResult(JsonHelper.getString(controlResult, "deviceId"),
                                JsonHelper.getString(controlResult, "messageId"),
                                JsonHelper.getString(controlResult, "ReturnCode"), tTs);
                    }
                }
                if (CLog.sIsEnabled) CLog.d(TAG, "AWSIotMqttNewMessageCallback type: " + type +
                        ", controlResult: " + controlResult +
                        ", timestamp: " + tTs +
                        ", data: " + stateData);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    };


}
