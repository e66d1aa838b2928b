package com.misalor.nuts.thingstv.smarttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lge.lms.things.model.ThingsFeature;

import java.util.List;

public class ChannelBroadCastReceiver extends BroadcastReceiver {
    private static final String logTag = ChannelBroadCastReceiver.class.getSimpleName();

    private Context context;
    private SmartTvServiceDelegate delegate;
    private ServiceListenerCallback listenerCallback;
    private Device device;
    private String channelId;
    private String deviceId;
    private ThingsFeature.Channel channelFeature;
    private ThingsFeature.Power powerFeature;
    private DeviceFeature.EnableFeature enableFeature;
    private DeviceFeature.EnableValue enableValue;
    private DeviceFeature.ExternalInput externalInput;
    private int liveInputIndex;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1000 rechecks the input: if the live input is selected, the channel is
            // changed; otherwise the TV is switched to it.
            if (msg.what == 1000) {
                // Check external input is live or not
                if (externalInput == null) {
                    return;
                }

                List<String> inputList = externalInput.getValue().getList();
                // liveInputIndex stays 0 when no input name contains the live markers, so index 0
                // is treated as live.
                if (inputList.get(liveInputIndex).equals(externalInput.getValue().getValue())) {
                    changeChannel();
                } else {
                    switchExternalInput(liveInputIndex);
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver keeps its state in fields, so all of this holds only for the one broadcast
        // being handled.
        this.context = context;

        if (intent == null || !"com.misalor.nuts.action.CHANNEL_CHANGE".equals(intent.getAction())) {
            return;
        }

        delegate = SmartTvServiceDelegate.getInstance(this.context);
        // The listener is registered before the device state is read, so updates sent while the TV
        // powers on are not missed.
        listenerCallback = new ServiceListenerCallback() {
            @Override
            public void onDeviceFeatureUpdated(int type, String deviceId, DeviceFeature.Feature feature) {
                // check device and device id
                if (device == null) {
                    return;
                }

                // Updates for any other device are ignored.
                if (!device.getDeviceId().equals(deviceId)) {
                    return;
                }

                if (feature.getThingsFeature() instanceof ThingsFeature.Channel) {
                    channelFeature = (ThingsFeature.Channel) feature.getThingsFeature();
                }

                if (feature.getThingsFeature() instanceof ThingsFeature.Power) {
                    powerFeature = (ThingsFeature.Power) feature.getThingsFeature();
                    if (enableFeature != null) {
                        for (DeviceFeature.EnableValue enableValue : enableFeature.getAvailableValues()) {
                            if (enableValue.getFeatureId().equals(powerFeature.getId())) {
                                ChannelBroadCastReceiver.this.enableValue = enableValue;
                                break;
                            }
                        }
                    }

                    // check power state
                    ThingsFeature.PowerValue powerState = powerFeature.getValue();
                    // Power value 1 means on. Pending checks are removed before sending so only
                    // one check runs; any other value ends listening.
                    if (powerState.getValue() == 1) {
                        if (handler.hasMessages(1000)) {
                            handler.removeMessages(1000);
                        }
                        handler.sendEmptyMessage(1000);
                    } else {
                        removeServiceCallback();
                    }
                }

                // The enable value is matched to the power feature in both orders of arrival,
                // since either feature may come first.
                if (feature instanceof DeviceFeature.EnableFeature) {
                    enableFeature = (DeviceFeature.EnableFeature) feature;
                    if (powerFeature != null) {
                        for (DeviceFeature.EnableValue enableValue : enableFeature.getAvailableValues()) {
                            if (enableValue.getFeatureId().equals(powerFeature.getId())) {
                                ChannelBroadCastReceiver.this.enableValue = enableValue;
                                break;
                            }
                        }
                    }
                }

                if (feature.getThingsFeature() instanceof ThingsFeature.ExternalInput) {
                    externalInput = (DeviceFeature.ExternalInput) feature;
                    List<String> inputList = externalInput.getValue().getList();
                    if (inputList != null) {
                        for (int i = 0; i < inputList.size(); i++) {
                            if (inputList.get(i).contains("현재") || inputList.get(i).contains("Live")) {
                                liveInputIndex = i;
                            }
                        }
                    }
                    if (handler.hasMessages(1000)) {
                        handler.removeMessages(1000);
                    }

                    // When the live input is already selected, the check waits one second so the
                    // TV can settle before the channel is set.
                    if (externalInput.getValue().getList().get(liveInputIndex).equals(externalInput.getValue().getValue())) {
                        handler.sendEmptyMessageDelayed(1000, 1000);
                    } else {
                        handler.sendEmptyMessage(1000);
                    }

                }
            }
        };

        delegate.registerServiceListenerCallback(listenerCallback);

        deviceId = intent.getStringExtra("device_id");
        channelId = intent.getStringExtra("detail_channel_id");
        // A null device ends the flow in applyDeviceState without controlling anything.
        device = delegate.getDevice(deviceId);
        Log.d(logTag, "Channel id: " + channelId + ", deviceId: " + deviceId);
        applyDeviceState();
    }

    private void applyDeviceState() {
        if (device == null) {
            removeServiceCallback();
            return;
        }

        List<DeviceFeature.Feature> featureList = device.getFeatures();
        // Features are scanned once, and the enable value is found whichever of power and enable
        // features comes first in the list.
        for (DeviceFeature.Feature feature : featureList) {
            if (feature.getThingsFeature() instanceof ThingsFeature.Channel) {
                channelFeature = (ThingsFeature.Channel) feature.getThingsFeature();
                continue;
            }

            if (feature.getThingsFeature() instanceof ThingsFeature.Power) {
                Log.d(logTag, "power feature");
                powerFeature = (ThingsFeature.Power) feature.getThingsFeature();
                if (enableFeature != null) {
                    for (DeviceFeature.EnableValue enableValue : enableFeature.getAvailableValues()) {
                        if (enableValue.getFeatureId().equals(powerFeature.getId())) {
                            this.enableValue = enableValue;
                            break;
                        }
                    }
                }
                continue;
            }

            if (feature.getThingsFeature() instanceof ThingsFeature.ExternalInput) {
                externalInput = (DeviceFeature.ExternalInput) feature;
                continue;
            }

            if (feature instanceof DeviceFeature.EnableFeature) {
                enableFeature = (DeviceFeature.EnableFeature) feature;
                if (powerFeature != null) {
                    for (DeviceFeature.EnableValue enableValue : enableFeature.getAvailableValues()) {
                        if (enableValue.getFeatureId().equals(powerFeature.getId())) {
                            this.enableValue = enableValue;
                            break;
                        }
                    }
                }
            }
        }

        if (externalInput != null) {
            List<String> inputList = externalInput.getValue().getList();
            if (inputList != null) {
                for (int i = 0; i < inputList.size(); i++) {
                    Log.d(logTag, "ExternalInput: " + i + ", " + inputList.get(i));
                    if (inputList.get(i).contains("현재") || inputList.get(i).contains("Live")) {
                        liveInputIndex = i;
                    }
                }
            }
        }

        if (powerFeature != null) {
            // Power value 0 means off. The TV is turned on only when the enable value for power
            // allows it. The method then returns, and the power-on update resumes the flow through
            // the listener.
            if (powerFeature.getValue().getValue() == 0 && enableValue != null && enableValue.isEnable()) {
                try {
                    // A clone is sent with the ON value so the cached feature still shows the last
                    // reported state.
                    ThingsFeature.Power clonePower = powerFeature.clone();
                    if (powerFeature.getValue().getValue() == 0) {
                        Log.d(logTag, "power off");
                        clonePower.setValue(ThingsFeature.PowerValue.ON);
                        delegate.control(device.getDeviceId(), clonePower, new ThingsResultCallback() {
                            @Override
                            public void onThingsResult(boolean success, int reason) {
                                Log.d(logTag, "TV On : " + success + ", reason: " + reason);
                                // A failed power-on ends listening; a success waits for the power
                                // update.
                                if (!success) {
                                    removeServiceCallback();
                                }
                            }
                        });
                    }
                } catch (CloneNotSupportedException e) {
                    Log.e(logTag, "CloneNotSupportedException");
                    removeServiceCallback();
                }
                return;
            }

            if (powerFeature.getValue().getValue() == 1) {
                Log.d(logTag, "power on");
                if (externalInput != null && externalInput.getValue().getList().get(liveInputIndex).equals(externalInput.getValue().getValue())) {
                    changeChannel();
                } else {
                    switchExternalInput(liveInputIndex);
                }
            }
        } else {
            // Without a power feature the device cannot be checked, so listening ends.
            removeServiceCallback();
        }
    }

    private void switchExternalInput(int index) {
        if (externalInput != null) {
            try {
                // The switch is sent on a clone, so the cached input keeps the reported value
                // until the device sends an update.
                DeviceFeature.ExternalInput cloneExternalInput = (DeviceFeature.ExternalInput) externalInput.clone();
                DeviceFeature.StringListValue externalStringValue = cloneExternalInput.getValue();
                // The index is used against the clone's list, which must be as long as the list it
                // was found in.
                externalStringValue.setValue(externalStringValue.getList().get(index));
                delegate.control(device.getDeviceId(), cloneExternalInput, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        if (!success) {
                            removeServiceCallback();
                        }
                    }
                });
            } catch (CloneNotSupportedException e) {
                removeServiceCallback();
                e.printStackTrace();
            }
        } else {
            removeServiceCallback();
        }
    }

    private void changeChannel() {
        if (device != null) {
            if (channelFeature != null) {
                List<ThingsFeature.ChannelValue> channelList = channelFeature.getChannels(context, deviceId);
                for (int i = 0; i < channelList.size(); i++) {
                    if (channelId.equals(channelList.get(i).getId())) {
                        channelFeature.setValue(channelList.get(i));
                        break;
                    }
                }
            }
            // If no channel matches channelId, the feature keeps its current value and is sent
            // unchanged.
            delegate.control(device.getDeviceId(), channelFeature, new ThingsResultCallback() {
                @Override
                public void onThingsResult(boolean success, int reason) {
                    Log.d(logTag, "Change channel : " + success + ", reason: " + reason);
                }
            });
        }
        // Listening always ends here, whether or not a channel command was sent.
        removeServiceCallback();
    }

    private void removeServiceCallback() {
        Log.d(logTag, "remove service callback!!!");
        delegate.removeServiceListenerCallback(listenerCallback);
        // Clearing the field stops this receiver from removing the same callback twice.
        listenerCallback = null;
    }
}
