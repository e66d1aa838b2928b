package com.misalor.nuts.npm.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.misalor.nuts.LMessage;
import com.misalor.nuts.R;

/**
 * Popup activity that shows a push message over the lock screen. State is held in static fields so
 * showPush can refresh the open popup from outside; all of it refers to the most recently created
 * instance.
 */
public class GcmNotificationPopup extends Activity {
	static Intent currentIntent = null;
	static TextView titleView = null;
	static TextView contentView = null;
	static TextView positiveButton = null;
	static TextView negativeButton = null;
	public static boolean isShowing = false;
	public static boolean homeKeyPressed = false;
	
	private static Context activeContext = null;
	public static String logTag = "GcmNotificationPopup";
	
	@Override
	protected void onDestroy() {
		LMessage.e(logTag, "onDestroy");
		isShowing = false;
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		LMessage.e(logTag, "onResume");
		if(currentIntent != null){
			showPush(currentIntent);
		}
		super.onResume();
	}
	@Override
	protected void onPause() {
		LMessage.e(logTag, "onPause homeKeyPressed : " + homeKeyPressed);
		// A home press leaves the activity alive but hidden, so it is treated as no longer
		// showing.
		if(homeKeyPressed == true){
			isShowing = false;
		}
		super.onPause();
	}
	@Override
	protected void onUserLeaveHint() {
		LMessage.e(logTag, "onUserLeaveHint homeKeyPressed : true from " + homeKeyPressed);
		homeKeyPressed = true;
		super.onUserLeaveHint();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		showPush(intent);
		super.onNewIntent(intent);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LMessage.e(logTag, "onCreate");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gcm_notification_popup);
		super.onCreate(savedInstanceState);
		
		// Must be set before showPush, which does nothing while activeContext is null.
		activeContext = GcmNotificationPopup.this;
		
		titleView = findViewById(R.id.Noti_Title);
		contentView = findViewById(R.id.Noti_Content);
		positiveButton = findViewById(R.id.Noti_View);
		negativeButton = findViewById(R.id.Noti_Close);
		
		Intent intent = getIntent();
		showPush(intent);
	}
	
	
	public static void showPush(Intent intent){
		
		if(activeContext != null){
			// Kept so onResume can redraw the same push after the activity comes back.
			currentIntent = intent;
			
			final String msg = intent.getStringExtra("GCM_PUSH_INFO_MESSAGE");
			final String goPage = intent.getStringExtra("GCM_PUSH_INFO_GO");
			final String deviceId = intent.getStringExtra("GCM_PUSH_INFO_DEVICE_ID");
			final String star = intent.getStringExtra("GCM_PUSH_INFO_STAR");
			final String type = intent.getStringExtra("GCM_PUSH_INFO_TYPE");
			final String code = intent.getStringExtra("GCM_PUSH_INFO_CODE");
			final String positiveButtonText = intent.getStringExtra("GCM_PUSH_POSITIVE_BUTTON_TEXT");
			final String negativeButtonText = intent.getStringExtra("GCM_PUSH_NEGATIVE_BUTTON_TEXT");
			final String params = intent.getStringExtra("GCM_PUSH_PARAMS_TEXT");
			
			
			// Both buttons start hidden so a previous push's buttons never carry over to this one.
			positiveButton.setVisibility(View.GONE);
			negativeButton.setVisibility(View.GONE);
			
			
			// With no button labels at all, only a close button marked "X" is shown. A null label
			// paired with an empty one matches neither branch here, so both buttons stay hidden
			// unless the next checks show one.
			if((positiveButtonText == null && negativeButtonText == null) || (("".equals(positiveButtonText)) && ("".equals(negativeButtonText)))){
				positiveButton.setVisibility(View.GONE);
				negativeButton.setVisibility(View.VISIBLE);
				
				negativeButton.setText("X");
			}
			
			if(positiveButtonText != null && !positiveButtonText.equals("")){
				positiveButton.setVisibility(View.VISIBLE);
				positiveButton.setText(positiveButtonText);
			}
			
			if(negativeButtonText != null && !negativeButtonText.equals("")){
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setText(negativeButtonText);
			}
			
			positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
			positiveButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PackageManager pm = activeContext.getPackageManager(); 
					LMessage.e(logTag, "Launch App : " + activeContext.getPackageName());
					
					// getLaunchIntentForPackage can return null if the package has no launcher
					// activity, and setFlags below would then throw.
					Intent intent = pm.getLaunchIntentForPackage(activeContext.getPackageName());
					// NEW_TASK is needed because the app is started from this popup's context
					// after the popup is told to finish.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("START_STATE", goPage);
					intent.putExtra("DEVICE_ID", deviceId);
					intent.putExtra("STAR", star);
					intent.putExtra("TYPE", type);
					intent.putExtra("CODE", code);
					intent.putExtra("PARAMS", params);
					LMessage.e(logTag, "Launch App : Go : " + goPage + ", device id : " + deviceId + ", params : " + params );
					NotificationManager notificationManager = (NotificationManager) activeContext.getSystemService(Context.NOTIFICATION_SERVICE);
					// Cancels the status bar notification with id 1, so it is cleared together
					// with the popup.
					notificationManager.cancel(1);
					((Activity) activeContext).finish();
					activeContext.startActivity(intent);
				}
			});
			
			negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
			negativeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NotificationManager notificationManager = (NotificationManager) activeContext.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(1);
					((Activity) activeContext).finish();
				}
			});
			
			((Activity) activeContext).setFinishOnTouchOutside(false);
			
			// Uses the application label resource as the title, so it assumes labelRes is
			// non-zero.
			final String appName = ((Activity) activeContext).getText(((Activity) activeContext).getApplicationInfo().labelRes).toString();
			
			LMessage.e(logTag, "3>> Push Title : " + appName + ", Message : " + msg + ", PB : " + positiveButtonText + ", NB : " + negativeButtonText);
			
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			titleView.setText(appName);
			contentView.setText(msg);
			
			LMessage.e(logTag, "4>> Push Title : " + appName + ", Message : " + msg + ", PB : " + positiveButtonText + ", NB : " + negativeButtonText);
			
			// homeKeyPressed is reset on every show, so only a home press after the latest push
			// marks the popup as not showing in onPause.
			isShowing = true;
			homeKeyPressed = false;
		}
	}

}
