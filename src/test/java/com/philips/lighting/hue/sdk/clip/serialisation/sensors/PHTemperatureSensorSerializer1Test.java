package com.philips.lighting.hue.sdk.clip.serialisation.sensors;

import static org.junit.Assert.assertEquals;

import com.philips.lighting.model.sensor.PHTemperatureSensor;

import org.json.hue.JSONObject;
import org.junit.Test;

/** Temperature sensors read from the bridge's sensor listing. */
public class PHTemperatureSensorSerializer1Test {

    /** The sensor keeps the bridge's id for it and the name the bridge reports. */
    @Test
    public void sensorKeepsItsIdAndName() throws Exception {
        PHTemperatureSensor sensor = PHTemperatureSensorSerializer1.deserialize(
                new JSONObject("{\"name\":\"Hall temperature\",\"type\":\"ZLLTemperature\","
                        + "\"state\":{\"temperature\":2150}}"), "5");
        assertEquals("5", sensor.getIdentifier());
        assertEquals("Hall temperature", sensor.getName());
    }
}
