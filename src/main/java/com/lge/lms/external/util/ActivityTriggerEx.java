package com.lge.lms.external.util;

import android.app.ActivityManagerEx;
import android.content.Context;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.frameworks.IActivityTrigger;

/**
 * Process-wide singleton that forwards ActivityManagerEx activity triggers to one
 * IActivityTriggerEx listener.
 */
public class ActivityTriggerEx {
    public static final String TAG = ActivityTriggerEx.class.getSimpleName();

    private static ActivityTriggerEx sInstance = new ActivityTriggerEx();

    private ActivityManagerEx mActivityManagerEx = null;
    private IActivityTriggerEx mIActivityTriggerEx = null;
    private ActivityTrigger mActivityTrigger = null;

    private ActivityTriggerEx() {
    }

    /**
     * Returns true only when the trigger interface and both the register and unregister methods
     * exist, so initialize never calls a method the platform lacks.
     */
    private boolean checkActivityManagerEx() {
        Class<?> clazz = CUtil.getClass("com.lge.frameworks.IActivityTrigger");
        if (clazz != null
                && CUtil.hasMethod("android.app.ActivityManagerEx", "registerActivityTrigger", clazz)
                && CUtil.hasMethod("android.app.ActivityManagerEx", "unregisterActivityTrigger", clazz)) {
            return true;
        }

        return false;
    }

    public static ActivityTriggerEx getInstance() {
        return sInstance;
    }

    public void initialize(Context context, IActivityTriggerEx listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        if (!checkActivityManagerEx()) {
            CLog.w(TAG, "initialize not exist ActivityManagerEx");
            return;
        }

        // The listener is stored before registration so the first callback can already reach it.
        mIActivityTriggerEx = listener;

        try {
            mActivityTrigger = new ActivityTrigger();
            // The cast assumes ACTIVITY_SERVICE yields an ActivityManagerEx. A ClassCastException
            // is caught and logged.
            mActivityManagerEx = (ActivityManagerEx) context.getSystemService(Context.ACTIVITY_SERVICE);
            mActivityManagerEx.registerActivityTrigger(mActivityTrigger);
        } catch (Error e) {
            CLog.exception(TAG, e);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // Both fields are cleared afterwards, so a second terminate call does nothing.
        if (mActivityManagerEx != null) {
            try {
                mActivityManagerEx.unregisterActivityTrigger(mActivityTrigger);
            } catch (Error e) {
                CLog.exception(TAG, e);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            mActivityTrigger = null;
            mActivityManagerEx = null;
        }
    }

    private class ActivityTrigger extends IActivityTrigger.Stub {
        @Override
        public void activityStarting(String component) {
            // do nothing
        }

        @Override
        public void activityResuming(String component) {
            try {
                // component has the form "package/class", and only the part before the first slash
                // is passed on. For example, "com.a.b/.Main" gives "com.a.b". A null component
                // throws, and the exception is logged.
                String cls = component.split("/")[0];
                if (mIActivityTriggerEx != null) {
                    mIActivityTriggerEx.onTrigger(cls);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    public interface IActivityTriggerEx {
        void onTrigger(String cls);
    }
}
