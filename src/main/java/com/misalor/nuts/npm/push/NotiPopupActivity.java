package com.misalor.nuts.npm.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.misalor.nuts.LMessage;
import com.misalor.nuts.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Full-screen push popup; views and the current instance sit in static fields so setPopup can
 * refresh whichever instance is alive.
 */
public class NotiPopupActivity extends Activity {

    public static final String TAG = "NotiPopupActivity";
    public static final String GCM_PUSH_INFO_TYPE = "GCM_PUSH_INFO_TYPE";
    public static final String GCM_PUSH_INFO_CODE = "GCM_PUSH_INFO_CODE";
    public static final String GCM_PUSH_INFO_MESSAGE = "GCM_PUSH_INFO_MESSAGE";
    public static final String GCM_PUSH_INFO_DEVICE_ID = "GCM_PUSH_INFO_DEVICE_ID";
    public static final String GCM_PUSH_INFO_STAR = "GCM_PUSH_INFO_STAR";
    public static final String GCM_PUSH_INFO_COUNT = "GCM_PUSH_INFO_COUNT";
    public static final String GCM_PUSH_INFO_ACK_ID = "GCM_PUSH_INFO_ACK_ID";
    public static final String GCM_PUSH_INFO_GO = "GCM_PUSH_INFO_GO";
    public static final String GCM_PUSH_POSITIVE_BUTTON_TEXT = "GCM_PUSH_POSITIVE_BUTTON_TEXT";
    public static final String GCM_PUSH_NEGATIVE_BUTTON_TEXT = "GCM_PUSH_NEGATIVE_BUTTON_TEXT";
    public static final String GCM_PUSH_RAW_PAYLOAD_TEXT = "GCM_PUSH_RAW_PAYLOAD_TEXT";
    public static final String GCM_PUSH_PARAMS_TEXT = "GCM_PUSH_PARAMS_TEXT";
    /**
     * Static view references are replaced on every onCreate; they point at the newest instance
     * only.
     */
    static TextView titleView;
    static TextView contentView;
    static TextView positiveButtonView;
    static TextView negativeButtonView;
    /**
     * Kept so onResume can redraw the last push shown, including one delivered through
     * onNewIntent.
     */
    static Intent lastIntent;
    /**
     * True from setPopup until destroy, or a pause that follows the user leaving with the home
     * key.
     */
    public static boolean isShowing = false;
    public static boolean homeKeyPressed = false;
    private static Context activity;

    @NonNull
    public static Intent createNotiIntent(Context context, PushInfo pushInfo) {
        Intent intent = new Intent(context, NotiPopupActivity.class);
        intent.putExtra(GCM_PUSH_INFO_ACK_ID, pushInfo.getAckId());
        intent.putExtra(GCM_PUSH_INFO_MESSAGE, pushInfo.getMessage());
        intent.putExtra(GCM_PUSH_INFO_GO, pushInfo.getGoPage());
        intent.putExtra(GCM_PUSH_INFO_DEVICE_ID, pushInfo.getId());
        intent.putExtra(GCM_PUSH_INFO_COUNT, pushInfo.getCount());
        intent.putExtra(GCM_PUSH_INFO_STAR, pushInfo.getStar());
        intent.putExtra(GCM_PUSH_INFO_TYPE, pushInfo.getType());
        intent.putExtra(GCM_PUSH_INFO_CODE, pushInfo.getCode());
        intent.putExtra(GCM_PUSH_POSITIVE_BUTTON_TEXT, pushInfo.getPositiveButtonText());
        intent.putExtra(GCM_PUSH_NEGATIVE_BUTTON_TEXT, pushInfo.getNegativeButtonText());
        intent.putExtra(GCM_PUSH_RAW_PAYLOAD_TEXT, pushInfo.getRawPayload());
        intent.putExtra(GCM_PUSH_PARAMS_TEXT, pushInfo.getParams());
        return intent;
    }

    @Override
    protected void onDestroy() {
        LMessage.e(TAG, "onDestroy");
        isShowing = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        LMessage.e(TAG, "onResume");
        // Redraws on every resume so the text and buttons match the latest push, not only the
        // first.
        if (lastIntent != null) {
            setPopup(lastIntent);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        LMessage.e(TAG, "onPause" + " " + "homeKeyPressed : " + homeKeyPressed);
        // Only a pause after onUserLeaveHint clears isShowing; other pauses, such as a dialog on
        // top, keep it true.
        if (homeKeyPressed) {
            isShowing = false;
        }
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        LMessage.e(TAG, "onUserLeaveHint" + " " + "homeKeyPressed : true from" + " " + homeKeyPressed);
        // Set before the pause that follows, so onPause sees it; setPopup resets it once the popup
        // is drawn again.
        homeKeyPressed = true;
        super.onUserLeaveHint();
    }

    @Override
    protected void onNewIntent(final Intent newIntent) {
        setPopup(newIntent);
        super.onNewIntent(newIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LMessage.e(TAG, "onCreate");
        // Lets the popup appear over the lock screen and wake the display when a push arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gcm_notification_popup);
        super.onCreate(savedInstanceState);
        // Must be assigned before setPopup, which returns early while activity is null.
        activity = this;
        titleView = findViewById(R.id.Noti_Title);
        contentView = findViewById(R.id.Noti_Content);
        positiveButtonView = findViewById(R.id.Noti_View);
        negativeButtonView = findViewById(R.id.Noti_Close);
        setPopup(getIntent());
    }

    /**
     * Does nothing until an instance has been created; otherwise the static views would be null.
     */
    public static void setPopup(final Intent newIntent) {
        if (activity == null) {
            return;
        }
        lastIntent = newIntent;
        final String msg = newIntent.getStringExtra(GCM_PUSH_INFO_MESSAGE);
        final String goPage = newIntent.getStringExtra(GCM_PUSH_INFO_GO);
        final String deviceId = newIntent.getStringExtra(GCM_PUSH_INFO_DEVICE_ID);
        final String star = newIntent.getStringExtra(GCM_PUSH_INFO_STAR);
        final String positiveButtonText = newIntent.getStringExtra(GCM_PUSH_POSITIVE_BUTTON_TEXT);
        final String negativeButtonText = newIntent.getStringExtra(GCM_PUSH_NEGATIVE_BUTTON_TEXT);
        final String params = newIntent.getStringExtra(GCM_PUSH_PARAMS_TEXT);
        // Both buttons start hidden so text from a previous push does not linger.
        positiveButtonView.setVisibility(View.GONE);
        negativeButtonView.setVisibility(View.GONE);

        // With no button text at all, only a close button labelled "X" is shown. A null paired
        // with an empty string matches neither test, so both buttons stay hidden.
        if (positiveButtonText == null && negativeButtonText == null || "".equals(positiveButtonText) && "".equals(negativeButtonText)) {
            positiveButtonView.setVisibility(View.GONE);
            negativeButtonView.setVisibility(View.VISIBLE);
            negativeButtonView.setText("X");
        }

        if (positiveButtonText != null && !positiveButtonText.equals("")) {
            positiveButtonView.setVisibility(View.VISIBLE);
            positiveButtonView.setText(positiveButtonText);
        }

        if (negativeButtonText != null && !negativeButtonText.equals("")) {
            negativeButtonView.setVisibility(View.VISIBLE);
            negativeButtonView.setText(negativeButtonText);
        }

        positiveButtonView.setTypeface(Typeface.DEFAULT_BOLD);
        positiveButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays empty if decoding fails, so the launch below falls into the non-URL
                // branch.
                String resultUrl = "";
                PackageManager pm = activity.getPackageManager();
                try {
                    resultUrl = URLDecoder.decode(goPage == null ? "" : goPage, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Intent launchIntent = pm.getLaunchIntentForPackage(activity.getPackageName());
                launchIntent.putExtra("START_STATE", resultUrl);

                // URL targets are passed on unchanged for the launched activity to route; other
                // targets also get the device, star and params extras and a new task flag.
                if (resultUrl.startsWith("http://") || resultUrl.startsWith("https://") || resultUrl.startsWith("thinqapp://")) {
                    Log.d(TAG, "이동페이지가 url형식,MainActivity에서 분기 처리");
                } else {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("START_STATE", resultUrl);
                    launchIntent.putExtra("DEVICE_ID", deviceId);
                    launchIntent.putExtra("STAR", star);
                    launchIntent.putExtra("PARAMS", params);
                }

                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels notification id 1, so the matching status bar notification must be
                // posted with that id.
                nm.cancel(1);
                activity.startActivity(launchIntent);
                ((Activity) activity).finish();
                Log.d(TAG, "positiveButton.onClick: start main activity");
            }
        });

        negativeButtonView.setTypeface(Typeface.DEFAULT_BOLD);
        negativeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(1);
                ((Activity) activity).finish();
                Log.d(TAG, "negativeButton.onClick: finish popup activity");
            }
        });

        ((Activity) activity).setFinishOnTouchOutside(false);
        // The popup title is always the app label, never text from the push.
        String title = ((Activity) activity).getText(((Activity) activity).getApplicationInfo().labelRes).toString();

        LMessage.e(TAG, "3>> Push Title : " + title +
                ", Message : " + msg +
                ", PB : " + positiveButtonText +
                ", NB : " + negativeButtonText
        );

        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(title);
        contentView.setText(msg);

        LMessage.e(TAG, "4>> Push Title : " + title +
                ", Message : " + msg +
                ", PB : " + positiveButtonText +
                ", NB : " + negativeButtonText
        );

        // Marks the popup visible only after every view has been filled in.
        isShowing = true;
        homeKeyPressed = false;
    }
}
