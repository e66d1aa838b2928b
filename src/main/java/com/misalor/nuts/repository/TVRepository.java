package com.misalor.nuts.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.content.Context;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.database.entities.TVDevice;
import com.misalor.nuts.database.entities.stateData.TVStateData;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.DeviceFeature;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

/**
 * A TV as the TV service reports it, turned into the state the TV screens show.
 */
public class TVRepository {
    /**
     * Any other connection state counts as disconnected.
     */
    static final int CONNECTION_STATE_CONNECTED = 1;

    public LiveData<TVDevice> getObservableStatus(Context context, String deviceId) {
        SmartTvServiceDelegate delegate = SmartTvServiceDelegate.getInstance(context);
        // A feature update or a removal comes as another object: the device is looked up again.
        return Transformations.map(delegate.getObservableDevice(deviceId),
                model -> toTVDevice(deviceId, model instanceof Device ? model : delegate.getDevice(deviceId)));
    }

    /**
     * A model that is not a Device, including null, gives a disconnected TV with no name.
     */
    static TVDevice toTVDevice(String deviceId, Object model) {
        if (!(model instanceof Device)) {
            return new TVDevice(deviceId, null, model, TVStateData.DISCONNECTED);
        }
        Device device = (Device) model;
        boolean power = false;
        boolean canPower = false;
        boolean mute = false;
        boolean channel = false;
        boolean magicLink = false;
        java.util.List<String> inputs = null;
        String input = null;
        // The checks are exclusive and run in order: a feature matching Power, Mute or
        // ChannelUpDown is never tested for MagicLink or ExternalInput.
        for (DeviceFeature.Feature<?> feature : device.getFeatures()) {
            if (feature instanceof DeviceFeature.Power) {
                // canPower is true only when a Power feature exists; without one, power stays
                // false.
                canPower = true;
                power = ((DeviceFeature.Power) feature).getValue() == DeviceFeature.PowerValue.ON;
            } else if (feature instanceof DeviceFeature.Mute) {
                // Mute reports its state with the power ON/OFF values.
                mute = ((DeviceFeature.Mute) feature).getValue() == DeviceFeature.PowerValue.ON;
            } else if (feature instanceof DeviceFeature.ChannelUpDown) {
                channel = true;
            } else if (feature.getThingsFeature() instanceof ThingsFeature.MagicLink) {
                magicLink = true;
            } else if (feature instanceof DeviceFeature.ExternalInput) {
                DeviceFeature.StringListValue value = ((DeviceFeature.ExternalInput) feature).getValue();
                // With no ExternalInput feature, or a null value, inputs and input stay null.
                if (value != null) {
                    inputs = value.getList();
                    input = value.getValue();
                }
            }
        }
        TVStateData.TV_STATE state = device.getConnectionState() == CONNECTION_STATE_CONNECTED
                ? TVStateData.TV_STATE.CONNECTED : TVStateData.TV_STATE.DISCONNECTED;
        return new TVDevice(deviceId, device.getNickNameOrName(), device,
                new TVStateData(state, power, canPower, mute, channel, magicLink, inputs, input));
    }
}
