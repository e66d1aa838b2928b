package com.lge.lms.things.service.dummy;

import android.content.ComponentName;
import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.util.ChannelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * This is an in-memory TV service that keeps one local, online, registered device. It answers
 * control requests by editing that device's features and notifying the listener.
 */
public class SmartTvDummy implements IThingsService {

    public static final String TAG = SmartTvDummy.class.getSimpleName();

    /**
     * The table is static, so every instance shares the same device object. Renames and controls
     * made through one instance are visible through all of them.
     */
    private static Hashtable<String, ThingsDevice> sDeviceTable = new Hashtable<String, ThingsDevice>();

    static {
        ThingsDevice device = new ThingsDevice(
                ThingsModel.ServiceType.SMART_TV,
                "c8d8c914-df27-468e-906e-62021b1980f9",
                ThingsModel.DeviceType.TV,
                "dummy_tv",
                "LG Smart TV",
                "WEBOS3.5",
                "LG TV");

        device.setIsLocal(true);
        device.setIsOnline(true);
        device.setIsSupportRegister(true);
        device.setIsRegistered(true);

        // add power features
        device.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));

        // The device is registered only when it has a service type.
        if (device.getServiceType() != null) {
            sDeviceTable.put(device.getDeviceId(), device);
        }
    }

    /**
     * This is per instance and reset by initialize but not by terminate. It indexes the channel
     * list last read from ChannelManager.
     */
    private int mCurrentChannelIndex = 0;
    private IThingsListener mListener = null;
    private Context mContext = null;

    @Override
    public boolean isSupported() {
        // It reports itself as unsupported, not logged in, inactive and without local discovery.
        // The lifecycle and registration calls below do nothing.
        return false;
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public ThingsAccount getAccount() {
        return null;
    }

    @Override
    public void active(ControlHandler handler) {

    }

    @Override
    public void inactive(ControlHandler handler) {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void login(ControlHandler handler) {

    }

    @Override
    public void logout(ControlHandler handler) {

    }

    @Override
    public boolean isLocalDiscovery() {
        return false;
    }

    @Override
    public void startLocalDiscovery(ControlHandler handler) {

    }

    @Override
    public void stopLocalDiscovery(ControlHandler handler) {

    }

    @Override
    public void registerDevice(ControlHandler handler, String deviceId, ComponentName componentName) {

    }

    @Override
    public void unregisterDevice(ControlHandler handler, String deviceId) {

    }

    @Override
    public void renameDevice(ControlHandler handler, String deviceId, String alias) {

        // The device is renamed in place. The listener is told only when one is set through
        // initialize.
        ThingsDevice device = sDeviceTable.get(deviceId);

        if (device == null) {
            CLog.w(TAG, "renameDummyDevice device not founded deviceId: " + deviceId);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "renameDummyDevice alias: " + alias);
        device.setAlias(alias);

        if (mListener != null) {
            mListener.onDeviceUpdated(device.getServiceType(), device);
        }
    }

    @Override
    public void control(ControlHandler handler, String deviceId, ThingsFeature.Feature feature) {

        // This return happens before the try block, so invalid arguments never reach
        // handler.finish.
        if (deviceId == null || feature == null) {
            CLog.w(TAG, "controlDummyDevice invalid parameter deviceId: " + deviceId + ", feature: " + feature);
            return;
        }

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;

        try {
            if (!feature.isConfigurable()) {
                CLog.w(TAG, "controlDummyDevice feature not configurable");
                result = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                return;
            }

            ThingsDevice device = sDeviceTable.get(deviceId);
            if (device == null) {
                CLog.w(TAG, "controlDummyDevice device not founded deviceId: " + deviceId);
                result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            if (CLog.sIsEnabled) CLog.d(TAG, "controlDummyDevice dummy serviceType"
                    + device.getServiceType() + ", device: " + deviceId);

            if (ThingsModel.ServiceType.SMART_TV.equals(device.getServiceType())) {
                if (device.getFeatures().get(feature.getId()) == null) {
                    CLog.w(TAG, "controlDummyDevice not supported feature: " + feature);
                    result = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                    return;
                }
                updateSmartTvDummyFeature(device, feature);
                result = ThingsModel.ControlReason.SUCCESS;
            } else {
                CLog.w(TAG, "controlDummyDevice invalid serviceType deviceId: "
                        + device.getServiceType());
            }
        } finally {
            // Running in finally makes every path after the argument check report exactly one
            // result, early returns included. A non SMART_TV device keeps the initial UNKNOWN.
            handler.finish(result);
        }
    }

    @Override
    public ThingsDevice getDevice(String deviceId) {

        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevice deviceId: " + deviceId);

        return sDeviceTable.get(deviceId);
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices");
        // A new list is returned, so callers can change it without touching the table. The devices
        // inside are the shared objects.
        return new ArrayList<>(sDeviceTable.values());
    }

    @Override
    public void initialize(Context ctx, IThingsListener listener) {

        // mContext doubles as the initialized flag. A second call is ignored until terminate
        // clears it.
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        // Both a context and a listener are required. If either is null, nothing is stored and the
        // instance stays uninitialized.
        if (ctx == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + ctx + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "initialize listener: " + listener.hashCode());

        mContext = ctx;
        mListener = listener;
        mCurrentChannelIndex = 0;
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        // After terminate, feature changes still apply to the shared device but no listener is
        // notified.
        mContext = null;
        mListener = null;
    }

    public boolean isDummy(String deviceId) {

        // True only for device ids held in the static table.
        return sDeviceTable.containsKey(deviceId);
    }

    private void updateSmartTvDummyFeature(ThingsDevice thingsDevice, ThingsFeature.Feature feature) {

        if (thingsDevice == null || feature == null) {
            CLog.e(TAG, "updateSmartTvDummyFeature null parameter" +
                    " thingsDevice: " + thingsDevice + ", feature: " + feature);
            return;
        }

        // Features are matched by id. A request for a feature the device does not currently have,
        // such as volume while powered off, is ignored.
        ThingsFeature.Feature prevFeature = thingsDevice.getFeatures().get(feature.getId());
        if (prevFeature == null) {
            CLog.w(TAG, "updateSmartTvDummyFeature not supported feature: " + feature);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "updateSmartTvDummyFeature feature: "
                + prevFeature.getId() + ", value: " + prevFeature.getValue() + " -> " + feature.getValue());

        if (prevFeature instanceof ThingsFeature.Power) {

            // The incoming feature must be the same type as the stored feature with that id.
            // Otherwise this cast throws.
            ThingsFeature.Power power = (ThingsFeature.Power) prevFeature;
            ThingsFeature.Power newPower = (ThingsFeature.Power) feature;

            // Powering off removes every feature that power on adds, leaving power plus a fresh
            // enable feature. That enable feature goes through addFeature directly, so only the
            // power change reaches the listener.
            if (ThingsFeature.PowerValue.OFF.equals(newPower.getValue())) {
                thingsDevice.removeFeature("feature.volume");
                thingsDevice.removeFeature("feature.updown.volume");
                thingsDevice.removeFeature("feature.mute");
                thingsDevice.removeFeature("feature.channel");
                thingsDevice.removeFeature("feature.updown.channel");
                thingsDevice.removeFeature("feature.external.input");
                thingsDevice.removeFeature("feature.keycontrol");
                thingsDevice.removeFeature("feature.enablefeature");

                // add enable feature
                ThingsFeature.EnableValue enableValue =
                        new ThingsFeature.EnableValue("feature.power", false);
                thingsDevice.addFeature(new ThingsFeature.EnableFeature(true,
                        enableValue, Arrays.asList(enableValue)));

                power.setValue(ThingsFeature.PowerValue.OFF);
                updatedFeature(thingsDevice, power);
            } else {
                // Power is set and notified before the dependent features are added, so listeners
                // learn the new power state first.
                power.setValue(ThingsFeature.PowerValue.ON);
                updatedFeature(thingsDevice, power);

                // add volume features
                addedFeature(thingsDevice,
                        new ThingsFeature.Volume(true,
                                new ThingsFeature.RangeValue(100, 0, 1, 50)));

                addedFeature(thingsDevice, new ThingsFeature.VolumeUpDown(true,
                        new ThingsFeature.UpDownValue(0), 50));

                addedFeature(thingsDevice, new ThingsFeature.Mute(true,
                        ThingsFeature.PowerValue.OFF));

                // add enable feature
                ThingsFeature.EnableValue enableValue =
                        new ThingsFeature.EnableValue("feature.power", false);
                addedFeature(thingsDevice, new ThingsFeature.EnableFeature(true,
                        enableValue, Arrays.asList(enableValue)));

                // remove channel, EPG data
                ChannelManager.getInstance()
                        .deleteChannelsWithDeviceId(thingsDevice.getDeviceId(), null);
                ChannelManager.getInstance()
                        .deleteProgramsWithDeviceId(thingsDevice.getDeviceId(), null);

                // re-init channel, EPG data
                List<ThingsFeature.ChannelValue> channels = new ArrayList<>();
                channels.add(new ThingsFeature.ChannelValue(
                        null, "6-1", "SBS", null, null, null, null, null, -1));
                channels.add(new ThingsFeature.ChannelValue(
                        null, "7-1", "KBS2", null, null, null, null, null, -1));
                channels.add(new ThingsFeature.ChannelValue(
                        null, "9-1", "KBS1", null, null, null, null, null, -1));
                channels.add(new ThingsFeature.ChannelValue(
                        null, "10-1", "EBS", null, null, null, null, null, -1));
                channels.add(new ThingsFeature.ChannelValue(
                        null, "11-1", "MBC", null, null, null, null, null, -1));

                // The EPG is rebuilt inside the insert callback and from the channels read back
                // out of ChannelManager, so programs carry the ids the manager assigned rather
                // than the null ids in the local list. The success flag is not checked; only a
                // null channel list stops the rebuild.
                ChannelManager.getInstance().insertChannels(
                        thingsDevice.getDeviceId(), channels, new ChannelManager.IOnResult() {
                            @Override
                            public void onResult(boolean success, Object result) {
                                // re-init EPG data
                                List<ThingsFeature.ChannelValue> channels = ChannelManager.getInstance()
                                        .getChannels(thingsDevice.getDeviceId());
                                if (channels == null) {
                                    return;
                                }

                                long now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

                                List<ThingsFeature.ProgramValue> programs = new ArrayList<>();
                                for (ThingsFeature.ChannelValue channel : channels) {
                                    // every channel gets the same six one-hour slots starting now
                                    long time = now;
                                    // Java evaluates arguments left to right, so each call reads
                                    // time as the start and then advances it by one hour for the
                                    // end. With now = T, Program1 runs T to T+3600000, Program2
                                    // from there, and Program6 ends at T+21600000.
                                    programs.add(new ThingsFeature.ProgramValue(null,
                                            "Program1", channel.getId(), "Program1", "Program1 Description", null,
                                            time, time += 60 * 60 * 1000, null, null, null, null));
                                    programs.add(new ThingsFeature.ProgramValue(null,
                                            "Program2", channel.getId(), "Program2", "Program2 Description", null,
                                            time, time += 60 * 60 * 1000, null, null, null, null));
                                    programs.add(new ThingsFeature.ProgramValue(null,
                                            "Program3", channel.getId(), "Program3", "Program3 Description", null,
                                            time, time += 60 * 60 * 1000, null, null, null, null));
                                    programs.add(new ThingsFeature.ProgramValue(null,
                                            "Program4", channel.getId(), "Program4", "Program4 Description", null,
                                            time, time += 60 * 60 * 1000, null, null, null, null));
                                    programs.add(new ThingsFeature.ProgramValue(null,
                                            "Program5", channel.getId(), "Program5", "Program5 Description", null,
                                            time, time += 60 * 60 * 1000, null, null, null, null));
                                    programs.add(new ThingsFeature.ProgramValue(null,
                                            "Program6", channel.getId(), "Program6", "Program6 Description", null,
                                            time, time += 60 * 60 * 1000, null, null, null, null));
                                }

                                ChannelManager.getInstance()
                                        .insertPrograms(thingsDevice.getDeviceId(), programs, null);
                            }
                        });

                // The initial channel is the first entry of the local list, "6-1".
                // mCurrentChannelIndex is not reset here, so the next up/down step starts from
                // whatever index it last held.
                addedFeature(thingsDevice, new ThingsFeature.Channel(true,
                        channels.get(0), ThingsFeature.Channel.Status.IDLE, false));

                addedFeature(thingsDevice, new ThingsFeature.ChannelUpDown(true,
                        new ThingsFeature.UpDownValue(0),
                        channels.get(0).getDisplayNumber()));

                addedFeature(thingsDevice, new ThingsFeature.ExternalInput(true,
                        new ThingsFeature.StringListValue(
                                "\ud604\uc7ac \ubc29\uc1a1",
                                Arrays.asList(
                                        "\ud604\uc7ac \ubc29\uc1a1",
                                        "HDMI1",
                                        "HDMI2",
                                        "HDMI3",
                                        "HDMI4",
                                        "\ucef4\ud3ec\ub10c\ud2b8",
                                        "\uc678\ubd80\uc785\ub825"))));

                // add key feature
                addedFeature(thingsDevice, new ThingsFeature.KeyControl(true, 0));
            }
        } else if (prevFeature instanceof ThingsFeature.Volume) {

            ThingsFeature.Volume volume = (ThingsFeature.Volume) prevFeature;
            ThingsFeature.Volume newVolume = (ThingsFeature.Volume) feature;

            if (volume.getValue().getValue() != newVolume.getValue().getValue()) {
                volume.setValue(newVolume.getValue());
                updatedFeature(thingsDevice, volume);
            }

            // Keeps the up/down feature's current value equal to the absolute volume. It is
            // refreshed and notified whether or not the volume changed.
            ThingsFeature.VolumeUpDown volumeControl =
                    (ThingsFeature.VolumeUpDown) thingsDevice.getFeatures()
                            .get("feature.updown.volume");
            if (volumeControl != null) {
                volumeControl.setCurrentValue(volume.getValue().getValue());
                updatedFeature(thingsDevice, volumeControl);
            }
        } else if (prevFeature instanceof ThingsFeature.VolumeUpDown) {

            ThingsFeature.VolumeUpDown volumeControl =
                    (ThingsFeature.VolumeUpDown) prevFeature;
            ThingsFeature.VolumeUpDown newVolumeControl =
                    (ThingsFeature.VolumeUpDown) feature;

            boolean isUpdated = false;
            // A request value of 1 steps up and 2 steps down, clamped to 0..100. The step starts
            // from the current value carried in the request, not the stored one. For example, a
            // request with current 50 and value 1 stores 51. Any other value leaves the level
            // unchanged.
            if (newVolumeControl.getValue().getValue() == 1
                    && newVolumeControl.getCurrentValue() < 100) {
                volumeControl.setCurrentValue(newVolumeControl.getCurrentValue() + 1);
                isUpdated = true;
            } else if (newVolumeControl.getValue().getValue() == 2
                    && newVolumeControl.getCurrentValue() > 0) {
                volumeControl.setCurrentValue(newVolumeControl.getCurrentValue() - 1);
                isUpdated = true;
            }

            if (isUpdated) {
                updatedFeature(thingsDevice, volumeControl);
            }

            // The absolute volume is re-synced and notified even when no step happened, so
            // listeners see both features agree.
            ThingsFeature.Volume volume = (ThingsFeature.Volume) thingsDevice.getFeatures()
                    .get("feature.volume");
            if (volume != null) {
                volume.getValue().setValue(volumeControl.getCurrentValue());
                updatedFeature(thingsDevice, volume);
            }
        } else if (prevFeature instanceof ThingsFeature.Mute) {

            ThingsFeature.Mute mute = (ThingsFeature.Mute) prevFeature;
            ThingsFeature.Mute newMute = (ThingsFeature.Mute) feature;

            if (mute.getValue().getValue() != newMute.getValue().getValue()) {
                mute.setValue(newMute.getValue());
                updatedFeature(thingsDevice, mute);
            }
        } else if (prevFeature instanceof ThingsFeature.Channel) {

            ThingsFeature.Channel channel = (ThingsFeature.Channel) prevFeature;
            ThingsFeature.Channel newChannel = (ThingsFeature.Channel) feature;

            if (!channel.getValue().getDisplayNumber().equals(
                    newChannel.getValue().getDisplayNumber())) {

                channel.setValue(newChannel.getValue());
                updatedFeature(thingsDevice, channel);
            }

            // The up/down channel is refreshed to the requested display number on every channel
            // request, even when the channel itself did not change.
            ThingsFeature.ChannelUpDown channelControl =
                    (ThingsFeature.ChannelUpDown) thingsDevice.getFeatures()
                            .get("feature.updown.channel");
            if (channelControl != null) {
                channelControl.setCurrentValue(newChannel.getValue().getDisplayNumber());
                updatedFeature(thingsDevice, channelControl);
            }
        } else if (prevFeature instanceof ThingsFeature.ExternalInput) {

            ThingsFeature.ExternalInput externalInput = (ThingsFeature.ExternalInput) prevFeature;
            ThingsFeature.ExternalInput newExternalInput = (ThingsFeature.ExternalInput) feature;

            if (!externalInput.getValue().getValue().equals(
                    newExternalInput.getValue().getValue())) {
                externalInput.setValue(newExternalInput.getValue());
                updatedFeature(thingsDevice, externalInput);
            }
        } else if (prevFeature instanceof ThingsFeature.ChannelUpDown) {

            ThingsFeature.ChannelUpDown channelControl =
                    (ThingsFeature.ChannelUpDown) prevFeature;
            ThingsFeature.ChannelUpDown newChannelControl =
                    (ThingsFeature.ChannelUpDown) feature;

            List<ThingsFeature.ChannelValue> channels = ChannelManager.getInstance().getChannels(
                    thingsDevice.getDeviceId());
            if (channels == null) {
                return;
            }

            boolean isUpdated = false;
            if (newChannelControl.getValue().getValue() == 1) {
                mCurrentChannelIndex++;
                // Stepping up wraps past the end. With five channels, index 4 becomes 5 and 5 % 5
                // = 0, the first channel.
                mCurrentChannelIndex = mCurrentChannelIndex % channels.size();

                channelControl.setCurrentValue(channels.get(mCurrentChannelIndex).getDisplayNumber());
                isUpdated = true;
            } else if (newChannelControl.getValue().getValue() == 2) {

                // Stepping down from index 0 with five channels gives -1, and (-1 + 5) % 5 = 4,
                // the last channel.
                mCurrentChannelIndex--;
                // wrap around to the last channel instead of going negative
                mCurrentChannelIndex = (mCurrentChannelIndex + channels.size()) % channels.size();

                channelControl.setCurrentValue(channels.get(mCurrentChannelIndex).getDisplayNumber());
                isUpdated = true;
            }

            if (isUpdated) {
                updatedFeature(thingsDevice, channelControl);
            }

            // After a step, the channel feature follows mCurrentChannelIndex, so both features
            // point at the same entry of the stored channel list.
            ThingsFeature.Channel channel = (ThingsFeature.Channel) thingsDevice.getFeatures()
                    .get("feature.channel");
            if (channel != null) {
                channel.setValue(channels.get(mCurrentChannelIndex));
                updatedFeature(thingsDevice, channel);
            }
        } else if (prevFeature instanceof ThingsFeature.EnableFeature) {

            ThingsFeature.EnableFeature enableFeature =
                    (ThingsFeature.EnableFeature) prevFeature;
            ThingsFeature.EnableValue enableFeatureValue =
                    enableFeature.getValue();
            ThingsFeature.EnableFeature newEnableFeature =
                    (ThingsFeature.EnableFeature) feature;
            ThingsFeature.EnableValue newEnableFeatureValue =
                    newEnableFeature.getValue();

            // Only a request for the same target feature id is applied. A request for any other id
            // is silently dropped.
            if (enableFeatureValue.getFeatureId().equals(newEnableFeatureValue.getFeatureId())) {
                // XOR is true only when the requested enabled state differs from the stored one,
                // so unchanged requests send no notification.
                if (enableFeatureValue.isEnable() ^ newEnableFeatureValue.isEnable()) {
                    enableFeatureValue.setEnabled(newEnableFeatureValue.isEnable());
                    updatedFeature(thingsDevice, enableFeature);
                }
            }
        }
    }

    /**
     * This adds or replaces the feature on the device, then notifies the listener if one is set.
     */
    private void addedFeature(ThingsDevice thingsDevice, ThingsFeature.Feature feature) {

        if (thingsDevice == null || feature == null) {
            return;
        }

        thingsDevice.addFeature(feature);

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getServiceType(),
                    thingsDevice.getDeviceId(), feature);
        }
    }

    /**
     * This only notifies. The caller must already have changed the feature in place.
     */
    private void updatedFeature(ThingsDevice thingsDevice, ThingsFeature.Feature feature) {

        if (thingsDevice == null || feature == null) {
            return;
        }

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getServiceType(),
                    thingsDevice.getDeviceId(), feature);
        }
    }
}
