package com.lge.lms.things.service.smarttv.homeconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.external.util.SystemFeature;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.mobileconnection.MediaShareManager;
import com.lge.lms.util.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class HomeConnectManager {
    public static final String TAG = HomeConnectManager.class.getSimpleName();

    private static HomeConnectManager sInstance = new HomeConnectManager();

    private HomeConnectManager() {
    }

    public static HomeConnectManager getInstance() {
        return sInstance;
    }

    /**
     * Returns true only if the request was handed to the webOS TV service, which says nothing
     * about the TV's reply; that result comes back later through the listener.
     */
    private boolean requestSSG(ConnectableDevice device, String sub_address, JSONObject payload, ResponseListener<Object> listener) {
        if (device == null || sub_address == null || payload == null || listener == null) {
            CLog.w(TAG, "requestSSG null parameter");
            return false;
        }
        // Only the service registered under the name "webOS TV" is accepted; a device without it
        // gives false.
        DeviceService webOSTVService = device.getServiceByName("webOS TV");
        WebOSTVService service = null;
        if (webOSTVService instanceof WebOSTVService) {
            service = (WebOSTVService) webOSTVService;
        }
        if (service == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return false;
        }

        service.requestSSG(sub_address, payload, listener);
        return true;
    }

    static class BitmapUtil {

        /**
         * A path that does not exist gives null; a file that exists but can't be decoded also
         * gives null, via the Bitmap overload.
         */
        public static String bitmap2Base64(String path) {
            File file = new File(path);
            if (file.exists()) {
                return bitmap2Base64(getBitmap(path));
            } else {
                return null;
            }
        }

        public static void deleteFile(String filePath) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        /**
         * Returns null when the file is missing or can't be decoded; a stream that was opened is
         * always closed.
         */
        public static Bitmap getBitmap(String path) {
            Bitmap bitmap = null;
            FileInputStream fileInputStream = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            {
                options.inInputShareable = true;
                options.inDither = false;
                options.inTempStorage = new byte[32 * 1024];
                options.inPurgeable = true;
                options.inJustDecodeBounds = false;
            }

            File file = new File(path);
            try {
                fileInputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                CLog.exception(TAG, e);
            }

            try {
                if (fileInputStream != null) {
                    bitmap = BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null,
                            options);
                }
            } catch (IOException e) {
                CLog.exception(TAG, e);
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
            return bitmap;
        }

        public static String bitmap2Base64(Bitmap bitmap) {
            String result = null;
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Every icon is scaled to 70x70 before PNG encoding, whatever its size or aspect
                // ratio, which keeps the Base64 payload small.
                bitmap = Bitmap.createScaledBitmap(bitmap, 70, 70, true);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
            return result;
        }

        /**
         * If the file can't be opened, compress is given a null stream, and the caller gets
         * whatever the platform does with that.
         */
        public static void saveBitmap(String path, Bitmap bitmap) {
            File file = new File(path);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                CLog.exception(TAG, e);
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String sBaseUrl = "ssap://user/setUserInfo";

    public static class SetUserInfo {

        public static class Request {

            /**
             * On any exception while filling it, the payload is returned with only the fields put
             * so far; the scale parameter is not read.
             */
            public static JSONObject getJson(Context context, String mClientKey, String mUserName, Bitmap mMyHomePic, String mDeviceIdPostFix, float mScale) {
                JSONObject payload = new JSONObject();

                try {
                    payload.put("clientKey", mClientKey);
                    payload.put("userName", mUserName);
                    // With no picture supplied, the bundled default profile drawable is sent in
                    // its place.
                    payload.put("userIconData", (mMyHomePic != null) ? BitmapUtil.bitmap2Base64(mMyHomePic) : BitmapUtil.bitmap2Base64(BitmapFactory.decodeResource(context.getResources(), R.drawable.tv_img_home_connect_profile_default)));
                    payload.put("userIconExt", "png");
                    // The device id is the Bluetooth address followed by the postfix, in lower
                    // case.
                    payload.put("deviceId", (NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT) + mDeviceIdPostFix).toLowerCase());
                    JSONObject userData = new JSONObject();
                    userData.put("miracastEnable", ExternalUtils.hasLeccpApi(context) && SystemFeature.isSupportWfdService());

                    userData.put("title", "LG SmartSolnoLia");

                    userData.put("mediadataEnable", true);
                    userData.put("mediadataUdn", MediaShareManager.getInstance().getDmsUuid());

                    userData.put("tossEnable", true);
                    userData.put("wwwEnable", true);
                    JSONObject urlParams = new JSONObject();
                    urlParams.put("clientKey", mClientKey);
                    // Locale.getDefault() is stored through its string form, as in "en_US".
                    urlParams.put("lang", Locale.getDefault());
                    boolean isRTL = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    urlParams.put("isRTL", isRTL);
                    userData.put("urlParams", urlParams);
                    payload.put("userData", userData);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
				}
                return payload;
            }

            public static JSONObject getNameJson(Context context, String mClientKey, String mUserName, Bitmap mMyHomePic, String mDeviceIdPostFix) {
                JSONObject payload = new JSONObject();

                try {
                    // The client key goes under "_clientKey" here but under "clientKey" in
                    // getJson; the two request shapes differ on purpose as written.
                    payload.put("_clientKey", mClientKey);
                    payload.put("userName", mUserName);
                    payload.put("userIconData", (mMyHomePic != null) ? BitmapUtil.bitmap2Base64(mMyHomePic) : BitmapUtil.bitmap2Base64(BitmapFactory.decodeResource(context.getResources(), R.drawable.tv_img_home_connect_profile_default)));
                    payload.put("userIconExt", "png");
                    payload.put("deviceId", (NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT) + mDeviceIdPostFix).toLowerCase());
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                return payload;
            }
        }

        public static class Response {
            public boolean result = false;

            /**
             * Returns null for null input; if "returnValue" is missing or can't be parsed, result
             * is left false.
             */
            public static Response create(JSONObject json) {

                if (json == null) {
                    return null;
                }

                JsonObject payload = JsonHelper.parse(json.toString());
                Response response = new Response();

                try {
                    // Boolean.valueOf yields true only for the text "true", ignoring case.
                    response.result = Boolean.valueOf(JsonHelper.getString(payload, "returnValue"));
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }

    }

    /**
     * SUCCESS means only that the request was sent; the TV's answer is only logged in the listener
     * and never reaches the caller.
     */
    private ThingsModel.ControlReason requestSetUserInfo(Context context, ConnectableDevice device, String clientKey, String userName, Bitmap icon, String deviceIdPostFix, float scale) {
        try {
            JSONObject payload = SetUserInfo.Request.getJson(context, clientKey, userName, icon, deviceIdPostFix, scale);

            boolean result = requestSSG(device, sBaseUrl, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        SetUserInfo.Response info = SetUserInfo.Response.create((JSONObject) response);
                        if (info != null && info.result) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "requestSetUserInfo onSuccess: " + info.result);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestSetUserInfo onSuccess no result");
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestSetUserInfo onError: " + error);
                    }

                }
            });
            if (!result) {
                CLog.d(TAG, "requestSetUserInfo fail: " + device);
                return ThingsModel.ControlReason.SERVER_ERROR;
            }
        } catch (Exception e) {
            return ThingsModel.ControlReason.SERVER_ERROR;
        }
        return ThingsModel.ControlReason.SUCCESS;
    }

    private ThingsModel.ControlReason requestSetUserNameInfo(Context context, ConnectableDevice device, String clientKey, String userName, Bitmap icon, String deviceIdPostFix) {
        try {
            JSONObject payload = SetUserInfo.Request.getNameJson(context, clientKey, userName, icon, deviceIdPostFix);

            boolean result = requestSSG(device, sBaseUrl, payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        SetUserInfo.Response info = SetUserInfo.Response.create((JSONObject) response);
                        if (info != null && info.result) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "requestSetUserNameInfo onSuccess: " + info.result);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestSetUserNameInfo onSuccess no result");
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestSetUserNameInfo onError: " + error);
                    }

                }
            });
            if (!result) {
                CLog.d(TAG, "requestSetUserNameInfo fail: " + device);
                return ThingsModel.ControlReason.SERVER_ERROR;
            }
        } catch (Exception e) {
            return ThingsModel.ControlReason.SERVER_ERROR;
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    public ThingsModel.ControlReason setUserInfo(Context context, ConnectableDevice device, String clientKey, String userName, Bitmap icon, String deviceIdPostFix, float scale) {
        if (device == null) {
            CLog.e(TAG, "setUserInfo null parameter device: " + device);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        // The value computed here is thrown away; getJson reads the same feature again when it
        // builds the payload.
        if (ExternalUtils.hasLeccpApi(context)) {
            SystemFeature.isSupportWfdService();
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setUserInfo device: " + device);
        }
        return requestSetUserInfo(context, device, clientKey, userName, icon, deviceIdPostFix, scale);
    }

    public ThingsModel.ControlReason setUserNameInfo(Context context, ConnectableDevice device, String clientKey, String userName, Bitmap icon, String deviceIdPostFix) {
        if (device == null) {
            CLog.e(TAG, "setUserNameInfo null parameter device: " + device);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (ExternalUtils.hasLeccpApi(context)) {
            SystemFeature.isSupportWfdService();
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setUserNameInfo device: " + device);
        }
        return requestSetUserNameInfo(context, device, clientKey, userName, icon, deviceIdPostFix);
    }
}
