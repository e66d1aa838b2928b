package com.lge.lms.things.service.hue.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Builders for request bodies and parsers for bridge response JSON; each create returns null when
 * there is nothing to parse.
 */
public class HueDeviceInfo {

    public static final String TAG = "HueDeviceInfo";

    /**
     * Outcome of one entry of a write response, which holds either a "success" or an "error"
     * object.
     */
    public static class ApiResult {
        public String address = null;
        public boolean isSuccess = false;
        public int errorType = HueConstants.Error.UNKNOWN;
        public String description = null;

        /**
         * Never returns null; a null input, or one with neither key, yields isSuccess false with
         * errorType left as UNKNOWN.
         */
        public static ApiResult create(JsonObject jsonObject) {
            ApiResult instance = new ApiResult();

            if (jsonObject == null || jsonObject.isJsonNull()) {
                instance.isSuccess = false;
                return instance;
            }

            JsonObject success = JsonHelper.getJsonObject(jsonObject, "success");
            if (success != null && !success.isJsonNull()) {
                instance.isSuccess = true;
                // A success object maps an address to its new value; only the first pair is kept,
                // and a warning is logged when there are more.
                Set<Entry<String, JsonElement>> set = success.entrySet();
                for (Iterator<Entry<String, JsonElement>> iter = set.iterator(); iter.hasNext();) {
                    Entry<String, JsonElement> entry = iter.next();
                    instance.address = entry.getKey();
                    // getAsString throws if the value is an object or an array, so only primitive
                    // success values can be parsed.
                    instance.description = entry.getValue().getAsString();
                    if (set.size() > 1) {
                        CLog.w(TAG, "ApiResult create more information: " + success.toString());
                        break;
                    }
                }
                return instance;
            }

            JsonObject error = JsonHelper.getJsonObject(jsonObject, "error");
            if (error != null && !error.isJsonNull()) {
                instance.isSuccess = false;
                instance.address = JsonHelper.getString(error, "address");
                instance.errorType = JsonHelper.getInt(error, "type");
                instance.description = JsonHelper.getString(error, "description");
                return instance;
            }

            // Neither key is present, so the raw JSON is kept in description for the caller to
            // log.
            instance.isSuccess = false;
            instance.description = jsonObject.toString();
            CLog.w(TAG, "ApiResult invalid response: " + jsonObject.toString());
            return instance;
        }
    }

    public static class Bridges {
        public static class PrepareCreateUser {
            public ApiResult apiResult = null;

            public static JsonObject getJson() {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("linkbutton", true);
                return jsonObject;
            }

            /**
             * Null only for null input; otherwise apiResult is always set, even when the body is
             * not a success.
             */
            public static PrepareCreateUser create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                PrepareCreateUser instance = new PrepareCreateUser();
                instance.apiResult = ApiResult.create(jsonObject);

                return instance;
            }
        }

        public static class CreateUser {
            public String userName = null;

            public static JsonObject getJson(String device_type) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("devicetype", device_type);
                return jsonObject;
            }

            /**
             * Returns null when there is no "success" object, so a null result covers both a
             * failed pairing and an empty body.
             */
            public static CreateUser create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                JsonObject success = JsonHelper.getJsonObject(jsonObject, "success");
                if (success == null || success.isJsonNull()) {
                    return null;
                }

                CreateUser instance = new CreateUser();
                instance.userName = JsonHelper.getString(success, "username");

                return instance;
            }
        }

        public static class GetBridgeInfo {
            public List<Lights.GetAllLights> lights = null;
            public List<Groups.GetAllGroups> groups = null;

            /**
             * lights and groups are each null when their key is missing, not an empty list.
             */
            public static GetBridgeInfo create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                GetBridgeInfo instance = new GetBridgeInfo();
                instance.lights = Lights.GetAllLights.create(JsonHelper.getJsonObject(jsonObject, "lights"));
                instance.groups = Groups.GetAllGroups.create(JsonHelper.getJsonObject(jsonObject, "groups"));

                return instance;
            }
        }

        public static class GetBridges {
            public String id = null;
            public String internalipaddress = null;

            public static GetBridges create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                GetBridges instance = new GetBridges();
                instance.id = JsonHelper.getString(jsonObject, "id");
                instance.internalipaddress = JsonHelper.getString(jsonObject, "internalipaddress");

                return instance;
            }
        }
    }

    public static class Lights {
        public static class SetLightAttributes {
            public ApiResult apiResult = null;

            public static class Request {
                public static class Name {
                    public static JsonObject getJson(String name) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("name", name);
                        return jsonObject;
                    }
                }
            }

            /**
             * Only the first array entry is used; an empty array makes get(0) throw, since the
             * size is checked only for being too large.
             */
            public static SetLightAttributes create(JsonArray jsonArray) {
                if (jsonArray == null || jsonArray.isJsonNull()) {
                    return null;
                }

                if (jsonArray.size() > 1) {
                    CLog.w(TAG, "SetLightAttributes unexpected size response: " + jsonArray.toString());
                }
                JsonElement jsonElement = jsonArray.get(0);
                if (jsonElement == null || jsonElement.isJsonNull()) {
                    return null;
                }

                SetLightAttributes instance = new SetLightAttributes();
                instance.apiResult = ApiResult.create(jsonElement.getAsJsonObject());

                return instance;
            }
        }

        public static class GetNewLights {
            public String id = null;
            public String name = null;
            public String lastscan = null;

            /**
             * Entries are read in the object's order; the loop stops at "lastscan", so lights
             * after that key are dropped and the lastscan value itself is never added to the list.
             */
            public static List<GetNewLights> create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                List<GetNewLights> list = new ArrayList<GetNewLights>();
                Set<Entry<String, JsonElement>> set = jsonObject.entrySet();
                for (Iterator<Entry<String, JsonElement>> iter = set.iterator(); iter.hasNext();) {
                    Entry<String, JsonElement> entry = iter.next();

                    GetNewLights instance = new GetNewLights();

                    if (entry.getKey().equals("lastscan")) {
                        instance.lastscan = entry.getValue().getAsString();
                        break;
                    }

                    instance.id = entry.getKey();
                    // Every other value must be an object, or getAsJsonObject throws.
                    instance.name = JsonHelper.getString(entry.getValue().getAsJsonObject(), "name");

                    list.add(instance);
                }
                return list;
            }
        }

        public static class SetLightState {
            public ApiResult apiResult = null;

            public static class Request {
                public static class On {
                    public static JsonObject getJson(boolean on) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("on", on);
                        return jsonObject;
                    }
                }

                public static class Bright {
                    /**
                     * Java byte is signed, so bri values 128 to 254 must come in as negative
                     * bytes; for example 200 arrives as -56 and is sent as 200.
                     */
                    public static JsonObject getJson(byte bright) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("bri", bright & 0xFF);
                        return jsonObject;
                    }
                }

                public static class Hue {
                    /**
                     * short is signed too, so hue values above 32767 come in as negatives; for
                     * example 47000 arrives as -18536.
                     */
                    public static JsonObject getJson(short hue) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("hue", hue & 0xFFFF);
                        return jsonObject;
                    }
                }
            }

            public static SetLightState create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                SetLightState instance = new SetLightState();
                instance.apiResult = ApiResult.create(jsonObject);

                return instance;
            }
        }

        public static class State {
            public boolean on = false; // true:on, false:off // writable
            /**
             * The JSON value is read into a signed byte, so 254 reads back as -2; mask with 0xFF
             * to get 254.
             */
            public byte bri = 1; // 1~254, 1:lowest, 254:highest // writable
            /**
             * Stored in a signed short; mask with 0xFFFF to get 0 to 65535.
             */
            public short hue = 0; // 0~65535, red:0, green:25500,
                                  // blue:47000 // writable
                                  // (up to 360 degrees in hue)

            public static State create(JsonObject jsonObject) {
                // Only null is checked here, unlike the other parsers; this relies on
                // JsonHelper.getJsonObject returning null for a missing key.
                if (jsonObject == null) {
                    return null;
                }

                State instance = new State();
                instance.on = JsonHelper.getBoolean(jsonObject, "on");
                instance.bri = JsonHelper.getByte(jsonObject, "bri");
                instance.hue = JsonHelper.getShort(jsonObject, "hue");

                return instance;
            }
        }

        public static class Light {
            public State state = null;
            public String type = null;
            public String name = null;
            public String modelid = null;
            public String swversion = null;

            public static Light create(JsonObject jsonObject) {
                if (jsonObject == null) {
                    return null;
                }

                Light instance = new Light();
                instance.state = State.create(JsonHelper.getJsonObject(jsonObject, "state"));
                instance.type = JsonHelper.getString(jsonObject, "type");
                instance.name = JsonHelper.getString(jsonObject, "name");
                instance.modelid = JsonHelper.getString(jsonObject, "modelid");
                instance.swversion = JsonHelper.getString(jsonObject, "swversion");

                return instance;
            }
        }

        public static class GetAllLights {
            public String id = null;
            public Light light = null;

            /**
             * Keys are light ids and each value must be an object; a null map gives null, and an
             * empty map gives an empty list.
             */
            public static List<GetAllLights> create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                List<GetAllLights> list = new ArrayList<GetAllLights>();
                Set<Entry<String, JsonElement>> set = jsonObject.entrySet();
                for (Iterator<Entry<String, JsonElement>> iter = set.iterator(); iter.hasNext();) {
                    Entry<String, JsonElement> entry = iter.next();

                    GetAllLights instance = new GetAllLights();
                    instance.id = entry.getKey();
                    instance.light = Light.create(entry.getValue().getAsJsonObject());

                    list.add(instance);
                }
                return list;
            }
        }
    }

    public static class Groups {
        public static class SetGroupAttributes {
            public ApiResult apiResult = null;

            public static class Request {
                public static class Name {
                    public static JsonObject getJson(String name) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("name", name);
                        return jsonObject;
                    }
                }
            }

            public static SetGroupAttributes create(JsonArray jsonArray) {
                if (jsonArray == null || jsonArray.isJsonNull()) {
                    return null;
                }

                if (jsonArray.size() > 1) {
                    CLog.w(TAG, "SetGroupAttributes unexpected size response: " + jsonArray.toString());
                }
                JsonElement jsonElement = jsonArray.get(0);
                if (jsonElement == null || jsonElement.isJsonNull()) {
                    return null;
                }

                SetGroupAttributes instance = new SetGroupAttributes();
                instance.apiResult = ApiResult.create(jsonElement.getAsJsonObject());

                return instance;
            }
        }

        public static class SetGroupState {
            public ApiResult apiResult = null;

            public static class Request {
                public static class On {
                    public static JsonObject getJson(boolean on) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("on", on);
                        return jsonObject;
                    }
                }

                public static class Bright {
                    /**
                     * The group builders take wider types than the light ones (short and int), so
                     * full ranges such as bri 254 and hue 65535 pass without sign changes.
                     */
                    public static JsonObject getJson(short bright) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("bri", bright);
                        return jsonObject;
                    }
                }

                public static class Hue {
                    public static JsonObject getJson(int hue) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("hue", hue);
                        return jsonObject;
                    }
                }
            }

            public static SetGroupState create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                SetGroupState instance = new SetGroupState();
                instance.apiResult = ApiResult.create(jsonObject);

                return instance;
            }
        }
        
        public static class Group {
            public List<String> lightIds = null;
            public String name = null;
            public Lights.State state = null;
            public String type = null;

            /**
             * Group "action" has the same shape as a light's state, so it is parsed with
             * Lights.State.
             */
            public static Group create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }
                
                Group instance = new Group();
                instance.lightIds = JsonHelper.getStringList(jsonObject, "lights");
                instance.name = JsonHelper.getString(jsonObject, "name");
                instance.state = Lights.State.create(JsonHelper.getJsonObject(jsonObject, "action"));
                instance.type = JsonHelper.getString(jsonObject, "type");

                return instance;
            }
        }
        
        public static class GetAllGroups {
            public String id = null;
            public Group group = null;

            public static List<GetAllGroups> create(JsonObject jsonObject) {
                if (jsonObject == null || jsonObject.isJsonNull()) {
                    return null;
                }

                List<GetAllGroups> list = new ArrayList<GetAllGroups>();
                Set<Entry<String, JsonElement>> set = jsonObject.entrySet();
                for (Iterator<Entry<String, JsonElement>> iter = set.iterator(); iter.hasNext();) {
                    Entry<String, JsonElement> entry = iter.next();

                    GetAllGroups instance = new GetAllGroups();
                    instance.id = entry.getKey();
                    instance.group = Group.create(entry.getValue().getAsJsonObject());

                    list.add(instance);
                }
                return list;
            }
        }
    }

    /**
     * Throws on null. Matching is case-sensitive substring matching: any type containing "light"
     * or "Room" maps to LIGHT, and everything else maps to UNKNOWN.
     */
    public static ThingsModel.DeviceType getDeviceType(String hueDeviceType){
        
        if (hueDeviceType.contains("light"))
            return ThingsModel.DeviceType.LIGHT;
        
        if (hueDeviceType.contains("Room"))
            return ThingsModel.DeviceType.LIGHT;
        
        return ThingsModel.DeviceType.UNKNOWN;
    }
}
