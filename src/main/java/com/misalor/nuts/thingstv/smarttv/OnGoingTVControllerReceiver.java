package com.misalor.nuts.thingstv.smarttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.misalor.nuts.utils.InjectorUtils;

public class OnGoingTVControllerReceiver extends BroadcastReceiver {

  private static final String TAG = OnGoingTVControllerReceiver.class.getSimpleName();

  /**
   * Called when the BroadcastReceiver is receiving an Intent broadcast.
   *
   * @param context : The Context in which the receiver is running.
   * @param intent  : The Intent being received.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // goAsync keeps the broadcast alive while the user lookup runs off the main thread; finish
    // must be called on every path.
    final BroadcastReceiver.PendingResult pendingResult = goAsync();

    new Thread() {
      @Override
      public void run() {
        // Nothing is started when no user is signed in.
        if (InjectorUtils.getUserRepository(context).getUser() != null) {
          if (null != intent) {
            Intent notificationIntent = new Intent(context, OnGoingTVControllerService.class);
            notificationIntent.putExtra("device_id", intent.getStringExtra("device_id"));
            // The broadcast action is passed on so the service knows what was requested.
            notificationIntent.putExtra("action", intent.getAction());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              context.startForegroundService(notificationIntent);
            } else {
              context.startService(notificationIntent);
            }

            Log.d(TAG, "device_Id " + intent.getStringExtra("device_id") + ", mAction " + intent.getAction());
          }
        }
        // Runs whether or not a service was started, which ends the broadcast.
        pendingResult.finish();
      }
    }.start();
  }
}
