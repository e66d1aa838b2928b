package com.misalor.nuts.thingstv.smarttv;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.LMessage;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.TVDevice;

import java.util.List;

/**
 * Sends remote-control commands to one TV. setDevice must be called before any remote method,
 * because they use the device id without a null check.
 */
public class SmartTVController {
    private static final String TAG = SmartTVController.class.getSimpleName();
    public static final String KEY_DEVICE_ID = "key_device_id";

    private Context context;
    private Device device;

    private SmartTvServiceDelegate serviceDelegate;

    private DeviceFeature.EnableFeature enableFeature;
    private DeviceFeature.EnableValue enableValue;

    private DeviceFeature.ExternalInput externalInput;
    private DeviceFeature.Mute mute;
    private DeviceFeature.VolumeUpDown volumeUpDown;
    private DeviceFeature.ChannelUpDown channelUpDown;
    private DeviceFeature.Power power;
    private ThingsFeature.KeyControl keyControl;
    private ThingsFeature.MouseControl mouseControl;

    public SmartTVController(Context context) {
        this.context = context;

        serviceDelegate = SmartTvServiceDelegate.getInstance(this.context);
    }

    public void setDevice(TVDevice tvDevice) {
        // Feature fields are not cleared first; features missing from a new device keep the
        // previous device's values.
        device = (Device) tvDevice.modelJson();

        if (device != null) {
            // Keeps the last feature of each type; Expansion features are unwrapped to reach key
            // and mouse control.
            for (DeviceFeature.Feature feature : device.getFeatures()) {
                if (feature instanceof DeviceFeature.ExternalInput) {
                    externalInput = (DeviceFeature.ExternalInput) feature;
                } else if (feature instanceof DeviceFeature.Mute) {
                    mute = (DeviceFeature.Mute) feature;
                } else if (feature instanceof DeviceFeature.VolumeUpDown) {
                    volumeUpDown = (DeviceFeature.VolumeUpDown) feature;
                } else if (feature instanceof DeviceFeature.ChannelUpDown) {
                    channelUpDown = (DeviceFeature.ChannelUpDown) feature;
                } else if (feature instanceof DeviceFeature.Power) {
                    power = (DeviceFeature.Power) feature;
                } else if (feature instanceof DeviceFeature.EnableFeature) {
                    enableFeature = (DeviceFeature.EnableFeature) feature;
                } else if (feature instanceof DeviceFeature.Expansion) {
                    ThingsFeature.Feature thingsFeature = ((DeviceFeature.Expansion) feature).getThingsFeature();

                    if (thingsFeature instanceof ThingsFeature.KeyControl) {
                        keyControl = (ThingsFeature.KeyControl) thingsFeature;
                    } else if (thingsFeature instanceof ThingsFeature.MouseControl) {
                        mouseControl = (ThingsFeature.MouseControl) thingsFeature;
                    }
                }
            }

            // Must run after the loop, since it needs both enableFeature and power to be set.
            updateEnableValue();
        }
    }

    public String getDeviceId() {
        return device.getDeviceId();
    }

    public void remoteVolumeUp() {
        if (volumeUpDown != null) {
            try {
                // Commands are built on a clone so the cached feature keeps reflecting the TV's
                // reported state.
                DeviceFeature.VolumeUpDown control = (DeviceFeature.VolumeUpDown) volumeUpDown.clone();
                control.getValue().setUp();

                serviceDelegate.control(device.getDeviceId(), control, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        LMessage.d(TAG, "Volume Up Control result: " +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                LMessage.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remoteVolumeDown() {
        if (volumeUpDown != null) {
            try {
                DeviceFeature.VolumeUpDown control = (DeviceFeature.VolumeUpDown) volumeUpDown.clone();
                control.getValue().setDown();

                final String msg = "Volume Down Control result: ";

                serviceDelegate.control(device.getDeviceId(), control, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        LMessage.d(TAG, msg +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                LMessage.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remoteChannelUp() {
        if (channelUpDown != null) {
            try {
                DeviceFeature.ChannelUpDown control = (DeviceFeature.ChannelUpDown) channelUpDown.clone();
                control.getValue().setUp();

                final String msg = "Channel Up control result: ";

                serviceDelegate.control(device.getDeviceId(), control, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        LMessage.d(TAG, msg +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                LMessage.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remoteChannelDown() {
        if (channelUpDown != null) {
            try {
                DeviceFeature.ChannelUpDown control = (DeviceFeature.ChannelUpDown) channelUpDown.clone();
                control.getValue().setDown();

                final String msg = "Channel Down control result: ";

                serviceDelegate.control(device.getDeviceId(), control, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        LMessage.d(TAG, msg +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                LMessage.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remotePowerStatusChange() {
        if (power != null) {
            // Turning off is always allowed. Turning on is allowed only when no enable entry
            // exists for the power feature or that entry reports enabled.
            if (power.getValue().getValue() == DeviceFeature.PowerValue.ON.getValue()
                    || enableValue == null || enableValue.isEnable()) {
                try {
                    DeviceFeature.Power powerStatus = power.clone();

                    // Decides the target from the cached state, not the clone: ON goes to OFF,
                    // anything else goes to ON.
                    if (power.getValue().getValue() == DeviceFeature.PowerValue.ON.getValue()) {
                        powerStatus.setValue(DeviceFeature.PowerValue.OFF);
                    } else {
                        powerStatus.setValue(DeviceFeature.PowerValue.ON);
                    }

                    serviceDelegate.control(device.getDeviceId(), powerStatus, new ThingsResultCallback() {
                        @Override
                        public void onThingsResult(boolean success, int reason) {
                            LMessage.d(TAG, "thingsControl result: " + success + ", reason: " + reason);

                            // Reason 5 is shown to the user with the device-not-found-at-power-on
                            // message.
                            if (reason == DeviceInfo.CONTROL_REASON_DEVICE_NOT_FOUND) {
                                Toast.makeText(context, R.string.tv_device_not_found_when_power_on, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Shown right away, not on result, because powering on can take a while to be
                    // confirmed.
                    if (power.getValue().getValue() == DeviceFeature.PowerValue.OFF.getValue()) {
                        Toast.makeText(context, R.string.waiting_until_power_on, Toast.LENGTH_SHORT).show();
                    }
                } catch (CloneNotSupportedException e) {
                    LMessage.e(TAG, "CloneNotSupportedException");
                }
            }
        }
    }

    public void remoteInputStatusChange(int position) {
        if (externalInput != null) {
            try {
                DeviceFeature.ExternalInput extInputStatus = (DeviceFeature.ExternalInput) externalInput.clone();
                DeviceFeature.StringListValue stringListValue = extInputStatus.getValue();
                List<?> list = stringListValue.getList();
                // The position indexes the feature's own input list; an out-of-range position
                // throws IndexOutOfBoundsException, which is not caught here.
                stringListValue.setValue((String) list.get(position));

                final String msg = "Input Status Change result: ";

                serviceDelegate.control(device.getDeviceId(), extInputStatus, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        LMessage.d(TAG, msg +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                LMessage.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remoteMuteStatusChange() {
        if (mute != null) {
            try {
                DeviceFeature.Mute muteStatus = (DeviceFeature.Mute) mute.clone();

                // Mute reuses the ON/OFF power values: ON means muted, and the command flips it.
                if (mute.getValue().getValue() == DeviceFeature.PowerValue.ON.getValue()) {
                    muteStatus.setValue(DeviceFeature.PowerValue.OFF);
                } else {
                    muteStatus.setValue(DeviceFeature.PowerValue.ON);
                }

                serviceDelegate.control(device.getDeviceId(), muteStatus, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        LMessage.d(TAG, "thingsControl result: " + success + ", reason: " + reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                LMessage.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remoteKeyEvent(int keyCode) {
        if (keyControl != null) {
            try {
                ThingsFeature.KeyControl control = keyControl.clone();
                control.setValue(keyCode);

                final String msg = "thingsControl result: ";

                serviceDelegate.control(device.getDeviceId(), control, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        Log.d(TAG, msg +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remoteTouchpadActionClick() {
        if (mouseControl != null) {
            try {
                ThingsFeature.MouseControl control = mouseControl.clone();
                ThingsFeature.MouseControlValue value = control.getValue();
                value.setClick();
                // The value is mutated in place and then set again so the clone carries it
                // explicitly.
                control.setValue(value);

                final String msg = "remoteTouchpadActionClick thingsControl result: ";

                serviceDelegate.control(device.getDeviceId(), control, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        Log.d(TAG, msg +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remoteTouchpadActionMove(double x, double y) {
        if (mouseControl != null) {
            try {
                ThingsFeature.MouseControl control = mouseControl.clone();
                ThingsFeature.MouseControlValue value = control.getValue();
                value.setMove(x, y);
                control.setValue(value);

                final String msg = "remoteTouchpadActionMove thingsControl result: ";

                serviceDelegate.control(device.getDeviceId(), control, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        Log.d(TAG, msg +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    public void remoteTouchpadActionScroll(double x, double y) {
        if (mouseControl != null) {
            try {
                ThingsFeature.MouseControl control = mouseControl.clone();
                ThingsFeature.MouseControlValue value = control.getValue();
                value.setScroll(x, y);
                control.setValue(value);

                final String msg = "remoteTouchpadActionScroll thingsControl result: ";

                serviceDelegate.control(device.getDeviceId(), control, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean success, int reason) {
                        Log.d(TAG, msg +success+", reason: "+ reason);
                    }
                });
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "CloneNotSupportedException");
            }
        }
    }

    /**
     * Finds the enable entry whose feature id equals the power feature's id; it stays null if
     * either feature is absent or nothing matches.
     */
    private void updateEnableValue() {
        enableValue = null;

        if (enableFeature != null && power != null) {
            for (DeviceFeature.EnableValue value : enableFeature.getAvailableValues()) {
                if (value.getFeatureId().equals(power.getId())) {
                    enableValue = value;
                    break;
                }
            }
        }
    }
}
