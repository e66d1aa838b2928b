package com.misalor.nuts.thingstv.smarttv;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

/**
 * Process-wide singleton that makes sure at most one foreground-service check is queued at a time;
 * pendingJobCount works as a 0/1 flag reset by clear().
 */
public class SingleJobSchedulerManager {
    private static final String TAG = SingleJobSchedulerManager.class.getSimpleName();

    private static SingleJobSchedulerManager instance = null;
    private Context context;
    private JobScheduler jobScheduler;
    private int pendingJobCount;

    /**
     * Synchronized so concurrent first calls create only one instance; the context from the first
     * call is kept for the life of the process.
     */
    public static synchronized SingleJobSchedulerManager getInstance(Context context) {
        if (instance == null) {
            instance = new SingleJobSchedulerManager();
            instance.init(context);
        }

        return instance;
    }

    private void init(Context context) {
        this.context = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop jobScheduler stays null and registerJobInfo takes the AsyncTask path
            // instead.
            jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
    }

    synchronized public void registerJobInfo() {
        Log.d(TAG, "registerJobScheduler");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Skips scheduling while a job is pending, so repeated calls do not stack up jobs.
            if(pendingJobCount == 0) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                // Job id 1 is fixed, so scheduling again replaces any job with that id. It runs at
                // least one second later and only on an unmetered network.
                JobInfo jobInfo = new JobInfo.Builder(1,
                        new ComponentName(context, OnGoingStartFGJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).setMinimumLatency(1000).build();

                try {
                    jobScheduler.schedule(jobInfo);

                    // Counted only when scheduling succeeded, so a rejected job leaves later calls
                    // free to try again.
                    pendingJobCount++;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException is caused by : " + e.getMessage());
                }

            }
        } else {
            if (pendingJobCount == 0) {
                // Pre-Lollipop fallback: the same one-second delay done by sleeping on a
                // background thread.
                AsyncTask.execute(() -> {
                    checkForegroundService();
                });

                pendingJobCount++;
            }
        }
    }

    private void checkForegroundService() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!isServiceRunning(context)) {
            Intent serviceIntent = new Intent(context, OnGoingTVControllerService.class);
            // The extra tells the controller service why it was started.
            serviceIntent.putExtra("action", "com.misalor.nuts.action.CHECK_FOREGROUND");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, a background start must be a foreground-service start, or the system
                // throws.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }

        // Reset even when the service was already running, so the next registerJobInfo call can
        // queue another check.
        clear();
    }

    synchronized public void clear() {
        pendingJobCount = 0;
    }

    public boolean isServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Matches by class name among running services; note that on O and later this list may
        // include only the app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OnGoingTVControllerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
