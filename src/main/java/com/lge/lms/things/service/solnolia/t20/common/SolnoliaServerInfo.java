package com.lge.lms.things.service.solnolia.t20.common;

import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.JsonHelper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SolnoliaServerInfo {
    /**
     * Mutable defaults used until init runs; init overwrites both.
     */
    public static String sServiceCode  = "SVC202";
    public static String sServicePhase = "ST";

    public static final String API_KEY = "YOUR_API_KEY";

    public static final String SOLNOLIA_APP_TYPE  = "QLINK";
    public static final String SOLNOLIA_APP_LEVEL = "PRD";
    public static final String SOLNOLIA_APP_OS    = "ANDROID";
    public static final String SOLNOLIA_APP_VER   = "2.0.0";

    // Hex SHA-512 of manufacturer, model, serial and package name
    public static final String CLIENT_ID;
    static {
        // Stays empty if SHA-512 is unavailable, so CLIENT_ID becomes an empty string rather than
        // failing class initialization.
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // Order matters: the four inputs are hashed back to back with no separator, so
            // reordering or inserting one changes every client id.
            md.update(Build.MANUFACTURER.getBytes());
            md.update(Build.MODEL.getBytes());
            md.update(Build.SERIAL.getBytes());
            md.update("com.lge.lms".getBytes());
            byte[] msgDigest = md.digest();
            for (int i = 0; i < msgDigest.length; i++) {
                // Adding 0x100 before formatting and dropping the first char zero-pads each byte
                // to two hex digits, e.g. 0x0a gives "10a" then "0a"; the result is always 128
                // characters.
                sb.append(Integer.toString((msgDigest[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            // no-op.
        }
        CLIENT_ID = sb.toString();
    }

    /**
     * Builds a 22-character id from a random UUID: 16 bytes Base64-encoded without padding and
     * with URL-safe characters, so it can go in headers or paths unescaped.
     */
    public static String getMessageId() {
        final UUID        uuid = UUID.randomUUID();
        final ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        // trim drops the trailing newline that android Base64 adds unless NO_WRAP is set.
        return new String(Base64.encode(buffer.array(), Base64.NO_PADDING | Base64.URL_SAFE)).trim();
    }

    /**
     * Picks the service phase from the configured use mode; any value other than "qa" or "st"
     * falls back to "OP". The comparison is case-sensitive and the config value must not be null.
     */
    public static void init() {
        if (ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("qa")) {
            sServiceCode = "SVC202";
            sServicePhase = "QA";
        } else if (ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("st")) {
            sServiceCode = "SVC202";
            sServicePhase = "ST";
        } else {
            sServiceCode = "SVC202";
            sServicePhase = "OP";
        }
    }

    public static class Response {
        public static class ResultCode {
            public String resultCode = null;

            /**
             * Never returns null; a null input gives an instance whose resultCode is null.
             */
            public static ResultCode create(JsonObject jsonData) {
                final ResultCode ins = new ResultCode();
                if (jsonData != null) {
                    ins.resultCode = JsonHelper.getString(jsonData, "resultCode");
                }
                return ins;
            }
        }
    }

    public static class GatewayUri {
        public static class Response {
            public String  solnolia1Uri   = null;
            public String  solnolia2Uri   = null;
            public boolean isBleConfirm = false;

            /**
             * Reads solnolia1Uri, solnolia2Uri and features.bleConfirmYn under "result"; only the exact
             * string "Y" turns on isBleConfirm, anything else or a missing value leaves it false.
             */
            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                final Response ins = new Response();
                final JsonObject result = JsonHelper.getJsonObject(jsonData, "result");
                ins.solnolia1Uri = JsonHelper.getString(result, "solnolia1Uri");
                ins.solnolia2Uri = JsonHelper.getString(result, "solnolia2Uri");

                final JsonObject jsonFeatures = JsonHelper.getJsonObject(result, "features");
                final String bleConfirmYn = JsonHelper.getString(jsonFeatures, "bleConfirmYn");
                if("Y".equals(bleConfirmYn)) {
                    ins.isBleConfirm = true;
                }else {
                    ins.isBleConfirm = false;
                }
                return ins;
            }
        }
    }

    public static class RegisterPush {
        public static class Request {
            public static JsonObject getJson(String registrationId) {
                final JsonObject jsonData = new JsonObject();
                // The push type is fixed, so only registration ids of that kind are accepted here.
                jsonData.addProperty("pushType", "GCM");
                jsonData.addProperty("pushId", registrationId);
                return jsonData;
            }
        }

        public static class Response {
            public String endpoint = null;

            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                final Response ins = new Response();
                ins.endpoint = JsonHelper.getString(jsonData, "endpoint");
                return ins;
            }
        }
    }

    public static class RejectInfo {
        public String groupCode = null;
        public String rejectYn  = null;
    }
    public static class GetPushConfig {
        public static class Response {
            public String            deviceId   = null;
            public List<RejectInfo> rejectList = null;

            /**
             * rejectList is always non-null once jsonData is non-null, and empty when the array is
             * absent. Each element must be a JSON object or getAsJsonObject throws.
             */
            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                final Response ins = new Response();
                ins.deviceId = JsonHelper.getString(jsonData, "deviceId");
                ins.rejectList = new ArrayList<>();

                JsonArray jsonDataArray = JsonHelper.getJsonArray(jsonData, "rejectList");
                if (jsonDataArray != null) {
                    for (int i = 0; i < jsonDataArray.size(); i++) {
                        JsonElement jsonElement = jsonDataArray.get(i);
                        // A JSON null element is a JsonNull instance rather than Java null, so
                        // this check does not skip it.
                        if(jsonElement != null) {
                            RejectInfo reject = new RejectInfo();
                            reject.groupCode = JsonHelper.getString(jsonElement.getAsJsonObject(), "groupCode");
                            reject.rejectYn  = JsonHelper.getString(jsonElement.getAsJsonObject(), "rejectYn");
                            ins.rejectList.add(reject);
                        }
                    }
                }
                return ins;
            }
        }
    }
    public static class ChangePushConfig {
        public static class Request {
            /**
             * A null rejectList omits the key entirely instead of sending an empty array; entries
             * with null fields are added as JSON nulls.
             */
            public static JsonObject getJson(String deviceId ,List<RejectInfo> rejectList) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("deviceId", deviceId);

                if(rejectList != null) {
                    JsonArray jsonDatArray = new JsonArray();
                    for (RejectInfo info : rejectList) {
                        JsonObject rejectJson = new JsonObject();
                        rejectJson.addProperty("groupCode", info.groupCode );
                        rejectJson.addProperty("rejectYn", info.rejectYn);
                        jsonDatArray.add(rejectJson);
                    }
                    jsonData.add("rejectList",jsonDatArray);
                }
                return jsonData;
            }
        }
    }

    public static class ResponsePush {
        public static class Request {
            public static JsonObject getJson(String messageId) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("messageId", messageId);
                return jsonData;
            }
        }
    }

    public static class SendPush {
        public static class Request {
            public static JsonObject getJson(String deviceId, String messageCode) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("deviceId", deviceId);
                jsonData.addProperty("messageCode", messageCode);
                return jsonData;
            }
        }
    }

    public static class PushMessage {
        public static class Response {
            public String code      = null;
            public String alias     = null;
            public String id        = null;
            public String messageId = null;

            public boolean isCommon = false;
            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                final Response ins = new Response();
                ins.code = JsonHelper.getString(jsonData, "code");
                ins.alias = JsonHelper.getString(jsonData, "alias");
                ins.id = JsonHelper.getString(jsonData, "id");
                ins.messageId = JsonHelper.getString(jsonData, "messageId");

                // isCommon is true when the "go" value contains "ProductList" anywhere,
                // case-sensitive.
                String goStr = JsonHelper.getString(jsonData, "go");
                if(goStr!=null && goStr.contains("ProductList")) {
                    ins.isCommon = true;
                }

                return ins;
            }
        }
    }

    public static class RequestCert {
        public static class Request {
            public static JsonObject getJson(String csr) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("csr", csr);
                return jsonData;
            }
        }

        public static class Response {
            public String certificatePem = null;
            public String subscriptions  = null;

            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                final Response ins = new Response();
                ins.certificatePem = JsonHelper.getString(jsonData, "certificatePem");
                ins.subscriptions  = JsonHelper.getString(jsonData, "subscriptions");
                return ins;
            }
        }
    }

    public static class ControlDevice {
        public static class Request {
            /**
             * dataKey and dataValue are omitted from the body when null, so the server sees no key
             * rather than a null value.
             */
            public static JsonObject getJson(String ctrlKey, String command, String dataKey, String dataValue) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("ctrlKey", ctrlKey);
                jsonData.addProperty("command", command);
                if (dataKey != null) {
                    jsonData.addProperty("dataKey", dataKey);
                }
                if (dataValue != null) {
                    jsonData.addProperty("dataValue", dataValue);
                }
                return jsonData;
            }
            /**
             * A null list is sent as an empty object so that dataSetList is always present in the
             * body.
             */
            public static JsonObject getJson(String ctrlKey, String command, JsonObject jsonDataKeyList) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("ctrlKey", ctrlKey);
                jsonData.addProperty("command", command);
                if (jsonDataKeyList == null) {
                    jsonData.add("dataSetList", new JsonObject() );
                }else {
                    jsonData.add("dataSetList", jsonDataKeyList);
                }
                return jsonData;
            }
        }
    }

    public static class ControlSyncDevice {
        public static class Request {
            public static JsonObject getJson(String ctrlKey, String command, String dataKey, String dataValue) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("ctrlKey", ctrlKey);
                jsonData.addProperty("command", command);
                if (dataKey != null) {
                    jsonData.addProperty("dataKey", dataKey);
                }
                if (dataValue != null) {
                    jsonData.addProperty("dataValue", dataValue);
                }
                return jsonData;
            }
            public static JsonObject getJson(String ctrlKey, String command, JsonObject jsonDataKeyList) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("ctrlKey", ctrlKey);
                jsonData.addProperty("command", command);
                if (jsonDataKeyList == null) {
                    jsonData.add("dataSetList", new JsonObject() );
                }else {
                    jsonData.add("dataSetList", jsonDataKeyList);
                }
                return jsonData;
            }
        }

        public static class Response {
            public String resultCode = null;
            public String messageId = null;

            public String deviceId = null;

            public String returnCode = null;
            public JsonObject data  = null;

            /**
             * Stops early when result or result.controlResult is missing, leaving everything but
             * resultCode null. messageId, deviceId and returnCode are read from the top level, not
             * from controlResult; only data comes from inside it.
             */
            public static Response create(JsonObject sourceData) {
                if (sourceData == null) {
                    return null;
                }

                final Response ins = new Response();
                ins.resultCode = JsonHelper.getString(sourceData, "resultCode");

                final JsonObject result = JsonHelper.getJsonObject(sourceData, "result");
                if(result == null) {
                    return ins;
                }

                final JsonObject controlResult = JsonHelper.getJsonObject(result, "controlResult");
                if(controlResult == null) {
                    return ins;
                }

                ins.messageId = JsonHelper.getString(sourceData, "messageId");
                ins.deviceId = JsonHelper.getString(sourceData, "deviceId");

                ins.returnCode = JsonHelper.getString(sourceData, "returnCode");
                ins.data     = JsonHelper.getJsonObject(controlResult, "data");
                return ins;
            }
        }
    }

    public static class GetDeviceList {
        public static class Response {
            public static final String PLATFORM_TYPE_SOLNOLIA1 = "solnolia1";
            public static final String PLATFORM_TYPE_SOLNOLIA2 = "solnolia2";

            public String langPackCommonVer     = null;
            public String langPackCommonUri     = null;
            public String modelName             = null;
            public String deviceType            = null;
            public String deviceCode            = null;
            public String alias                 = null;
            public String deviceId              = null;
            public String fwVer                 = null;
            public String imageFileName         = null;
            public String ssid                  = null;
            public String softapid               = null;
            public String softapPass            = null;
            public String macAddress            = null;
            public String networkType           = null;
            public String timezoneCode          = null;
            public String timezoneCodeAlias     = null;
            public String sdsGuide              = null;
            public String appModuleVer          = null;
            public String appModuleUri          = null;
            public String appRestartYn          = null;
            public String appModuleSize         = null;
            public String newRegYn              = null;
            public String remoteControlType     = null;
            public JsonObject snapshot          = null;
            public String platformType          = null;
            public String modelJsonVer          = null;
            public String modelJsonUrl          = null;
            public String deviceState           = null;
            public String online                = null;

            /**
             * The language pack values are copied from the caller, not from subData, so every
             * device in one list shares them.
             */
            public static Response create(String currentLangPackCommonVer, String currentLangPackCommonUri, JsonObject subData) {
                if (subData == null) {
                    return null;
                }
                final Response ins = new Response();
                ins.langPackCommonVer   = currentLangPackCommonVer;
                ins.langPackCommonUri   = currentLangPackCommonUri;
                ins.modelName           = JsonHelper.getString(subData, "modelName");
                ins.deviceType          = JsonHelper.getString(subData, "deviceType");
                ins.deviceCode          = JsonHelper.getString(subData, "deviceCode");
                ins.alias               = JsonHelper.getString(subData, "alias");
                ins.deviceId            = JsonHelper.getString(subData, "deviceId");
                ins.fwVer               = JsonHelper.getString(subData, "fwVer");
                ins.imageFileName       = JsonHelper.getString(subData, "imageFileName");
                ins.ssid                = JsonHelper.getString(subData, "ssid");
                // The JSON key is "softapId" while the field is softapid.
                ins.softapid             = JsonHelper.getString(subData, "softapId");
                ins.softapPass          = JsonHelper.getString(subData, "softapPass");
                ins.macAddress          = JsonHelper.getString(subData, "macAddress");
                ins.networkType         = JsonHelper.getString(subData, "networkType");
                ins.timezoneCode        = JsonHelper.getString(subData, "timezoneCode");
                ins.timezoneCodeAlias   = JsonHelper.getString(subData, "timezoneCodeAlias");
                ins.sdsGuide            = JsonHelper.getString(subData, "sdsGuide");
                ins.appModuleVer        = JsonHelper.getString(subData, "appModuleVer");
                ins.appModuleUri        = JsonHelper.getString(subData, "appModuleUri");
                ins.appRestartYn        = JsonHelper.getString(subData, "appRestartYn");
                ins.appModuleSize       = JsonHelper.getString(subData, "appModuleSize");
                ins.newRegYn            = JsonHelper.getString(subData, "newRegYn");
                ins.remoteControlType   = JsonHelper.getString(subData, "remoteControlType");
                ins.snapshot            = JsonHelper.getJsonObject(subData, "snapshot");
                ins.platformType        = JsonHelper.getString(subData, "platformType");
                ins.modelJsonVer        = JsonHelper.getString(subData, "modelJsonVer");
                // The JSON key is "modelJsonUri" while the field is modelJsonUrl.
                ins.modelJsonUrl        = JsonHelper.getString(subData, "modelJsonUri");
                ins.deviceState        = JsonHelper.getString(subData, "deviceState");
                ins.online             = JsonHelper.getString(subData, "online");

                return ins;
            }
        }
    }

    public static class GetDeviceState {
        public static class Response {
            public JsonObject snapshot  = null;

            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                final Response ins = new Response();
                ins.snapshot = JsonHelper.getJsonObject(jsonData, "snapshot");
                return ins;
            }
        }
    }

    public static class GetUsers {
        public static class Response {
            public String userNo  = null;
            public String account = null;

            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                final Response ins = new Response();
                ins.userNo = JsonHelper.getString(jsonData, "userNo");
                ins.account = JsonHelper.getString(jsonData, "account");
                return ins;
            }
        }
    }

    public static class DeleteDevice {
        public static class Request {
            public static JsonObject getJson(String userNo) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("userNo", userNo);
                return jsonData;
            }
        }
    }

    public static class SetDevConfig {
        public static class Request {
            public static JsonObject getJson(String alias) {
                final JsonObject jsonData = new JsonObject();
                jsonData.addProperty("alias", alias);
                return jsonData;
            }
        }
    }

    public static class RegisterDevice {
        public static class Request {
            /**
             * platformType follows the device's is_t20 flag and defaults to solnolia1 when the flag
             * is absent; device must not be null.
             */
            public static JsonObject getJson(ThingsDevice device, String ciphertext, String aliasPrefix) {
                JsonObject jsonData = new JsonObject();
                jsonData.addProperty("deviceId", device.getServiceId());
                jsonData.addProperty("deviceType", device.getModelCode());
                jsonData.addProperty("modelName", device.getModelName());

                boolean isT20 = device.getBoolean(SolnoliaConstants.KEY_DEVICE_IS_T20, false);
                if (isT20) {
                    jsonData.addProperty("platformType", GetDeviceList.Response.PLATFORM_TYPE_SOLNOLIA2);
                } else {
                    jsonData.addProperty("platformType", GetDeviceList.Response.PLATFORM_TYPE_SOLNOLIA1);
                }
                jsonData.addProperty("aliasPrefix", aliasPrefix);
                jsonData.addProperty("ciphertext", ciphertext);
                return jsonData;
            }

            /**
             * This overload always registers as solnolia2 and adds countryCode, which the
             * device-based overload leaves out.
             */
            public static JsonObject getJson(
                    String deviceId, String deviceType, String modelName, String countryCode, String ciphertext, String aliasPrefix) {
                JsonObject jsonData = new JsonObject();
                jsonData.addProperty("deviceId", deviceId);
                jsonData.addProperty("deviceType", deviceType);
                jsonData.addProperty("modelName", modelName);
                jsonData.addProperty("countryCode", countryCode);
                jsonData.addProperty("platformType", GetDeviceList.Response.PLATFORM_TYPE_SOLNOLIA2);
                jsonData.addProperty("aliasPrefix", aliasPrefix);
                jsonData.addProperty("ciphertext", ciphertext);
                return jsonData;
            }
        }
    }

    public static class GetOtp {
        public static class Response {
            public String otp       = null;
            public String publicKey = null;

            public static Response create(JsonObject jsonData){
                if (jsonData == null) {
                    return null;
                }

                final Response ins = new Response();
                ins.otp = JsonHelper.getString(jsonData, "otp");
                ins.publicKey = JsonHelper.getString(jsonData, "publicKey");
                return ins;
            }
        }
    }
    public static class GetModelType {
        public static class Response {
            public String modelType       = null;
            public static Response create(JsonObject jsonData){
                if (jsonData == null) {
                    return null;
                }

                final Response ins = new Response();
                // Read from the "modelTypeTitle" key, not "modelType".
                ins.modelType = JsonHelper.getString(jsonData, "modelTypeTitle");
                return ins;
            }
        }
    }
}
