package com.philips.lighting.hue.sdk.clip.serialisation.sensors;

import com.philips.lighting.model.sensor.PHTemperatureSensor;
import com.philips.lighting.model.sensor.PHTemperatureSensorConfiguration;
import com.philips.lighting.model.sensor.PHTemperatureSensorState;

import org.json.hue.JSONObject;

/**
 * Handles the JSON conversions for temperature sensors.
 */
public class PHTemperatureSensorSerializer1 extends PHSensorSerializerBase1
{
    /* Deserialise a full API temperature sensor into a temperature sensor object */
    public static PHTemperatureSensor deserialize(JSONObject sensor, String sensorIdentifier) {
        // Will need to determine what sensor type this is, start with a generic clip sensor type
        PHTemperatureSensor.Type sensorType = PHTemperatureSensor.Type.CLIP;
        
        // Do a quick check to see if this could be a Hue based sensor
        String s = sensor.optString("type");
        // optString returns an empty string rather than null for a missing key, so a missing type
        // falls through and the sensor stays CLIP.
        if(s != null) {
            if(s.equals(PHTemperatureSensor.Type.ZLL.a())) {
                sensorType = PHTemperatureSensor.Type.ZLL;
            }
        }

        // The name starts empty; the shared base step fills in fields common to all sensors before
        // the temperature-specific parts are read.
        PHTemperatureSensor temperatureSensor = (PHTemperatureSensor) a(new PHTemperatureSensor("", sensorIdentifier, sensorType), sensor);

        // Config is applied before state; both replace the sensor's objects only when their block
        // is present.
        applyConfig(sensor, temperatureSensor);    // Deserialize config
        applyState(sensor, temperatureSensor);     // Deserialize state
        return temperatureSensor;
    }

    /* Deserialize only the state part of a full temperature API block */
    private static PHTemperatureSensor applyState(JSONObject json, PHTemperatureSensor sensor) {
        JSONObject stateJson = json.optJSONObject("state");
        if (stateJson != null) {
            PHTemperatureSensorState newState = (PHTemperatureSensorState) a(new PHTemperatureSensorState(), stateJson);

            // has() distinguishes a missing key from a zero reading, since optInt would return 0
            // for both.
            if(stateJson.has("temperature")) {
                newState.setTemperature(Integer.valueOf(stateJson.optInt("temperature")));
            } else {
                // No temperature reported, explicitly clear it
                newState.setTemperature((Integer)null);
            }

            // The whole state object is replaced, so any earlier temperature is lost when the
            // block omits it.
            sensor.a(newState);
        }
        return sensor;
    }

    /* Deserialize only the config part of a full temperature API block */
    private static PHTemperatureSensor applyConfig(JSONObject json, PHTemperatureSensor sensor) {
        JSONObject configJson = json.optJSONObject("config");
        // Without a config block the sensor keeps whatever configuration it already had.
        if (configJson != null) {
            PHTemperatureSensorConfiguration newconfig = (PHTemperatureSensorConfiguration) a(new PHTemperatureSensorConfiguration(), configJson);
            sensor.a(newconfig);
        }
        return sensor;
    }
}
