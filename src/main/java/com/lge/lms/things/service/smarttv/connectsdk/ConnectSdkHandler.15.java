package com.lge.lms.things.service.smarttv.connectsdk;
import android.os.Handler;
import android.text.TextUtils;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.util.ChannelManager;
import com.lge.lms.things.service.util.PollingManager;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Handler for making and mediating calls to ConnectSDK
 *
 */
public class ConnectSdkHandler {

    /**
     * Used as the log tag for every message this handler writes; the internal discovery session
     * name is also derived from it, as TAG + "_internal".
     */
    private static final String TAG = ConnectSdkHandler.class.getSimpleName();
    private static final int UNKNOWN = -1;

    private Listener mListener = null;
    private Handler mWorkerHandler = null;
    private boolean mIsDiscovered = false;
    private DiscoveryManager mDiscoveryManager = null;
    /**
     * Keyed by device id. Worker runnables and callers touch it from different threads, so it is a
     * Hashtable, and loops iterate over a snapshot copy rather than over the live values.
     */
    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();
    private StopDiscoveryRunnable mStopDiscoveryRunnable = null;
    private StopInternalDiscoveryRunnable mStopInternalDiscoveryRunnable = null;

    /**
     * Tears down a registered TV in a fixed order. It resets the account on the TV, drops the AP
     * awareness entry, queues the database and store cleanup on the worker, and stops polling and
     * data channels. Finally it either resets the in-memory device or removes it. It returns
     * SUCCESS once the work is started, not when the queued worker task completes.
     */
    public ThingsModel.ControlReason unregisterDevice(ControlHandler handler, final String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "unregisterDevice deviceId is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        // A map entry without a ThingsDevice is treated the same as a missing device, because
        // every later step reads the ThingsDevice.
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "unregisterDevice device not founded deviceId: " + deviceId +
                    ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterDevice deviceId: " + deviceId);
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;

        ControlManager.getInstance().requestControl(new ControlManager.IControl() {

            @Override
            public void request(ControlHandler handler) {
                // A missing "web_os_version" reads as 0, so the account reset runs only when the
                // version is 6.0 or higher. For example, 5.9 skips it and 6.0 runs it.
                float webOsVersion = thingsDevice.getFloat("web_os_version", 0);
                if (Float.compare(webOsVersion, 6.0f) >= 0) {
                    AccountSyncManager.getInstance().resetDevice(handler,
                            connectSdkDevice.mConnectableDevice,
                            thingsDevice.getString("device_id_aispeaker", null),
                            thingsDevice.getAlias());
                }
            }

            @Override
            public void onResponse(String deviceId, ThingsModel.ControlReason reason, Object data) {}
        });

        String bssid = thingsDevice.getString("bssid", null);
        // An empty or missing bssid means no AP was recorded for this device, so there is nothing
        // to remove.
        if (!TextUtils.isEmpty(bssid)) {
            AwarenessManager.getInstance().removeMyAp(bssid, deviceId);
        }

        // Post tasks associated with DB on the worker thread.
        if (mWorkerHandler != null) {
            // Nothing is queued when no worker handler exists. In that case channels, the
            // ConnectSDK store entry and the DeviceManager record all stay in place.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // delete channels
                        ChannelManager.getInstance().deleteChannelsWithDeviceId(deviceId,
                                null);

                        // get the connectable device store from discoveryManager
                        ConnectableDeviceStore connectableDeviceStore =
                                mDiscoveryManager.getConnectableDeviceStore();
                        ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
                        if (connectableDevice != null) {
                            // close and delete connection information
                            // disconnect
                            connectableDevice.clearCertification();
                            connectSdkDevice.mConnectableDevice.disconnect();
                            connectableDeviceStore.removeDevice(connectSdkDevice.mConnectableDevice);
                        } else {
                            // With no live ConnectableDevice, the stored entry is looked up by the
                            // service id derived from the device id, so that any persisted record
                            // is still removed.
                            connectableDevice =
                                    connectableDeviceStore.getDevice(ThingsDevice.getServiceId(deviceId));
                            if (connectableDevice != null) {
                                connectableDeviceStore.removeDevice(connectableDevice);
                            }
                        }
                        DeviceManager.getInstance().removeDevice(deviceId);
                    } catch (Exception e) {
                        // Any failure in this cleanup is only logged. The in-memory state has
                        // already been changed by the caller thread, so the two can diverge.
                        CLog.exception(TAG, e);
                    }
                }
            });
        }

        // unsubscribe polling
        unsubscribe(connectSdkDevice);

        // unsubscribe all data channel
        unsubscribeAllWithDataChannel(deviceId);

        // The live ConnectableDevice is still known, so the device is kept in the list as an
        // unregistered, disconnected TV. All data and features are wiped, and only a register
        // feature is left so that it can be registered again.
        if (connectSdkDevice.mConnectableDevice != null) {
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setIsRegistered(false);
            thingsDevice.clearData();
            thingsDevice.clearFeature();
            // add solnoliaRegister feature
            thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true, new ThingsFeature.RegisterValue(0, 0)));
            // The user alias is reset to the device name because the registration it belonged to
            // is gone.
            thingsDevice.setAlias(thingsDevice.getName());

            // delete fluoride infos from ConnectSDK
            connectSdkDevice.clearInfosFromSdk();

            if (mListener != null) {
                mListener.onDeviceUpdated(thingsDevice);
            }

        } else {
            // delete device from memory
            if (mConnectSdkDevices.remove(deviceId) != null) {
                if (mListener != null) {
                    mListener.onDeviceRemoved(deviceId);
                }
            }
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Stops the public discovery session. The absolute stop time is kept so that a new request can
     * compare deadlines against the pending runnable.
     */
    private class StopDiscoveryRunnable implements Runnable {
        private final long mStopTimeMillis;

        StopDiscoveryRunnable(long delayTimeMillis) {
            mStopTimeMillis = System.currentTimeMillis() + delayTimeMillis;
        }

        long getStopTimeMillis() {
            return mStopTimeMillis;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "StopDiscoveryRunnable");
            }

            try {
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.removeListener(mDiscoveryManagerListener);
                    // stop discovery if there is no listener that needs to be discovered.
                    if (mDiscoveryManager.isEmptyListner()) {
                        mDiscoveryManager.stop();
                    }
                }
                mIsDiscovered = false;

                if (mListener != null) {
                    mListener.onLocalDiscoveryStatusChanged();
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                // The field is cleared even on failure, so a later request can schedule a fresh
                // stop.
                mStopDiscoveryRunnable = null;
            }
        }
    }

    /**
     * Stops only the discovery session tagged TAG + "_internal" and leaves any other session
     * running.
     */
    private class StopInternalDiscoveryRunnable implements Runnable {
        private final long mStopTimeMillis;

        StopInternalDiscoveryRunnable(long delayTimeMillis) {
            mStopTimeMillis = System.currentTimeMillis() + delayTimeMillis;
        }

        long getStopTimeMillis() {
            return mStopTimeMillis;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "StopInternalDiscoveryRunnable");
            }

            try {
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.stop(TAG + "_internal");
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                mStopInternalDiscoveryRunnable = null;
            }
        }
    }

    /**
     * The interface that wraps the callback methods
     * to use for the events where the ConnectSDK should pass the event to ServiceHandler.
     */
    public interface Listener {
        void onDeviceAdded(final ThingsDevice thingsDevice);
        void onDeviceUpdated(ThingsDevice thingsDevice);
        void onDeviceRemoved(String deviceId);
        void onDeviceChanged(String deviceId, String event);
        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
        void onActiveStatusChanged();
        void onChannelUpdated(String deviceId, boolean isUpdated);
        void onLocalDiscoveryStatusChanged();
    }

    private class StartDeviceListenRunnable implements Runnable {
        @Override
        public void run() {
            // When no devices are known, there is nothing to listen for or ping.
            if (mConnectSdkDevices.isEmpty()) {
                return;
            }

            boolean startListen = false;
            boolean startPollingPing = false;

            ConnectSdkDevice[] sdkDevices;
            ConnectSdkDevice sdkDevice;
            ThingsDevice device;

            LmsModel.ApInfo ap = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
            if (PollingManager.getInstance().isPolling("csdk_polling_id_ping")) {
                startPollingPing = true;
            }

            // Iterates over a snapshot so that concurrent adds and removes cannot break the loop.
            sdkDevices = mConnectSdkDevices.values().toArray(new ConnectSdkDevice[] {});

            for (int i = 0; i < sdkDevices.length; i++) {
                if (sdkDevices[i] == null) {
                    continue;
                }

                device = sdkDevices[i].mThingsDevice;
                if (device == null || !device.isRegistered()) {
                    continue;
                }

                // check if the device is within the same ap
                if (!startListen && (ap == null || ap.getBssid() == null
                        || ap.getBssid().equalsIgnoreCase(
                        device.getString("bssid", null)))) {
                    startListen = true;
                }

                // check if there is a device that needs to be polled
                if (!startPollingPing) {
                    sdkDevice = sdkDevices[i];
                    // Pinging is needed only while some registered device holds a live connection.
                    if (sdkDevice.mConnectableDevice != null
                            && sdkDevice.mConnectableDevice.isConnected()) {
                        startPollingPing = true;
                    }
                }

                // both true, stop checking
                if (startListen && startPollingPing) {
                    break;
                }
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "StartDeviceListenRunnable startListen: " +
                        startListen + ", startPollingPing: " + startPollingPing);
            }

            if (startListen) {
                mDiscoveryManager.addListener(mLocalScanListener);
                mDiscoveryManager.startListen();
            }

            if (startPollingPing) {
                // This is checked again before starting, so an already running ping poll is never
                // started twice.
                if (!PollingManager.getInstance().isPolling("csdk_polling_id_ping")) {
                    startPingPolling();
                    PollingManager.getInstance().startPolling("csdk_polling_id_ping", mPingPollingListener, null);
                }
            }
        }
    }

    private class UpdateDeviceStateRunnable implements Runnable {
        private final LmsModel.InOutStatus mStatus;

        UpdateDeviceStateRunnable(LmsModel.InOutStatus status) {
            mStatus = status;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateDeviceState status: " + mStatus);
            }

            // An UNKNOWN status changes nothing and also skips the active() re-check below.
            if (LmsModel.InOutStatus.UNKNOWN.equals(mStatus)) {
                CLog.w(TAG, "updateDeviceState unknown");
                return;
            }

            // A copy is used because removeDevice in the OUT branch modifies the map during
            // iteration.
            ArrayList<ConnectSdkDevice> connectSdkDevices = new ArrayList<>(mConnectSdkDevices.values());
            boolean isConnected = LmsModel.InOutStatus.IN.equals(mStatus);
            if (isConnected) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateDeviceState ssid: " + ConnectSdkUtils.getCurrentSsid());
                }

                if (!connectSdkDevices.isEmpty()) {
                    ThingsDevice thingsDevice;
                    for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
                        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
                            continue;
                        }

                        thingsDevice = connectSdkDevice.mThingsDevice;
                        // remove fluoride information from ConnectSDK in registered login first state.
                        connectSdkDevice.clearInfosFromSdk();

                        // update to online state
                        updateIsOnline(thingsDevice);

                        if (mListener != null) {
                            mListener.onDeviceUpdated(thingsDevice);
                        }
                    }
                }
            } else if (LmsModel.InOutStatus.OUT.equals(mStatus)) {
                // On leaving, all listeners and both discovery sessions are stopped before the
                // devices are removed, so no discovery callback can re-add them.
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.removeListener(mDiscoveryManagerListener);
                    mDiscoveryManager.removeListener(mLocalScanListener);
                    mDiscoveryManager.stopListen();
                    mDiscoveryManager.stop(TAG);
                    mDiscoveryManager.stop(TAG + "_internal");
                }

                if (!connectSdkDevices.isEmpty()) {
                    ThingsDevice thingsDevice;
                    for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
                        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
                            continue;
                        }

                        thingsDevice = connectSdkDevice.mThingsDevice;
                        removeDevice(thingsDevice.getDeviceId());
                    }
                }
            }

            // Runs after either IN or OUT so that the active state follows the awareness listening
            // state.
            if (AwarenessManager.getInstance().isListening()) {
                active();
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateDeviceState end");
            }
        }
    }
}
