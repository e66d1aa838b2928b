package com.misalor.nuts.npm.push;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.misalor.nuts.LMessage;
import com.misalor.nuts.npm.utility.BuildConfigUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that hands push messages to the web layer and reports the Firebase registration
 * token. pluginCallback is static so that receivers without a plugin instance can reach the
 * JavaScript listener.
 */
public class Push extends CordovaPlugin {

    public static final String PREF_KEY_SAVED_PUSH_MESSAGE = "PREF_KEY_SAVED_PUSH_MESSAGE";
    private static CallbackContext pluginCallback;
    AtomicInteger requestCounter = new AtomicInteger();

    private CallbackContext tokenCallback;
    private ExecutorService threadPool;

    /**
     * Delivers a refreshed token to the JavaScript side, but only after getRegistrationId has set
     * tokenCallback; before that the token is dropped here.
     */
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tokenCallback == null) {
                Log.w("PluginPush", "token register callback is not registered.");
                return;
            }
            if (intent != null && intent.hasExtra("local.extra.new_token")) {
                storeToken(intent.getStringExtra("local.extra.new_token"), tokenCallback, getPushPreferences(cordova.getContext()));
            } else {
                Log.e("PluginPush", "intent is null or has no token extra.");
            }
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        threadPool = cordova.getThreadPool();

        // A launch that carries a "payload" extra sends the task to the background instead of
        // showing the UI.
        if(cordova.getActivity().getIntent().hasExtra("payload")) {
            Log.d("PluginPush","initialize: has payload extra????");
            cordova.getActivity().moveTaskToBack(true);
        }

        // Unregistered in onDestroy; both use the same receiver instance.
        LocalBroadcastManager.getInstance(cordova.getContext()).registerReceiver(
                tokenReceiver, new IntentFilter("local.action.push_token_refreshed"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(cordova.getContext()).unregisterReceiver(tokenReceiver);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if ("getRegistrationId".equals(action)) {
            this.fetchRegistrationId(args, callbackContext);
            return true;
        }  else if ("startReceivePushMsg".equals(action)) {
            this.startReceivePushMsg(callbackContext);
            return true;
        } else if ("stopReceivePushMsg".equals(action)) {
            this.stopReceivePushMsg(callbackContext);
            return true;
        } else if ("showNotification".equals(action)) {
            showNotificationFromArgs(args, callbackContext);
            return true;
        } else if ("getReceivedPushMsg".equals(action)) {
            // Returns true without calling callbackContext; saved messages go out through the
            // startReceivePushMsg callback, and only if it is set.
            uploadSavedPushMessages();
            return true;
        }  else if ("sendNativeDevicePushData".equals(action)) {
                // Throws JSONException if argument 0 lacks msg.extra.go; the exception propagates
                // out of execute.
                JSONObject jsonObject = args.optJSONObject(0);
                JSONObject msgObject = new JSONObject(jsonObject.getString("msg"));
                JSONObject extraObject = new JSONObject(msgObject.getString("extra"));
                String goUrl = extraObject.getString("go");
                if(goUrl.startsWith("http://") || goUrl.startsWith("https://")) {
                    Intent kidsCareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(goUrl));
                    try {
                        cordova.getContext().startActivity(kidsCareIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                else if(goUrl.startsWith("thinqapp://")) {
                    Uri parse = Uri.parse(goUrl);
                    String goUrlForSolnoliaApp = parse.getQueryParameter("url");
                    // A thinqapp link without a "url" query parameter is reported as an unhandled
                    // action.
                    if(TextUtils.isEmpty(goUrlForSolnoliaApp)) {
                        return false;
                    }

                    Intent kidsCareIntent = new Intent("com.lge.inapp.action.INWEBVIEW");
                    kidsCareIntent.putExtra("goUrl", goUrlForSolnoliaApp);
                    // No ActivityNotFoundException catch here, unlike the http branch.
                    cordova.getContext().startActivity(kidsCareIntent);
                }
            return true;
        }
        else if ("showCustomNoti".equals(action)) {
            NotiUtils.showCustomNoti(cordova.getContext(), args.getString(0), args.getString(1));
            return true;
        }

        return false;
    }

    /**
     * Sends a one-element array [{payload,time}] to the listener. Returns false when no listener
     * is registered, so callers know to store the message instead.
     */
    public static boolean handleRxMessage(String payload) {
        if (pluginCallback == null) {
            return false;
        }

        JSONObject pushEvent = new JSONObject();
        String message = "";
        try {
            pushEvent.put("payload", payload);
            pushEvent.put("time", getCurrentTimeMillis());
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(pushEvent);
            message = jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        JSONObject pluginResultParam = getPluginResultParam("s", message);

        PluginResult result = new PluginResult(PluginResult.Status.OK, pluginResultParam);
        // keepCallback lets the same JavaScript callback receive later messages.
        result.setKeepCallback(true);
        pluginCallback.sendPluginResult(result);
        return true;
    }

    /**
     * The payload is already a JSON array string from storage and is forwarded unchanged.
     */
    public static boolean handleRxMessageForSaved(String payload) {
        if (pluginCallback == null) {
            return false;
        }

        JSONObject pluginResultParam = getPluginResultParam("s", payload);

        PluginResult result = new PluginResult(PluginResult.Status.OK, pluginResultParam);
        result.setKeepCallback(true);
        pluginCallback.sendPluginResult(result);
        return true;
    }

    /**
     * Wraps data as {"data":..., "status":...}. Returns null when either argument is null.
     */
    public static <T> JSONObject getPluginResultParam(String status, T data) {
        if (status == null || data == null) {
            return null;
        }

        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("data", data);
            paramObj.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramObj;
    }

    private static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the index of the smallest "time" value, or -1 for an empty array or a JSON error.
     * The cast to Long holds for values read back from stored text only while they are larger than
     * int range, which current-millis values are.
     */
    private static int indexOfOldestEntry(JSONArray jsonArray, String propertyName) {
        long oldest = Long.MAX_VALUE;
        int index = -1;
        // stays -1 when reading the entries fails
        int result = -1;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = (JSONObject) jsonArray.get(i);
                long time = (Long) entry.get(propertyName);
                if (oldest > time) {
                    oldest = time;
                    index = i;
                }
            }
            result = index;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Queues the message while the app is in the background or a popup is showing; otherwise it is
     * delivered live. A live delivery with no listener registered is queued as well.
     */
    public static void uploadPushMessage(Context context, String payload) {
        LMessage.d("PluginPush", "uploadPushMessage: " + payload);
        if(PushUtils.isAppIsInBackground(context)) {
            savePushMessage(context, payload);
        } else {
            if (NotiPopupActivity.isShowing && NotiPopupActivity.contentView != null) {
                savePushMessage(context, payload);
            } else if (!handleRxMessage(payload)) {
                savePushMessage(context, payload);
            }
        }
    }

    private static void savePushMessage(Context context, String payload) {
        SharedPreferences pref = getPushPreferences(context);
        String prevPushEventJson = pref.getString(PREF_KEY_SAVED_PUSH_MESSAGE, "[]");

        try {
            JSONArray pushEventList = new JSONArray(prevPushEventJson);
            JSONObject pushEvent = new JSONObject();
            pushEvent.put("payload", payload);
            pushEvent.put("time", getCurrentTimeMillis());
            // The list grows to 51 entries; after that the oldest entry is overwritten, so the
            // size stays at 51.
            if (pushEventList.length() > 50) {
                int oldestEntryIndex = indexOfOldestEntry(pushEventList, "time");
                if (oldestEntryIndex != -1) {
                    pushEventList.put(oldestEntryIndex, pushEvent);
                }
            } else {
                pushEventList.put(pushEvent);
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_KEY_SAVED_PUSH_MESSAGE, pushEventList.toString());
            // Written synchronously, so the data is stored before the method returns.
            editor.commit();
            LMessage.e("PluginPush", "savePushMessage(s) : " + pushEventList.toString());
        } catch (JSONException e) {
            LMessage.e("PluginPush", "savePushMessage(e): " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Serves the cached "push_key" if present; otherwise it asks Firebase. tokenCallback is kept
     * so later refresh broadcasts also reach this caller.
     */
    private void fetchRegistrationId(CordovaArgs args, final CallbackContext callbackContext) {
        tokenCallback = callbackContext;
        final SharedPreferences preferences = getPushPreferences(this.cordova.getContext());
        String token = preferences.getString("push_key", "");

        if(TextUtils.isEmpty(token)) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("PluginPush", "getInstanceId failed", task.getException());
                                // On failure the cached key is cleared so the next call queries
                                // Firebase again.
                                if (!TextUtils.isEmpty(preferences.getString("push_key", ""))) {
                                    preferences.edit().remove("push_key").apply();
                                }
                                JSONObject jsonObject = getPluginResultParam("e", "Could not get registration ID");
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, jsonObject));
                                return;
                            }
                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            storeToken(token, callbackContext, preferences);
                        }
                    });
        } else {
            Log.d("PluginPush", "getRegistrationId: already registered");
            JSONObject jsonObject = getPluginResultParam("s", token);
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }

    private static SharedPreferences getPushPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Reports the token before saving it; the write is asynchronous via apply.
     */
    private void storeToken(String token, CallbackContext callbackContext, SharedPreferences preferences) {
        JSONObject jsonObject = getPluginResultParam("s", token);
        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        if(BuildConfigUtil.getDebug(cordova.getContext())) {
            Log.d("PluginPush", "new token : " + token);
        }
        preferences.edit().putString("push_key", token).apply();
    }

    private void startReceivePushMsg(CallbackContext callbackContext) {
        if (callbackContext == null) {
            LMessage.e("PluginPush", "callbackContext is null");
            return;
        }

        // Replaces any earlier listener. Writing the static field through this makes it shared by
        // all instances.
        this.pluginCallback = callbackContext;

        JSONObject paramObj = getPluginResultParam("i", "Started receive push message");
        PluginResult result = new PluginResult(PluginResult.Status.OK, paramObj);
        result.setKeepCallback(true);
        this.pluginCallback.sendPluginResult(result);

        // Flushes messages queued while no listener was attached.
        uploadSavedPushMessages();
    }

    private void uploadSavedPushMessages() {
        SharedPreferences pref = getPushPreferences(cordova.getActivity());
        String pushMessage = pref.getString(Push.PREF_KEY_SAVED_PUSH_MESSAGE, "[]");
        try {
            JSONArray jsonArray = new JSONArray(pushMessage);
            // Storage is reset to "[]" only after a successful hand-off, so messages are kept when
            // no listener exists.
            if (Push.handleRxMessageForSaved(jsonArray.toString())) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(Push.PREF_KEY_SAVED_PUSH_MESSAGE, "[]");
                editor.commit();
                LMessage.e("PluginPush", "uploadReceivedPushMsg(s) : " + jsonArray.toString());
            }
        } catch (JSONException e) {
            LMessage.e("PluginPush", "uploadReceivedPushMsg(e): " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The final result has keepCallback false, which ends the stop call itself. The old listener
     * callback is dropped without a closing result.
     */
    private void stopReceivePushMsg(CallbackContext callbackContext) {
        this.pluginCallback = null;

        JSONObject paramObj = getPluginResultParam("s", "Stop receive push message");
        PluginResult result = new PluginResult(PluginResult.Status.OK, paramObj);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void showNotificationFromArgs(CordovaArgs args, CallbackContext successCallback) {
        Context context = this.cordova.getActivity().getApplicationContext();
        try {
            // Every key is mandatory; a missing one reports ERROR through the callback.
            JSONObject params = args.getJSONObject(0);
            String title = params.getString("title");
            String message = params.getString("message");
            String goUrl = params.getString("go");
            String deviceId = params.getString("id");
            LMessage.e("PluginPush", "showNotification() [ goUrl = " + goUrl + ", deviceId = " + deviceId + ", message = " + message + " ]");
            NotiUtils.showNotification(context, title, message, goUrl, deviceId);
            if (successCallback != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, message);
                result.setKeepCallback(false);
                successCallback.sendPluginResult(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (successCallback != null) {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.toString());
                result.setKeepCallback(false);
                successCallback.sendPluginResult(result);
            }
        }
    }

}
