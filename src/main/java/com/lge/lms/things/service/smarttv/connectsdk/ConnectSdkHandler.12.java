package com.lge.lms.things.service.smarttv.connectsdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.external.wfd.WfdManagerEx;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.smarttv.aplus.APlusTvManager;
import com.lge.lms.util.JsonHelper;
import com.lge.lms.util.LmsUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONObject;

/**
 * Bridges Connect SDK devices into ThingsDevice features. Each entry in mConnectSdkDevices is
 * keyed by device id, and its mThingsDevice may be null until the device model is built, so every
 * lookup checks both levels before use.
 */
public class ConnectSdkHandler {

    private static final String TAG = ConnectSdkHandler.class.getSimpleName();

    public interface Listener {
        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
        void onDeviceAdded(ThingsDevice thingsDevice);
        void onDeviceChanged(String deviceId, String deviceName);
        void onDeviceRemoved(String deviceId);
        void onDeviceUpdated(ThingsDevice thingsDevice);
        void onChannelUpdated(String deviceId, boolean hasChannel);
        void onActiveStatusChanged();
        void onLocalDiscoveryStatusChanged();
    }

    private Context mContext = null;
    private Listener mListener = null;
    private Handler mWorkerHandler = null;

    private boolean mIsActive = false;
    private DiscoveryManager mDiscoveryManager = null;
    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();

    /**
     * Adds the Connection(1) miracast sink feature at most once per device. It needs the platform
     * LECCP API, a WFD sink service and a sink-capable connectable device, and then asks the TV
     * for its miracast tx state asynchronously; any failed gate returns silently.
     */
    private void updateMiracastSinkFeature(final String deviceId) {
        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if(connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "updateMiracastSinkFeature device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        ThingsFeature.Feature feature = thingsDevice.getFeatures().get(ThingsFeature.Connection.getId(1));
        if(feature != null) {
            CLog.w(TAG, "updateMiracastSinkFeature already added");
            return;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "updateMiracastSinkFeature deviceId: " + deviceId);

        final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
        if(ExternalUtils.hasLeccpApi(mContext) == false || WfdManagerEx.getInstance().isSupportWfdSinkService() == false || ConnectSdkUtils.isSupportedMiracastSink(connectableDevice) == false) {
            return;
        }

        ConnectSdkModelStatus.getMiracasttxState(connectableDevice, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response) {
                if(response == null) {
                    return;
                }

                try {
                    JsonObject jsonObject = JsonHelper.parse(((JSONObject)response).toString());
                    // A missing or non-"true" returnValue parses as false and aborts, so only an
                    // explicit success reply adds the feature.
                    if(Boolean.valueOf(JsonHelper.getString(jsonObject, "returnValue")) == false) {
                        return;
                    }

                    // Only the presence of a non-null "tv" key is tested, not its content;
                    // osdOnlyDisplay below is read the same way.
                    boolean tv = JsonHelper.isNull(jsonObject, "tv") == false;
                    if(tv == false) {
                        return;
                    }

                    final ThingsFeature.Connection connection = new ThingsFeature.Connection(1, true, new ThingsFeature.ConnectionValue(0, 0, 0));
                    boolean osdOnly = JsonHelper.isNull(jsonObject, "osdOnlyDisplay") == false;
                    if(osdOnly) {
                        connection.setOsdOnly(true);
                    }

                    // The device and listener are touched only from the worker thread; if
                    // mWorkerHandler is null the reply is dropped and the feature never appears,
                    // with no retry from here.
                    if(mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                thingsDevice.addFeature(connection);
                                thingsDevice.putData("is_support_miracast_sink", true);
                                DeviceManager.getInstance().updateDevice(thingsDevice);

                                if(mListener != null) {
                                    mListener.onDeviceFeatureUpdated(deviceId, connection);
                                }

                                // Once sink support is stored, an existing NFC tag feature also
                                // gains MIRACAST_SINK as a supported value. The contains check
                                // keeps a repeated reply from adding a duplicate entry.
                                ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.nfctag");
                                if(feature != null) {
                                    ThingsFeature.NfcTag nfcTag = (ThingsFeature.NfcTag)feature;
                                    if(CLog.sIsEnabled) CLog.d(TAG, "updateMiracastSinkFeature nfc added supported value.");

                                    if(ConnectSdkUtils.isSupportedMiracastSink(thingsDevice) && !nfcTag.getSupportedValues().contains(ThingsFeature.TagValue.MIRACAST_SINK)) {
                                        nfcTag.getSupportedValues().add(ThingsFeature.TagValue.MIRACAST_SINK);

                                        if(mListener != null) {
                                            mListener.onDeviceFeatureUpdated(deviceId, nfcTag);
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch(Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "getMiracasttxState onError error: " + error);
            }
        });
    }

    /**
     * Negative states are rejected before posting. A state equal to the current mode value is a
     * no-op, so repeated reports do not notify listeners.
     */
    private void updateModeFeature(final ThingsDevice thingsDevice, final int state) {
        if(state < 0) {
            CLog.w(TAG, "updateModeFeature invalid state: " + state);
            return;
        }

        if(mWorkerHandler == null || thingsDevice == null) {
            return;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(ConnectSdkUtils.isAPlusTv(thingsDevice) == false) {
                        return;
                    }

                    ThingsFeature.Mode mode = null;
                    ThingsFeature.ModeValue modeValue = null;
                    final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.mode");
                    if(feature instanceof ThingsFeature.Mode) {
                        mode = (ThingsFeature.Mode)feature;
                    }

                    if(mode != null) {
                        modeValue = mode.getValue();
                    }

                    if(modeValue != null && modeValue.getCurrentModeValue() == state) {
                        if(CLog.sIsEnabled) CLog.d(TAG, "updateModeFeature same state");
                        return;
                    }

                    if(CLog.sIsEnabled) CLog.d(TAG, "updateModeFeature id: " + thingsDevice.getDeviceId() + ", state: " + state);

                    // A fresh ModeValue is always built with the TV device type and the fixed A+
                    // mode list, so any other fields of the previous value are discarded.
                    modeValue = new ThingsFeature.ModeValue(ThingsModel.DeviceType.TV.getValue(), state, APlusTvManager.SUPPORTED_MODE_LIST);
                    if(mode == null) {
                        // A newly created Mode is passed to the listener but not added to
                        // thingsDevice's feature map here, so the next call finds no mode and
                        // builds it again.
                        mode = new ThingsFeature.Mode(true, modeValue);
                    } else {
                        mode.setValue(modeValue);
                    }

                    if(mListener != null) {
                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), mode);
                    }
                } catch(Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }

    /**
     * Copies only the value of updateMouseControl onto the feature already on the device; if the
     * device lacks a mouse control feature the update is ignored.
     */
    private void updateMouseControlGyroFeature(final ThingsDevice thingsDevice, final ThingsFeature.MouseControl updateMouseControl) {
        if(mWorkerHandler == null || thingsDevice == null) {
            return;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.mouse.control");
                    if(feature == null) {
                        return;
                    }

                    ThingsFeature.MouseControl mouseControl = (ThingsFeature.MouseControl)feature;
                    mouseControl.setValue(updateMouseControl.getValue());

                    if(mListener != null) {
                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), mouseControl);
                    }
                } catch(Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }

    /**
     * Mutates the existing NfcTag feature in place, unlike the wireless charge path which swaps
     * the object. Mode and value are persisted to model data separately, so updateDevice can run
     * twice when both differ.
     */
    private void updateNfcTagFeature(final ConnectSdkDevice connectSdkDevice, final ThingsFeature.NfcTag newNfcTagFeature) {
        if(LmsUtil.hasNfc(mContext) == false) {
            return;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if(thingsDevice == null) {
            CLog.w(TAG, "updateNfcTagFeature thingsDevice is null");
            return;
        }

        try {
            ThingsFeature.NfcTag nfcTagFeature = null;
            final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.nfctag");
            if(feature instanceof ThingsFeature.NfcTag) {
                nfcTagFeature = (ThingsFeature.NfcTag)feature;
            }

            if(nfcTagFeature == null) {
                CLog.w(TAG, "updateNfcTagFeature nfcTagFeature is null");
                return;
            }

            boolean needUpdated = false;

            // Mode
            if(nfcTagFeature.getMode() != newNfcTagFeature.getMode()) {
                if(CLog.sIsEnabled) CLog.d(TAG, "updateNfcTagFeature mode: " + nfcTagFeature.getMode() + " -> " + newNfcTagFeature.getMode());

                needUpdated = true;
                nfcTagFeature.setMode(newNfcTagFeature.getMode());

                // Update ModelData
                thingsDevice.putData("nfc_tag_mode", nfcTagFeature.getMode());
                DeviceManager.getInstance().updateDevice(thingsDevice);
            }

            // Value
            final ThingsFeature.TagValue newValue = newNfcTagFeature.getValue();
            final ThingsFeature.TagValue currentValue = nfcTagFeature.getValue();
            if(currentValue != newValue) {
                if(CLog.sIsEnabled) CLog.d(TAG, "updateNfcTagFeature value: " + currentValue + " -> " + newNfcTagFeature);

                needUpdated = true;
                // CLEAR_DATA is a request, not a stored state: it resets the tag to NOT_DEFINED,
                // and the persisted nfc_tag_action then holds NOT_DEFINED's code, never
                // CLEAR_DATA's.
                if(ThingsFeature.TagValue.CLEAR_DATA.equals(newValue)) {
                    nfcTagFeature.setValue(ThingsFeature.TagValue.NOT_DEFINED);
                } else {
                    nfcTagFeature.setValue(newValue);
                }

                // Update ModelData
                thingsDevice.putData("nfc_tag_action", nfcTagFeature.getValue().getValue());
                DeviceManager.getInstance().updateDevice(thingsDevice);
            }

            if(needUpdated == false) {
                CLog.w(TAG, "updateNfcTagFeature same state");
                return;
            }

            // Only the listener notification is posted to the worker; the feature and model data
            // were already changed on the calling thread, so a listener running later sees the
            // final state rather than a snapshot.
            final String deviceId = thingsDevice.getDeviceId();
            if(mWorkerHandler != null) {
                final ThingsFeature.NfcTag finalNfcTagFeature = nfcTagFeature;
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(mListener != null) {
                                mListener.onDeviceFeatureUpdated(deviceId, finalNfcTagFeature);
                            }
                        } catch(Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        } catch(Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Empty or null values are ignored before posting. On the worker, an identical value skips the
     * listener, so only real changes are reported.
     */
    private void updateSendDataFeature(final ThingsDevice thingsDevice, final String value) {
        if(mWorkerHandler == null || thingsDevice == null || TextUtils.isEmpty(value) == true) {
            return;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.senddata");
                    if(feature == null) {
                        return;
                    }

                    ThingsFeature.SendData sendData = (ThingsFeature.SendData)feature;
                    ThingsFeature.SendDataValue sendDataValue = sendData.getValue();
                    if(value.equals(sendDataValue.getValue()) == true) {
                        return;
                    }

                    sendDataValue.setValue(value);
                    if(mListener != null) {
                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), sendData);
                    }
                } catch(Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }

    /**
     * Removing before adding keeps serviceID from appearing twice and moves it to the end of the
     * device's service id list.
     */
    private void updateServiceId(final ConnectSdkDevice connectSdkDevice, final String serviceID) {
        if(connectSdkDevice == null || TextUtils.isEmpty(serviceID) == true) {
            CLog.w(TAG, "updateServiceId null pararmeter connectSdkDevice: " + connectSdkDevice + ", serviceId: " + serviceID);
            return;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if(thingsDevice != null) {
            thingsDevice.removeServiceIds(serviceID);
            thingsDevice.addServiceIds(serviceID);
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike the other update methods, and returns a
     * ControlReason instead of posting. Returns SUCCESS even when nothing changed, so callers
     * cannot tell a no-op from an applied update.
     */
    private ThingsModel.ControlReason updateWirelessChargeFeature(final String deviceId, final ThingsFeature.WirelessChargeTag newWirelessChargeTag) {
        if(deviceId == null || newWirelessChargeTag == null) {
            CLog.w(TAG, "updateWirelessChargeFeature null parameter deviceId: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if(connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "updateWirelessChargeFeature device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;

        ThingsFeature.WirelessChargeTag wirelessChargeTag = null;
        final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.wirelessChargeTag");
        if(feature instanceof ThingsFeature.WirelessChargeTag) {
            wirelessChargeTag = (ThingsFeature.WirelessChargeTag)feature;
        }

        if(wirelessChargeTag == null) {
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "updateWirelessChargeFeature value: " + newWirelessChargeTag.getValue() + ", mode: " + newWirelessChargeTag.getMode());

        boolean needUpdated = false;

        // Value
        final int currentValue = wirelessChargeTag.getValue().getValue();
        final int newValue = newWirelessChargeTag.getValue().getValue();
        if(currentValue != newValue) {
            if(CLog.sIsEnabled) CLog.d(TAG, "updateWirelessChargeFeature value: " + wirelessChargeTag.getValue() + " -> " + newWirelessChargeTag.getValue());

            needUpdated = true;
            thingsDevice.putData("wireless_charge_action", newWirelessChargeTag.getValue().getValue());
        }

        // Mode
        if(wirelessChargeTag.getMode() != newWirelessChargeTag.getMode()) {
            if(CLog.sIsEnabled) CLog.d(TAG, "updateWirelessChargeFeature mode: " + wirelessChargeTag.getMode() + " -> " + newWirelessChargeTag.getMode());

            needUpdated = true;
            thingsDevice.putData("wireless_charge_mode", newWirelessChargeTag.getMode());
        }

        if(needUpdated) {
            // Update ModelData
            thingsDevice.getFeatures().put("feature.wirelessChargeTag", newWirelessChargeTag);
            DeviceManager.getInstance().updateDevice(thingsDevice);

            if(mListener != null) {
                mListener.onDeviceFeatureUpdated(deviceId, newWirelessChargeTag);
            }
        } else {
            if(CLog.sIsEnabled) CLog.w(TAG, "updateWirelessChargeFeature not changed");
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Sets the active flag before subscribing so subscribeDevices sees the handler as active. It
     * then starts discovery listening and notifies the listener. It always reports SUCCESS, even
     * without a discovery manager.
     */
    public ThingsModel.ControlReason active() {
        if(CLog.sIsEnabled) CLog.d(TAG, "active");

        mIsActive = true;
        subscribeDevices();

        if(mDiscoveryManager != null) {
            mDiscoveryManager.startListen();
        }

        if(mListener != null) {
            mListener.onActiveStatusChanged();
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Refreshes only the Channel and MagicLink features of a connected device through a
     * worker-posted GetFeaturesRunnable. Unknown or disconnected devices are skipped with a
     * warning.
     */
    public void checkUpdateChannel(final String deviceId) {
        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if(connectSdkDevice == null || connectSdkDevice.mConnectableDevice == null) {
            CLog.w(TAG, "checkUpdateChannel device is null");
            return;
        }

        final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
        if(connectableDevice.isConnected() == false) {
            CLog.w(TAG, "checkUpdateChannel device not connected");
            return;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "checkUpdateChannel device: " + connectableDevice.getId());

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if(mWorkerHandler != null && thingsDevice != null) {
            ArrayList<Class> featureList = new ArrayList<>();
            featureList.add(ThingsFeature.Channel.class);
            featureList.add(ThingsFeature.MagicLink.class);
            mWorkerHandler.post(new ConnectSdkModelStatus.GetFeaturesRunnable(thingsDevice.getDeviceId(), thingsDevice, connectableDevice, mLaunchAppName, mLaunchAppStatus, new ConnectSdkModelStatus.GetFeaturesRunnable.Listener() {
                @Override
                public Context getContext() {
                    return mContext;
                }

                @Override
                public void finish(List<ThingsFeature.Feature> features, Hashtable<String, AppInfo> appInfos, Hashtable<String, String> value, Hashtable<String, ChannelInfo> channelInfos) {
                    // Re-reads mThingsDevice at completion time, because the device model may have
                    // been cleared while the fetch was running.
                    final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                    if(thingsDevice == null) {
                        CLog.w(TAG, "checkUpdateChannel mThingsDevice is null");
                        return;
                    }

                    // A null channelInfos keeps the previous cache. A non-null one, even empty,
                    // replaces it entirely.
                    if(channelInfos != null) {
                        connectSdkDevice.mChannelInfos.clear();
                        connectSdkDevice.mChannelInfos.putAll(channelInfos);
                    }

                    if(features != null) {
                        for(ThingsFeature.Feature feature : features) {
                            // MagicLink is added only the first time and never overwritten, while
                            // Channel below is re-added and re-announced on every refresh so
                            // channel changes reach listeners.
                            if(feature instanceof ThingsFeature.MagicLink) {
                                if(thingsDevice.getFeatures().containsKey(feature.getId()) == false) {
                                    thingsDevice.addFeature(feature);

                                    if(mListener != null) {
                                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
                                    }
                                }
                            }

                            if(feature instanceof ThingsFeature.Channel) {
                                thingsDevice.addFeature(feature);

                                if(mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onChannelUpdated(final boolean hasChannel) {
                    if(CLog.sIsEnabled) CLog.d(TAG, "checkUpdateChannel onChannelUpdated: " + hasChannel);

                    if(mListener != null) {
                        // Uses the thingsDevice captured when the request was posted, not the
                        // re-read one, so the id reported is the one the request was made for.
                        mListener.onChannelUpdated(thingsDevice.getDeviceId(), hasChannel);
                    }
                }
            }, featureList));
        }
    }

}
