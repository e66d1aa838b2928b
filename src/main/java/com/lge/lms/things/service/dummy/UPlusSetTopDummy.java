package com.lge.lms.things.service.dummy;

import android.content.ComponentName;
import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.ChannelUpDown;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.KeyControl;
import com.lge.lms.things.model.ThingsFeature.Power;
import com.lge.lms.things.model.ThingsFeature.PowerValue;
import com.lge.lms.things.model.ThingsFeature.RemoteSound;
import com.lge.lms.things.model.ThingsFeature.UpDownValue;
import com.lge.lms.things.model.ThingsFeature.VoiceSearch;
import com.lge.lms.things.model.ThingsFeature.Volume;
import com.lge.lms.things.model.ThingsFeature.VolumeUpDown;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.DeviceType;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Service that serves one fixed, in-memory STB device and changes its features locally instead of
 * talking to real hardware.
 */
public class UPlusSetTopDummy implements IThingsService {
    public static final String TAG = "UPlusSetTopDummy";

    /**
     * Static, so every instance of this class shares the same device and its feature state.
     * Hashtable rejects null keys, which is why lookups check the id for null first.
     */
    private static Hashtable<String, ThingsDevice> sDeviceTable = new Hashtable<String, ThingsDevice>();

    private IThingsListener mListener = null;
    private Context mContext = null;

    static {
        // The device is built once, when the class loads. It starts registered and online, with
        // only a Power feature set to OFF. The other features appear only after a Power ON
        // control.
        ThingsDevice uPlusStb = new ThingsDevice(ServiceType.U_PLUS_STB,
                "00:00:00:00:00:00", DeviceType.STB, "U+tv UHD2", "ST940",
                "ST940", "U PLUS STB");
        uPlusStb.setIsLocal(true);
        uPlusStb.setIsOnline(true);
        uPlusStb.setIsSupportRegister(true);
        uPlusStb.setIsRegistered(true);
        ThingsFeature.Power power = new ThingsFeature.Power(true,
                ThingsFeature.PowerValue.OFF);
        uPlusStb.addFeature(power);

        // The table is keyed by device id, the same key that getDevice, control, renameDevice and
        // isDummy use.
        if (uPlusStb.getServiceType() != null) {
            sDeviceTable.put(uPlusStb.getDeviceId(), uPlusStb);
        }
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        // Clearing mContext lets a later initialize call succeed again. Clearing mListener stops
        // feature-change callbacks until then.
        mContext = null;
        mListener = null;
    }

    @Override
    public void initialize(Context context, IThingsListener listener) {
        // A second initialize is ignored while one is in effect, so the first listener is kept.
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: "
                    + context + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + listener.hashCode());
        }
        mContext = context;
        mListener = listener;
    }

    @Override
    public ThingsAccount getAccount() {
        return null;
    }

    @Override
    public void login(ControlHandler controlHandler) {
        // empty.
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        // empty.
    }

    @Override
    public void active(ControlHandler controlHandler) {
        // empty.
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        // empty.
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isLocalDiscovery() {
        return false;
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        // empty.
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        // empty.
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }
        // Returns a new list each time, so callers can change it without touching the table. The
        // device objects inside it are the shared ones, though.
        List<ThingsDevice> ret = new ArrayList<ThingsDevice>(
                sDeviceTable.values());
        return ret;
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
        return sDeviceTable.get(deviceId);
    }

    @Override
    public void control(ControlHandler controlHandler, String deviceId,
            Feature feature) {

        // This returns before the try block, so the handler is not finished for a null id or
        // feature.
        if (deviceId == null || feature == null) {
            CLog.w(TAG, "controlDummyDevice invalid parameter deviceId: "
                    + deviceId + ", feature: " + feature);
            return;
        }

        // Stays UNKNOWN if the device exists but has a different service type.
        ControlReason reason = ControlReason.UNKNOWN;

        try {
            if (feature.isConfigurable() == false) {
                CLog.w(TAG, "controlDummyDevice feature not configurable");
                reason = ControlReason.NOT_SUPPORTED_CONTROL;
                return;
            }

            ThingsDevice dummyDevice = sDeviceTable.get(deviceId);
            if (dummyDevice == null) {
                CLog.w(TAG, "controlDummyDevice device not founded deviceId: "
                        + deviceId);
                reason = ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "controlDummyDevice dummy serviceType"
                        + dummyDevice.getServiceType() + ", device: "
                        + deviceId);
            }

            if (ServiceType.U_PLUS_STB.equals(dummyDevice.getServiceType())) {
                if (dummyDevice.getFeatures().get(feature.getId()) == null) {
                    CLog.w(TAG, "controlDummyDevice not supported feature: "
                            + feature);
                    reason = ControlReason.NOT_SUPPORTED_CONTROL;
                    return;
                }
                updateUPlusDummyFeature(dummyDevice, feature);
                reason = ControlReason.SUCCESS;
            } else {
                CLog.w(TAG,
                        "controlDummyDevice invalid serviceType deviceId: "
                                + dummyDevice.getServiceType());
            }
        } finally {
            // Runs on every path inside the try, including the early returns, so the handler is
            // finished exactly once with the last reason set.
            controlHandler.finish(reason);
        }
    }

    /**
     * Applies a requested feature value to the stored device. The cast on each branch assumes the
     * request has the same feature class as the stored feature with that id.
     */
    private void updateUPlusDummyFeature(ThingsDevice thingsDevice,
            Feature feature) {
        if (thingsDevice == null || feature == null) {
            CLog.e(TAG, "updateUPlusDummyFeature null parameter thingsDevice: "
                    + thingsDevice + ", feature: " + feature);
            return;
        }

        boolean isFeatureChanged = false;

        // Only features the device currently has can be changed. While power is OFF, that means
        // only Power.
        Feature dummyFeature = thingsDevice.getFeatures().get(feature.getId());
        if (dummyFeature == null) {
            CLog.w(TAG, "updateUPlusDummyFeature not supported feature: "
                    + feature);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateUPlusDummyFeature feature: "
                    + dummyFeature.getId() + ", value: "
                    + dummyFeature.getValue() + " -> " + feature.getValue());
        }

        if (dummyFeature instanceof Power) {
            Power dummyPower = (Power) dummyFeature;
            Power newPower = (Power) feature;
            // Power OFF drops every feature that Power ON adds, by id. The removals are not
            // reported to the listener; only the Power update is.
            if (PowerValue.OFF.equals(newPower.getValue())) {
                thingsDevice.removeFeature("feature.updown.volume");
                thingsDevice.removeFeature("feature.updown.channel");
                thingsDevice.removeFeature("feature.keycontrol");
                thingsDevice.removeFeature("feature.remote.sound");
                thingsDevice.removeFeature("feature.voice.search");
                dummyPower.setValue(PowerValue.OFF);
                updatedFeature(thingsDevice, dummyPower);
            } else {
                // Power ON reports the power change first and then each added feature, in the
                // order below. Each added feature starts with fresh default values, so any earlier
                // state is discarded.
                dummyPower.setValue(PowerValue.ON);
                updatedFeature(thingsDevice, dummyPower);

                VolumeUpDown dummyVolumeUpDown = new VolumeUpDown(true,
                        new UpDownValue(0), 10);
                addedFeature(thingsDevice, dummyVolumeUpDown);

                ChannelUpDown dummyChannelUpDown = new ChannelUpDown(true,
                        new UpDownValue(0), "1");
                addedFeature(thingsDevice, dummyChannelUpDown);

                KeyControl dummyKeyControl = new KeyControl(true, 0);
                addedFeature(thingsDevice, dummyKeyControl);

                RemoteSound dummyRemoteSound = new RemoteSound(true,
                        PowerValue.OFF);
                addedFeature(thingsDevice, dummyRemoteSound);

                VoiceSearch dummyVoiceSearch = new VoiceSearch(true,
                        PowerValue.OFF);
                addedFeature(thingsDevice, dummyVoiceSearch);
            }

        } else if (dummyFeature instanceof VolumeUpDown) {
            VolumeUpDown dummyFeatureValue = (VolumeUpDown) dummyFeature;
            VolumeUpDown changedFeatureValue = (VolumeUpDown) feature;
            // Only the values 1 and 2 mark a change, and both set the current value to -1. Any
            // other value leaves it as it is.
            if (changedFeatureValue.getValue().getValue() == 1
                    || changedFeatureValue.getValue().getValue() == 2) {
                dummyFeatureValue.setCurrentValue(-1);
                isFeatureChanged = true;
            }
            if (isFeatureChanged) {
                updatedFeature(thingsDevice, dummyFeatureValue);
            }

            // The Volume feature is synced to the up/down current value whenever it exists, even
            // if nothing changed above.
            Feature volumeFeature = (Volume) thingsDevice.getFeatures().get(
                    "feature.volume");
            if (volumeFeature != null) {
                Volume volume = (Volume) volumeFeature;
                volume.getValue().setValue(dummyFeatureValue.getCurrentValue());
                updatedFeature(thingsDevice, volume);
            }
        } else if (dummyFeature instanceof ChannelUpDown) {
            ChannelUpDown dummyFeatureValue = (ChannelUpDown) dummyFeature;
            ChannelUpDown changedFeatureValue = (ChannelUpDown) feature;
            // As with volume, only 1 or 2 count, and either one clears the current channel to
            // null.
            if (changedFeatureValue.getValue().getValue() == 1
                    || changedFeatureValue.getValue().getValue() == 2) {
                dummyFeatureValue.setCurrentValue(null);
                isFeatureChanged = true;
            }

            if (isFeatureChanged) {
                updatedFeature(thingsDevice, dummyFeatureValue);
            }
        } else if (dummyFeature instanceof RemoteSound) {
            RemoteSound dummyFeatureValue = (RemoteSound) dummyFeature;
            RemoteSound changedFeatureValue = (RemoteSound) feature;
            // The listener is notified only when the requested value differs from the stored one.
            if (dummyFeatureValue.getValue().getValue() != changedFeatureValue
                    .getValue().getValue()) {
                dummyFeatureValue.setValue(changedFeatureValue.getValue());
                updatedFeature(thingsDevice, dummyFeatureValue);
            }
        } else if (dummyFeature instanceof VoiceSearch) {
            VoiceSearch dummyFeatureValue = (VoiceSearch) dummyFeature;
            VoiceSearch changedFeatureValue = (VoiceSearch) feature;
            // Only a request to turn voice search ON does anything. After the delay it is set back
            // to OFF and that OFF state is reported.
            if (changedFeatureValue.getValue() == PowerValue.ON) {
                // simulate a voice search that ends after a short while
                try {
                    // This blocks the thread that called control for three seconds, and the
                    // handler is not finished until then.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }

                dummyFeatureValue.setValue(PowerValue.OFF);
                updatedFeature(thingsDevice, dummyFeatureValue);
            }
        }
    }

    /**
     * Does nothing when no listener is set, for example before initialize or after terminate.
     */
    private void updatedFeature(ThingsDevice thingsDevice, Feature updateFeature) {
        if (thingsDevice == null || updateFeature == null) {
            return;
        }

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getServiceType(),
                    thingsDevice.getDeviceId(), updateFeature);
        }
    }

    private void addedFeature(ThingsDevice thingsDevice, Feature addFeature) {
        if (thingsDevice == null || addFeature == null) {
            return;
        }

        // The feature is added even when there is no listener, so device state stays the same with
        // or without one.
        thingsDevice.addFeature(addFeature);

        if (mListener != null) {
            mListener
                    .onDeviceFeatureUpdated(thingsDevice.getServiceType(),
                            thingsDevice.getDeviceId(), addFeature);
        }
    }


    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId,
            String alias) {
        // Unlike getDevice, there is no null check on the id here. The handler is not finished on
        // any path.
        ThingsDevice dummyDevice = sDeviceTable.get(deviceId);
        if (dummyDevice == null) {
            CLog.w(TAG, "renameDummyDevice device not founded deviceId: "
                    + deviceId);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "renameDummyDevice alias: " + alias);
        }

        dummyDevice.setAlias(alias);

        if (mListener != null) {
            mListener.onDeviceUpdated(dummyDevice.getServiceType(), dummyDevice);
        }
    }

    @Override
    public void registerDevice(ControlHandler controlHandler, String deviceId,
            ComponentName componentName) {
        // empty.
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String deviceId) {
        // empty.
    }

    /**
     * True only for ids held in the shared device table.
     */
    public boolean  isDummy(String deviceId) {
        return sDeviceTable.containsKey(deviceId);
    }


}
