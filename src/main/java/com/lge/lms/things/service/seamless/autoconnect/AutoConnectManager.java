package com.lge.lms.things.service.seamless.autoconnect;

import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel.ApInfo;
import com.lge.lms.model.LmsModel.ConnectionState;
import com.lge.lms.model.LmsModel.NetworkType;
import com.lge.lms.model.LmsModel.OnOffStatus;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel.ServiceType;

/**
 * Keeps a per-device auto-connect flag and tries to bring Wi-Fi onto the access point stored for a
 * TV.
 */
public class AutoConnectManager {
    public static final String TAG = AutoConnectManager.class.getSimpleName();

    /**
     * Supplies the device looked up by id; null means the device is not known.
     */
    public interface IAutoConnectManager {
        ThingsDevice onGetThingsDeivce(String deviceId);
    }

    private static AutoConnectManager sInstance = new AutoConnectManager();

    private static final String DATA_AUTO_CONNECT = "data_auto_connect";
    private Context mContext = null;
    private IAutoConnectManager mIAutoConnectManager = null;

    private AutoConnectManager() {
    }

    public static AutoConnectManager getInstance() {
        return sInstance;
    }

    /**
     * Must be called before other methods; each returns false or does nothing while the context is
     * null.
     */
    public void initialize(Context context, IAutoConnectManager IAutoConnectManager) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mContext = context;
        mIAutoConnectManager = IAutoConnectManager;
    }

    /**
     * False when not initialized, when there is no callback, or when the device is not found; a
     * missing flag also counts as false.
     */
    public boolean isEnabled(String deviceId) {
        if (mContext == null) {
            CLog.w(TAG, "isEnabled not initialized");
            return false;
        }

        if (mIAutoConnectManager != null) {
            ThingsDevice thingsDevice = mIAutoConnectManager.onGetThingsDeivce(deviceId);

            if (thingsDevice != null) {
                boolean isAutoConnect = thingsDevice.getBoolean(DATA_AUTO_CONNECT, false);

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "isEnabled deviceId: " + deviceId + ", isAutoConnect: " + isAutoConnect);
                }

                return isAutoConnect;
            }
        }

        CLog.w(TAG, "isEnabled deviceId: " + deviceId + " not found");
        return false;
    }

    public void setEnabled(String deviceId, boolean isEnabled) {
        if (mContext == null) {
            CLog.w(TAG, "setEnabled not initialized");
            return;
        }

        if (mIAutoConnectManager != null) {
            ThingsDevice thingsDevice = mIAutoConnectManager.onGetThingsDeivce(deviceId);

            if (thingsDevice != null) {
                thingsDevice.putData(DATA_AUTO_CONNECT, isEnabled);
                // The flag is only written on the device object, so it is handed back to
                // DeviceManager to keep the change.
                DeviceManager.getInstance().updateDevice(thingsDevice);

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "setEnabled deviceId: " + deviceId + ", isEnabled: " + isEnabled);
                }
                return;
            }
        }

        CLog.w(TAG, "setEnabled deviceId: " + deviceId + " not found");
    }

    /**
     * Blocking: may sleep up to about 5 s for Wi-Fi to turn on and another 5 s for a connection
     * (50 tries of 100 ms each), so do not call on the main thread. Returns true only when the
     * connected AP's BSSID equals the stored one.
     */
    public boolean doAutoConnect(String deviceId) {
        if (mContext == null) {
            CLog.w(TAG, "doAutoConnect not initialized");
            return false;
        }

        String serviceId = ThingsDevice.getServiceId(deviceId);

        if (serviceId == null) {
            CLog.w(TAG, "doAutoConnect serviceId is null");
            return false;
        }

        // The stored AP is looked up under the SMART_TV device id built from the service id, not
        // under the id passed in.
        String thingsDeviceId = ThingsDevice.getDeviceId(ServiceType.SMART_TV, serviceId);
        String bssid = AwarenessManager.getInstance().getMyAp(thingsDeviceId);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "doAutoConnect deviceId: " + deviceId + ", bssid: " + bssid);
        }

        if (bssid != null) {
            OnOffStatus statusOnOff = NetworkManager.getInstance().getOnOffStatus(NetworkType.WIFI);
            ConnectionState statusConnection = NetworkManager.getInstance().getConnectionStatus(NetworkType.WIFI);
            ApInfo ap = NetworkManager.getInstance().getApInfo(NetworkType.WIFI);

            // Work starts only when Wi-Fi is off, not connected, or on a different known AP; a
            // null AP info alone does not trigger it.
            if (statusOnOff != OnOffStatus.ON || statusConnection != ConnectionState.CONNECTED || (ap != null && !bssid.equals(ap.getBssid()))) {
                if (statusOnOff != OnOffStatus.ON) {
                    NetworkManager.getInstance().setOnOff(NetworkType.WIFI, true);

                    final int WAIT_RETRY_COUNT = 50;
                    final int WAIT_SLEEP_INTERVAL = 100;

                    for (int i = 0; i < WAIT_RETRY_COUNT; i++) {
                        try {
                            Thread.sleep(WAIT_SLEEP_INTERVAL);
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                        }

                        if (NetworkManager.getInstance().getOnOffStatus(NetworkType.WIFI) == OnOffStatus.ON) {
                            break;
                        }
                    }
                }

                // Checked again after the wait, because the loop can end by timeout without Wi-Fi
                // turning on.
                if (NetworkManager.getInstance().getOnOffStatus(NetworkType.WIFI) != OnOffStatus.ON) {
                    CLog.w(TAG, "doAutoConnect wifi enabled fail");
                    return false;
                }

                if (NetworkManager.getInstance().getConnectionStatus(NetworkType.WIFI) != ConnectionState.CONNECTED) {
                    final int WAIT_RETRY_COUNT = 50;
                    final int WAIT_SLEEP_INTERVAL = 100;

                    for (int i = 0; i < WAIT_RETRY_COUNT; i++) {
                        try {
                            Thread.sleep(WAIT_SLEEP_INTERVAL);
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                        }

                        if (NetworkManager.getInstance().getConnectionStatus(NetworkType.WIFI) == ConnectionState.CONNECTED) {
                            break;
                        }
                    }
                }

                if (NetworkManager.getInstance().getConnectionStatus(NetworkType.WIFI) != ConnectionState.CONNECTED) {
                    CLog.w(TAG, "doAutoConnect wifi connected fail");
                    return false;
                }

                // Read again, since the AP may have changed while waiting for the connection.
                ap = NetworkManager.getInstance().getApInfo(NetworkType.WIFI);

                if (ap != null && bssid.equals(ap.getBssid())) {
                    CLog.d(TAG, "doAutoConnect matched");
                    return true;
                }

                CLog.w(TAG, "doAutoConnect not matched bssid: " + bssid + ", current: " + (ap != null ? ap.getBssid() : ""));
            }
        }

        return false;
    }

    /**
     * Clears the context and callback, so later calls act as if never initialized until initialize
     * runs again.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        mContext = null;
        mIAutoConnectManager = null;
    }
}
