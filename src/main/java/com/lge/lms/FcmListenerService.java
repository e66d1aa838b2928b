package com.lge.lms;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lge.common.CLog;
import com.lge.lms.util.PushMessageManager;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {
    public static final String TAG = FcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onMessageReceived message: "+ remoteMessage);

        String from = remoteMessage.getFrom();
        Map<String, String> dataMap = remoteMessage.getData();
        try {
            // The sender must pass PushMessageManager.checkFrom and the payload must be non-empty;
            // anything else is dropped silently.
            if (PushMessageManager.checkFrom(from) && dataMap != null && !dataMap.isEmpty()) {
                String pushType = dataMap.get("pushType");
                if (pushType != null) {
                    // 'data' message case
                    String value = dataMap.get("deviceId");
                    // The presence of pushType selects the device push format; the three known
                    // types differ only in which key supplies the value, and any other type is
                    // ignored.
                    if ("DEVICE_PUSH".equals(pushType)) {
                        value = dataMap.get("pushCode");
                        PushMessageManager.getInstance().sendMessage(pushType, dataMap.get("deviceId"), value);
                    } else if ("DEVICE_STATUS".equals(pushType)) {
                        value = dataMap.get("report");
                        PushMessageManager.getInstance().sendMessage(pushType, dataMap.get("deviceId"), value);
                    } else if ("DEVICE_ALIAS_CHANGED".equals(pushType)) {
                        value = dataMap.get("alias");
                        PushMessageManager.getInstance().sendMessage(pushType, dataMap.get("deviceId"), value);
                    }
                } else {
                    // 'data' message case
                    String aps = dataMap.get("aps");
                    String extra = dataMap.get("extra");
                    // for debug purpose
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "onMessageReceived data message: " + aps + " " + extra);
                    }
                    PushMessageManager.getInstance().sendMessage(aps, extra);
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    @Override
    public void onNewToken(String token) {
        // A new token invalidates the one the push manager holds, so it is asked to refresh;
        // failures are only logged.
        super.onNewToken(token);
        if (CLog.sIsEnabled) CLog.d(TAG, "onNewToken token: " + token);
        try {
            PushMessageManager.getInstance().refreshToken();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
