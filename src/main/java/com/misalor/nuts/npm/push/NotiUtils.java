package com.misalor.nuts.npm.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.misalor.nuts.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Builds and posts status-bar notifications whose tap relaunches the app's launch activity with
 * routing extras. Every notification is posted with id 1, so a new one replaces the one already
 * shown.
 */
public class NotiUtils {
    private static String logTag = "NotiUtils";
    private static final String GENERAL_CHANNEL_ID = "SMART_SOLNOLIA_GENERAL_NOTI_CHANNEL";

    private static void createChannel(NotificationManager notificationManager, String name) {
        if (notificationManager.getNotificationChannel(GENERAL_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(GENERAL_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static void showNotification(Context context, PushInfo pushInfo) {
        if(pushInfo == null) {
            Log.d(logTag, "showNotification : pushInfo is null");
            return;
        }

        // These three go-pages skip the generic builder and carry page-specific extras instead of
        // the decoded URL and params.
        if("solnolia_qna_answer_appended".equals(pushInfo.getGoPage()) || "solnolia_auto_order_manage".equals(pushInfo.getGoPage()) || "solnolia_auto_order_store".equals(pushInfo.getGoPage())) {
            startAppWithPushInfo(context, pushInfo);
        } else {
            showNotification(context, pushInfo.getTitle(), pushInfo.getMessage(), pushInfo.getGoPage(), pushInfo.getId(), pushInfo.getStar(), pushInfo.getParams(), pushInfo.getType(), pushInfo.getCode());
        }
    }

    public static void showNotification(Context context, String title, String message, String goUrl, String deviceId) {
        // Empty strings rather than nulls, so the TextUtils.isEmpty checks below skip STAR, TYPE
        // and CODE.
        showNotification(context, title, message, goUrl, deviceId, "", "", "", "");
    }

    /**
     * The notification is posted only when the package has a launch intent; otherwise nothing is
     * shown.
     */
    private static void startAppWithPushInfo(Context context, PushInfo pushInfo) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if(intent != null) {
            if("solnolia_qna_answer_appended".equals(pushInfo.getGoPage())) {
                intent.putExtra("START_STATE", pushInfo.getGoPage());
                intent.putExtra("CODE", pushInfo.getQnaId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else if("solnolia_auto_order_manage".equals(pushInfo.getGoPage()) || "solnolia_auto_order_store".equals(pushInfo.getGoPage())) {
                intent.putExtra("START_STATE", pushInfo.getGoPage());
                intent.putExtra("CODE", pushInfo.getDisposalType());
                intent.putExtra("DEVICE_ID", pushInfo.getDeviceId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            postNotification(context, intent, pushInfo.getTitle(), pushInfo.getMessage());
        }
    }

    /**
     * Tapping the notification reopens the app with START_STATE set to the URL-decoded goUrl, so
     * "a%2Fb" arrives as "a/b".
     */
    public static void showNotification(Context context, String title, String message, String goUrl, String deviceId, String star, String params, String type, String code) {

        Log.d(logTag, "showNotification : " + message);

        // Unlike startAppWithPushInfo, a missing launch intent is not checked here and the
        // putExtra calls below would throw.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // Stays empty if decoding fails, which sends the notification down the non-URL branch.
        String startState = "";
        try {
            // A null goUrl leaves startState empty, the same as a failed decode.
            if (goUrl != null) {
                startState = URLDecoder.decode(goUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        intent.putExtra("START_STATE", startState);
        if(!TextUtils.isEmpty(code)) {
            intent.putExtra("CODE", code);
        }

        // URL-like targets get only START_STATE and CODE and keep the launch intent's own flags;
        // the rest is left to the launched activity.
        if(startState.startsWith("http://") || startState.startsWith("https://") || startState.startsWith("thinqapp://")) {
            Log.d(logTag, "이동페이지가 url형식,MainActivity에서 분기 처리");
        } else {
            intent.putExtra("DEVICE_ID", deviceId);
            if(!TextUtils.isEmpty(star)) {
                intent.putExtra("STAR", star);
            }

            intent.putExtra("PARAMS", params);
            if(!TextUtils.isEmpty(type)) {
                intent.putExtra("TYPE", type);
            }
            if(!TextUtils.isEmpty(code)) {
                intent.putExtra("CODE", code);
            }
            // CLEAR_TOP brings an already running launch activity forward instead of stacking
            // another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        postNotification(context, intent, title, message);
    }
    /**
     * Shared builder for the PushInfo paths. Request code 1620 together with FLAG_UPDATE_CURRENT
     * means every notification reuses one PendingIntent and overwrites its extras, so tapping an
     * older notification opens the newest target.
     */
    private static void postNotification(Context context, Intent intent, String title, String message) {
        String label = context.getText(context.getApplicationInfo().labelRes).toString();
        //noinspection ResourceType
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1620, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a channel id is required; the channel is created with the first
            // notification.
            createChannel(notificationManager, label);
            builder = new Notification.Builder(context, "SMART_SOLNOLIA_GENERAL_NOTI_CHANNEL");
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.noti_icon);
        } else {
            // From Lollipop the small icon is drawn as a silhouette tinted with the color below,
            // which is why a separate transparent drawable is used.
            builder.setSmallIcon(R.drawable.noti_icon_trans);
            builder.setColor(Color.parseColor("#f13c6b"));
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Later overwritten by the title or label below.
            builder.setContentTitle(label);
        }
        builder.setTicker(label);
        // A null or empty title falls back to the app label.
        builder.setContentTitle((title==null || title.isEmpty()) ? label : title);
        builder.setContentText(message);
        builder.setDefaults(Notification.DEFAULT_ALL);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        builder.setStyle(bigTextStyle.bigText(message));

        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Posts a plain notification that only relaunches the app, with no routing extras. It shares
     * request code 1620 and notification id 1 with postNotification, so it replaces that
     * notification and rewrites the shared PendingIntent.
     */
    public static void showCustomNoti(Context context, String title, String message) {
        Log.d(logTag, "showNotification : " + message);
        String label = context.getText(context.getApplicationInfo().labelRes).toString();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        //noinspection ResourceType
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1620, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager, label);
            builder = new Notification.Builder(context, "SMART_SOLNOLIA_GENERAL_NOTI_CHANNEL");
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.noti_icon);
        } else {
            builder.setSmallIcon(R.drawable.noti_icon_trans);
            builder.setColor(Color.parseColor("#f13c6b"));
        }

        builder.setTicker(label);
        // No label fallback here, unlike postNotification, so an empty title leaves the title line
        // blank.
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setDefaults(Notification.DEFAULT_ALL);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        builder.setStyle(bigTextStyle.bigText(message));

        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        notificationManager.notify(1, builder.build());
    }
}
