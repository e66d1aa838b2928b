package com.misalor.nuts.thingstv.smarttv;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

/**
 * Job that makes sure the controller service is running, started from the background.
 */
@TargetApi(26)
public class OnGoingStartFGJobService extends JobService {

  private static final String TAG = OnGoingStartFGJobService.class.getSimpleName();
  private Context context;
  private JobParameters jobParameters;

  private class StartServiceTask extends AsyncTask<Void, Void, Void> {

    // Runs on a background thread; starts the controller service if it is not running yet.
    @Override
    protected Void doInBackground(Void... params) {

      Log.d(TAG, "StartServiceTask doInBackground");

      // Starts the service only when it is not already running, so a repeated job does not send a
      // second start.
      if (!isServiceRunning()) {
        Intent startForegroundIntent = new Intent(context, OnGoingTVControllerService.class);
        startForegroundIntent.putExtra("action",
            "com.misalor.nuts.action.CHECK_FOREGROUND");
        // From API 26 a background start must use startForegroundService, and the service must
        // then call startForeground.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(startForegroundIntent);
        } else {
          context.startService(startForegroundIntent);
        }
      }
      return null;
    }

    // Runs on the UI thread after doInBackground(Params...).
    @Override
    protected void onPostExecute(Void unused) {

      Log.d(TAG, "StartServiceTask onPostExecute");
      // Reports the job done without a reschedule, and only after the start attempt has finished.
      jobFinished(jobParameters, false);
      SingleJobSchedulerManager.getInstance(context).clear();
      super.onPostExecute(unused);
    }
  }

  @Override
  public boolean onStartJob(JobParameters param) {

    Log.d(TAG, "onStartJob");
    context = getApplicationContext();
    jobParameters = param;

    new StartServiceTask().execute();

    // True means the work continues on StartServiceTask, which calls jobFinished itself.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {

    Log.d(TAG, "onStopJob");

    // False: a job stopped early is not rescheduled.
    return false;
  }

  public boolean isServiceRunning() {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

    for (ActivityManager.RunningServiceInfo service : manager
        .getRunningServices(Integer.MAX_VALUE)) {
      final String serviceClassPath = "com.misalor.nuts.thingstv.smarttv.OnGoingTVControllerService";
      if (serviceClassPath.equals(service.service.getClassName())) {
        return true;
      }
    }

    return false;
  }
}
