package com.lge.lms.things.service.smarttv.connectsdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.command.ServiceSubscription;
import com.lge.common.CLog;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.autoconnect.AutoConnectManager;
import com.lge.lms.things.service.smarttv.aplus.APlusTvManager;
import com.lge.lms.things.service.smarttv.remote.TvCommonProxy;
import com.lge.lms.things.service.smarttv.util.ConnectMouseManager;
import com.lge.lms.util.LmsUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ConnectSdkHandler {
    private static final String TAG;

    private static final long DISCONNECT_WAIT_TIME = 500;

    public interface Listener {
        void onDeviceAdded(ThingsDevice thingsDevice);
        void onDeviceChanged(String deviceId, String key);
        void onDeviceUpdated(ThingsDevice thingsDevice);
        void onDeviceRemoved(String deviceId);
        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
        void onActiveStatusChanged();
        void onLocalDiscoveryStatusChanged();
        void onChannelUpdated(String deviceId, boolean isInitSync);
    }

    private Context mContext = null;

    private Listener mListener = null;

    private Handler mWorkerHandler = null;

    private DiscoveryManager mDiscoveryManager = null;

    private String mLaunchAppName = null;

    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<String, ConnectSdkDevice>();

    private UpdateDeviceStateRunnable mUpdateDeviceStateRunnable = null;

    private void unsubscribe(ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "unsubscribe null param device: " + connectSdkDevice);
            return;
        }

        String serviceId = connectSdkDevice.mThingsDevice.getServiceId();
        if (TextUtils.isEmpty(serviceId)) {
            CLog.w(TAG, "unsubscribe serviceId is empty");
            return;
        }

        try {
            ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
            if (connectableDevice != null) {
                // The mouse connection is torn down through ConnectMouseManager only when a
                // subscription for this serviceId is still recorded; the MouseControl disconnect
                // below runs regardless.
                boolean isAlreadySubscribed = ConnectSdkSubscription.getInstance().isSubscribed(serviceId);
                if (isAlreadySubscribed) {
                    ConnectMouseManager.getInstance().disconnectMouseConnection(connectableDevice);
                }

                MouseControl mouseControl = connectableDevice.getCapability(MouseControl.class);
                if (mouseControl != null) {
                    mouseControl.disconnectMouse();
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // In finally so the subscription record for this serviceId is always dropped, even
            // when the mouse disconnect calls above throw.
            ConnectSdkSubscription.getInstance().unsubscribe(serviceId);
        }
    }

    private void unsubscribeAllWithDataChannel(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "unsubscribeAll null parameter deviceId: " + deviceId);
            return;
        }

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice == null) {
            CLog.w(TAG, "unsubscribeAll device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return;
        }

        // Iterates over a copy of the values so that unsubscribe callbacks touching mSubscriptions
        // cannot break the loop; the map is cleared once after all have run.
        List<ServiceSubscription> subscriptions = new ArrayList<ServiceSubscription>(connectSdkDevice.mSubscriptions.values());
        for (ServiceSubscription subscription : subscriptions) {
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }

        connectSdkDevice.mSubscriptions.clear();
    }

    private void unsubscribeDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unsubscribeDevices");
        }

        // Copy of the device table, so unsubscribing does not iterate the live Hashtable while
        // other code may add or remove entries.
        List<ConnectSdkDevice> connectSdkDevices = new ArrayList<ConnectSdkDevice>(mConnectSdkDevices.values());
        for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
            unsubscribe(connectSdkDevice);
        }
    }

    private ThingsModel.ControlReason updateAccountSyncFeature(ControlHandler controlHandler, String id) {
        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(id);
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "updateAccountSyncFeature device not founded deviceId: " + id + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        // Returns SUCCESS without rebuilding when the feature is already present, so repeated
        // calls do not re-add it or notify the listener again.
        if (thingsDevice.getFeatures().get("feature.account.sync") != null) {
            CLog.w(TAG, "updateAccountSyncFeature already added");
            return ThingsModel.ControlReason.SUCCESS;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateAccountSyncFeature deviceId: " + id);
        }

        // A null result leaves the device unchanged but still reports SUCCESS; only a missing
        // device or missing ThingsDevice yields DEVICE_NOT_FOUND.
        ThingsFeature.AccountSync accountSyncFeature = ConnectSdkRegisterHelper.makeAccountSyncFeature(
                controlHandler, connectSdkDevice.mConnectableDevice, false);
        if (accountSyncFeature != null) {
            thingsDevice.addFeature(accountSyncFeature);

            thingsDevice.putData("is_support_account_sync", Boolean.TRUE);
            if (accountSyncFeature.getIsSupportAISpeaker()) {
                thingsDevice.putData("is_support_aispeaker", Boolean.TRUE);
            }

            DeviceManager.getInstance().updateDevice(thingsDevice);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(id, accountSyncFeature);
            }
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Adds the features a device supports based on its own data, replacing any entry stored under
     * the same key, and notifies the listener once per feature added. The launch feature is put
     * without a listener call. Each check is independent, so a device can get any combination.
     */
    private void updateAlwaysSupportFeature(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "updateAlwaysSupportFeature thingsDevice is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateAlwaysSupportFeature thingsDevice: " + thingsDevice.getDeviceId());
        }

        if (mDiscoveryManager != null) {
            ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
            if (connectableDeviceStore != null) {
                // The launch feature is only added when the discovery manager and its device store
                // exist and report this service as a webOS TV; it takes the current launch app
                // name and status.
                if (connectableDeviceStore.isWebOSTV(thingsDevice.getServiceId())) {
                    ThingsFeature.Launch launch = new ThingsFeature.Launch(true, Boolean.TRUE, mLaunchAppName, mLaunchAppStatus);
                    thingsDevice.getFeatures().put("feature.launch", launch);
                }
            }
        }

        if (ConnectSdkUtils.isAPlusTv(thingsDevice)) {
            ThingsFeature.ModeValue modeValue = new ThingsFeature.ModeValue(ThingsModel.DeviceType.TV.getValue(), 21701, APlusTvManager.SUPPORTED_MODE_LIST);
            ThingsFeature.Mode modeFeature = new ThingsFeature.Mode(false, modeValue);

            thingsDevice.getFeatures().put("feature.mode", modeFeature);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), modeFeature);
            }
        }

        if (ConnectSdkUtils.isSupportedMediaShare(thingsDevice)) {
            ThingsFeature.PowerValue powerValue = ThingsFeature.PowerValue.getInstance(
                    thingsDevice.getInt("is_allow_media_share", 0));
            ThingsFeature.MediaShareAllow mediaShareAllow = new ThingsFeature.MediaShareAllow(true, powerValue);

            thingsDevice.getFeatures().put("feature.allow.mediashare", mediaShareAllow);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), mediaShareAllow);
            }
        }

        if (ConnectSdkUtils.isSupportEPG(thingsDevice)) {
            // this supported always.
            ThingsFeature.ChannelValue channelValue = new ThingsFeature.ChannelValue(null, "", "", "", "",
                    "", "", "", -1);

            ThingsFeature.Channel channelFeature = new ThingsFeature.Channel(false,
                    channelValue, ThingsFeature.Channel.Status.IDLE, true);
            thingsDevice.getFeatures().put("feature.channel", channelFeature);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), channelFeature);
            }
        }

        if (ConnectSdkUtils.isSupportMagicLink(thingsDevice)) {
            // if the device is supported magiclink, we support it always.
            ThingsFeature.MagicLink magicLink = new ThingsFeature.MagicLink(false, new ThingsFeature.MagicLinkValue(null, 0, null,
                    null, null, null, null, null), false);
            thingsDevice.getFeatures().put("feature.magiclink", magicLink);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), magicLink);
            }
        }

        if (ConnectSdkUtils.isSupportedAutoConnect(thingsDevice)) {
            // Auto-connect state is looked up under the SEAMLESS service id built from this
            // device's serviceId, not under the TV device id.
            String autoConnectDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, thingsDevice.getServiceId());

            ThingsFeature.AutoConnect autoConnect = new ThingsFeature.AutoConnect(true,
                    AutoConnectManager.getInstance().isEnabled(autoConnectDeviceId)
                    ? ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF);

            thingsDevice.getFeatures().put("feature.auto.connect", autoConnect);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), autoConnect);
            }
        }

        if (ConnectSdkUtils.isSupportedLGAccountSync(thingsDevice)) {
            ThingsFeature.AccountSync accountSyncFeature = new ThingsFeature.AccountSync(false,
                    new ThingsFeature.AccountValue("", "", "", "", ""));
            if (ConnectSdkUtils.isSupportedAISpeaker(thingsDevice)) {
                accountSyncFeature.setIsSupportAISpeaker(true);
            }

            thingsDevice.getFloat("web_os_version", 0.0F).floatValue();

            thingsDevice.getFeatures().put("feature.account.sync", accountSyncFeature);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), accountSyncFeature);
            }
        }

        if (ConnectSdkUtils.isSupportedVoiceSearch(thingsDevice)) {
            ThingsFeature.VoiceSearch voiceSearch = new ThingsFeature.VoiceSearch(false, ThingsFeature.PowerValue.OFF);
            thingsDevice.getFeatures().put("feature.voice.search", voiceSearch);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), voiceSearch);
            }
        }

        if (ConnectSdkUtils.isSupportedRemoteSoundReceiver(thingsDevice)) {
            ThingsFeature.RemoteSound remoteSoundReceiverFeature = new ThingsFeature.RemoteSound(
                    ThingsFeature.SubCategoryValue.SOUND_RECEIVER, false, ThingsFeature.PowerValue.OFF);
            thingsDevice.getFeatures().put(remoteSoundReceiverFeature.getId(), remoteSoundReceiverFeature);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), remoteSoundReceiverFeature);
            }
        }

        // NFC tag feature needs both NFC on the phone and a stored nfc_tag_action of zero or more;
        // the default of -1 means no action and skips it.
        if (LmsUtil.hasNfc(mContext)) {
            int nfcAction = thingsDevice.getInt("nfc_tag_action", -1);
            if (nfcAction >= 0) {
                ThingsFeature.NfcTag nfcTag = ConnectSdkUtils.makeNfcTagFeature(thingsDevice);
                thingsDevice.getFeatures().put(nfcTag.getId(), nfcTag);

                if (mListener != null) {
                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), nfcTag);
                }

            }
        }

        // Miracast source and sink use connection types 0 and 1; each is stored under its own
        // getId() key.
        if (ConnectSdkUtils.isSupportedMiracast(thingsDevice)) {
            ThingsFeature.Connection miracast = new ThingsFeature.Connection(0, false, new ThingsFeature.ConnectionValue(0, 0, 0));

            thingsDevice.getFeatures().put(miracast.getId(), miracast);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), miracast);
            }

        }

        if (ConnectSdkUtils.isSupportedMiracastSink(thingsDevice)) {
            ThingsFeature.Connection miracast = new ThingsFeature.Connection(1, false, new ThingsFeature.ConnectionValue(0, 0, 0));

            thingsDevice.getFeatures().put(miracast.getId(), miracast);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), miracast);
            }
        }

        if (ConnectSdkUtils.isSupportedWirelessCharge(thingsDevice)) {
            // MIRACAST is always listed; media share adds PLAY_IMG_VIDEO and PLAY_MUSIC, and the
            // remote sound receiver adds SOUND_SHARE. For example, a device with both has four tag
            // values.
            ArrayList<ThingsFeature.TagValue> tagValues = new ArrayList<ThingsFeature.TagValue>();

            // default
            tagValues.add(ThingsFeature.TagValue.MIRACAST);

            if (ConnectSdkUtils.isSupportedMediaShare(thingsDevice)) {
                tagValues.add(ThingsFeature.TagValue.PLAY_IMG_VIDEO);
                tagValues.add(ThingsFeature.TagValue.PLAY_MUSIC);
            }

            if (ConnectSdkUtils.isSupportedRemoteSoundReceiver(thingsDevice)) {
                tagValues.add(ThingsFeature.TagValue.SOUND_SHARE);
            }

            // Without stored values the action falls back to NOT_DEFINED and the mode to 1.
            int action = thingsDevice.getInt("wireless_charge_action", ThingsFeature.TagValue.NOT_DEFINED.getValue());
            int mode = thingsDevice.getInt("wireless_charge_mode", 1);

            ThingsFeature.WirelessChargeTag wirelessChargeTag = new ThingsFeature.WirelessChargeTag(true,
                    ThingsFeature.TagValue.getInstance(action), tagValues, mode);
            thingsDevice.getFeatures().put(wirelessChargeTag.getId(), wirelessChargeTag);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), wirelessChargeTag);
            }
        }

    }

    /**
     * Runs on the worker handler and only copies the value into an existing auto-connect feature;
     * if the device has none, nothing changes and no listener call is made. Does nothing when the
     * handler or device is null.
     */
    private void updateAutoConnectFeature(final ThingsDevice thingsDevice, final ThingsFeature.AutoConnect updateAutoConnect) {
        if (mWorkerHandler != null && thingsDevice != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ThingsFeature.Feature origin = (ThingsFeature.Feature) thingsDevice.getFeatures().get("feature.auto.connect");
                        if (origin == null) {
                            return;
                        }

                        ThingsFeature.AutoConnect autoConnect = (ThingsFeature.AutoConnect) origin;
                        autoConnect.setValue(updateAutoConnect.getValue());

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), autoConnect);
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }

    /**
     * Builds a new alias inside a control request. With AI speaker support it also resolves the
     * ric code and the registered server id. On that path isForceUpdate skips name generation, so
     * the alias is kept unless a non-empty one was found.
     */
    private void updateDeviceAlias(final String id, final boolean isSupportAISpeaker, final boolean isRegisterAccount, final boolean isForceUpdate) {
        if (id == null) {
            CLog.e(TAG, "updateDeviceAlias null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDeviceAlias id: " + id
                    + ", isSupportAISpeaker: " + isSupportAISpeaker
                    + ", isRegisterAccount: " + isRegisterAccount
                    + ", isForceUpdate: " + isForceUpdate);
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(id);
        if (connectSdkDevice == null) {
            CLog.w(TAG, "updateDeviceAlias device is null");
            return;
        }

        ControlManager.getInstance().requestControl(new ControlManager.IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                if (thingsDevice == null) {
                    CLog.w(TAG, "updateDeviceAlias thingsDevice is null");
                    return;
                }

                String oldAlias = thingsDevice.getAlias();
                String updateAlias = null;
                String registerId = null;

                if (isSupportAISpeaker) {
                    String ric = thingsDevice.getString("ric", null);
                    // A stored ric is reused. It is only fetched from the TV when it is absent,
                    // and the result is stored back below.
                    if (ric == null) {
                        ric = ConnectSdkUtils.getRicCode(controlHandler, connectSdkDevice.mConnectableDevice);
                    }

                    TvCommonProxy.getInstance().init(ric);

                    registerId = AccountSyncManager.getInstance().checkRegisteredCommonServer(controlHandler, connectSdkDevice.mConnectableDevice);

                    if (!isForceUpdate) {
                        if (isRegisterAccount) {
                            if (registerId != null) {
                                updateAlias = AccountSyncManager.getInstance().getDeviceNameFromServer(registerId);
                            }

                            List<String> deviceNameList = getDeviceNameList(true, registerId, id);
                            // The server name is rejected when empty or already used by another
                            // device, and a generated unique name is used instead.
                            if (TextUtils.isEmpty(updateAlias) || deviceNameList.contains(updateAlias)) {
                                updateAlias = ConnectSdkUtils.generateDeviceName(deviceNameList);
                            }

                        } else {
                            List<String> deviceNameList = getDeviceNameList(true, null, id);
                            updateAlias = ConnectSdkUtils.generateDeviceName(deviceNameList);
                        }
                    }

                    if (!TextUtils.isEmpty(updateAlias)) {
                        thingsDevice.setAlias(updateAlias);
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "updateDeviceAlias id: " + id
                                + ", alias: " + oldAlias
                                + ", updateAlias: " + updateAlias
                                + ", registerId: " + registerId);
                    }

                    thingsDevice.putData("is_register_account", isRegisterAccount);
                    thingsDevice.putData("ric", ric);

                    if (isRegisterAccount && registerId != null) {
                        thingsDevice.putData("device_id_aispeaker", registerId);

                        // The server is renamed only when the local alias actually changed. With
                        // isForceUpdate, updateAlias stays null, so a non-null old alias causes a
                        // rename call with null.
                        if (oldAlias != null && !oldAlias.equals(updateAlias)) {
                            AccountSyncManager.getInstance().renameDeviceForServer(registerId, updateAlias);
                        }
                    }

                    DeviceManager.getInstance().updateDevice(thingsDevice);

                } else {
                    // Devices without AI speaker support always get a generated name and do not
                    // persist through DeviceManager here.
                    List<String> deviceNameList = getDeviceNameList(false, null, id);
                    updateAlias = ConnectSdkUtils.generateDeviceName(deviceNameList);

                    if (!TextUtils.isEmpty(updateAlias)) {
                        thingsDevice.setAlias(updateAlias);
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "updateDeviceAlias id: " + id
                                + ", alias: " + oldAlias
                                + ", updateAlias: " + updateAlias);
                    }
                }

                if (mListener != null) {
                    mListener.onDeviceUpdated(thingsDevice);
                }
            }
            @Override
            public void onResponse(String id, ThingsModel.ControlReason reason, Object data) {
            }
        });
    }

    private void updateDeviceDetailState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState, ThingsModel.DetailState detailState) {
        if (thingsDevice == null || connectionState == null || detailState == null) {
            CLog.w(TAG, "updateDeviceState null parameter device: " + thingsDevice
                    + ", state: " + connectionState
                    + ", detailState: " + detailState);
            return;
        }

        // Skips the update and the listener call when both connection and detail state are
        // unchanged, so repeated reports do not fire onDeviceUpdated.
        if (thingsDevice.getConnectionState() == connectionState && thingsDevice.getDetailState() == detailState) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDeviceState id: " + thingsDevice.getDeviceId()
                    + ", " + thingsDevice.getConnectionState() + " -> " + connectionState
                    + " " + thingsDevice.getDetailState() + " -> " + detailState);
        }

        thingsDevice.setConnectionState(connectionState);
        thingsDevice.setDetailState(detailState);

        if (mListener != null) {
            mListener.onDeviceUpdated(thingsDevice);
        }
    }

    private void updateDeviceDisconnectState() {
        if (mWorkerHandler != null) {
            // Clears every pending callback and message on the worker handler, not only an earlier
            // disconnect runnable, so any other queued work on it is dropped too. This also means
            // repeated calls within the wait restart the 500 ms delay instead of stacking runs.
            mWorkerHandler.removeCallbacksAndMessages(null);
            mUpdateDeviceStateRunnable = new UpdateDeviceStateRunnable(LmsModel.InOutStatus.OUT);
            // The OUT state is applied only after DISCONNECT_WAIT_TIME (500 ms); a later call to
            // this method inside that window cancels this run and schedules a new one.
            mWorkerHandler.postDelayed(mUpdateDeviceStateRunnable, DISCONNECT_WAIT_TIME);
        }
    }

}
