package com.lge.lms.external.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Tracks which packages have a resumed activity and tells listeners on every change. LG's
 * activity trigger reports every package of the device; without it only this app's own
 * activities are seen, through the application's lifecycle callbacks.
 */
public class ActivityManager {
    public static final String TAG = ActivityManager.class.getSimpleName();

    private static ActivityManager sInstance = new ActivityManager();

    public interface IActivityManager {
        void onTrigger(String className, List<String> triggers);
    }

    /**
     * Keyed by hashCode: registering one listener twice keeps a single entry, and two listeners
     * with equal hash codes replace each other.
     */
    private final Hashtable<Integer, IActivityManager> mListenerTable = new Hashtable<Integer, IActivityManager>();
    private final List<String> mResumedPackages = new ArrayList<String>();
    private Application mApplication = null;

    private final ActivityTriggerEx.IActivityTriggerEx mIActivityTriggerEx = new ActivityTriggerEx.IActivityTriggerEx() {
        @Override
        public void onTrigger(String cls) {
            // The trigger names the one package that came to the front.
            setResumed(cls, cls);
        }
    };

    private final Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            setResumed(activity.getClass().getName(), activity.getPackageName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // A pause empties the list, so listeners hear an empty list until the next resume.
            setResumed(activity.getClass().getName(), null);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context, Application application) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);

        // The trigger is set up even when application is null.
        ActivityTriggerEx.getInstance().initialize(context, mIActivityTriggerEx);

        mApplication = application;
        if (mApplication != null) {
            mApplication.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        ActivityTriggerEx.getInstance().terminate();

        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            mApplication = null;
        }

        // Listeners stay registered and are not told of this clearing.
        synchronized (mResumedPackages) {
            mResumedPackages.clear();
        }
    }

    /**
     * A copy of the packages that have a resumed activity now.
     */
    public List<String> getResumedPackages() {
        synchronized (mResumedPackages) {
            // A copy, so callers can keep or iterate it without the lock.
            return new ArrayList<String>(mResumedPackages);
        }
    }

    public void registerListener(IActivityManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        synchronized (mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void unregisterListener(IActivityManager listener) {
        if (listener == null) {
            CLog.w(TAG, "unregisterListener null parameter");
            return;
        }

        synchronized (mListenerTable) {
            mListenerTable.remove(listener.hashCode());
        }
    }

    /**
     * A null package means nothing is resumed any more.
     */
    private void setResumed(String className, String packageName) {
        List<String> triggers;
        synchronized (mResumedPackages) {
            // The list holds at most one package: the latest one resumed.
            mResumedPackages.clear();
            if (packageName != null) {
                mResumedPackages.add(packageName);
            }
            // Listeners get their own snapshot, so a later change can't alter the list they are
            // reading.
            triggers = new ArrayList<String>(mResumedPackages);
        }

        // Listeners run on the caller's thread while the table is locked. Lifecycle callbacks come
        // on the main thread.
        synchronized (mListenerTable) {
            for (IActivityManager listener : mListenerTable.values()) {
                listener.onTrigger(className, triggers);
            }
        }
    }
}
