/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * The SDK's copy of org.json; this one hands on to Android's org.json.JSONObject.
 */
package org.json.hue;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

    public JSONObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSONObject optJSONObject(String name) {
        org.json.JSONObject object = super.optJSONObject(name);
        if (object == null) {
            return null;
        }
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
