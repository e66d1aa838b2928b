/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * Reads the fields all sensors share: the resource name and the state's last update time.
 */
package com.philips.lighting.hue.sdk.clip.serialisation.sensors;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.sensor.PHSensorState;

import org.json.hue.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class PHSensorSerializerBase1 {

    protected static Object a(Object object, JSONObject json) {
        if (object instanceof PHBridgeResource && json.has("name")) {
            ((PHBridgeResource) object).setName(json.optString("name"));
        }
        if (object instanceof PHSensorState && json.has("lastupdated")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                ((PHSensorState) object).setDate(format.parse(json.optString("lastupdated")));
            } catch (ParseException e) {
                ((PHSensorState) object).setDate(null);
            }
        }
        return object;
    }
}
