package com.lge.lms.things.service.seamless.mobileconnection;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.ui.notification.NotificationManager;

/**
 * Turns a URL received from the TV into a view-intent notification, not into a direct launch.
 */
public class UrlTossManager {
    private static final String TAG = UrlTossManager.class.getSimpleName();

    private static UrlTossManager sInstance = new UrlTossManager();

    public static UrlTossManager getInstance() {
        return sInstance;
    }

    private UrlTossManager() {
    }

    void handleMessageFromMobileConnection(final ThingsDevice thingsDevice, final String urlString) {
        // Empty or null URLs are rejected, so "" from optString stops here.
        if (thingsDevice == null || TextUtils.isEmpty(urlString)) {
            CLog.e(TAG, "handleMessageFromMobileConnection null parameter"
                    + " device: " + thingsDevice + ", urlString: " + urlString);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleMessageFromMobileConnection urlString: " + urlString);
        }

        try {
            Uri uri = (!urlString.startsWith("http://")
                    && !urlString.startsWith("https://"))
                    ? Uri.parse("http://" + urlString) : Uri.parse(urlString);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            NotificationManager.getInstance().makeUrlTossNotification(thingsDevice, intent, null);
        } catch (Exception exception) {
            CLog.exception(TAG, exception);
        }
    }

    public void initialize() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
    }
}
