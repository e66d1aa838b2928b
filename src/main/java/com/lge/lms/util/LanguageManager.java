package com.lge.lms.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.lge.common.CLog;
import com.lge.lms.external.util.ExternalUtils;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Holds locales registered by id; the most recently added one overrides the system default while
 * any is registered.
 */
public class LanguageManager {
    private class Info {
        String mId;
        Locale mLocale;
        long mTime;
    }

    public static final String TAG = LanguageManager.class.getSimpleName();

    private static LanguageManager sInstance = new LanguageManager();

    private Context mContext = null;
    private Hashtable<String, Info> mLanguageTable = new Hashtable<String, Info>();

    private LanguageManager() {}

    public static LanguageManager getInstance() {
        return sInstance;
    }

    public void addLanguage(String id, Locale locale) {
        if (id == null || locale == null) {
            CLog.e(TAG, "addLanguage invalid parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "addLanguage id: " + id + ", locale: " + locale);
        }
        Info info = new Info();
        info.mId = id;
        // The timestamp decides priority: re-adding an existing id refreshes its time and makes it
        // current again.
        info.mTime = System.currentTimeMillis();
        info.mLocale = locale;
        synchronized (mLanguageTable) {
            mLanguageTable.put(id, info);
        }
        updateLanguage();
    }

    // 현재 적용할 locale을 리턴한다 복수개이면 LIFO로 마지막 값을 리턴
    public Locale getCurrentLocale() {
        Locale locale = Locale.getDefault();
        synchronized (mLanguageTable) {
            // Starting at -1 lets any entry win; if two share the same millisecond, the one picked
            // depends on Hashtable order.
            long time = -1;
            for (Info info : mLanguageTable.values()) {
                if (info.mTime > time) {
                    time = info.mTime;
                    locale = info.mLocale;
                }
            }
        }
        return (locale);
    }

    // 언어 설정한 최신 locale 정보를 context에 적용하여 새로 생성한 context 리턴
    public Context getCurrentLocaleContext(Context context) {
        try {
            Configuration configuration = context.getResources().getConfiguration();
            Locale locale = getCurrentLocale();
            // Below JELLY_BEAN_MR1 nothing is applied and the method returns null, so callers must
            // handle null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);
                return (context.createConfigurationContext(configuration));
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (null);
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }
        mContext = context;
        synchronized (mLanguageTable) {
            mLanguageTable.clear();
        }
    }

    public void removeLanguage(String id) {
        if (id == null) {
            CLog.e(TAG, "removeLanguage invalid parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeLanguage id: " + id);
        }
        synchronized (mLanguageTable) {
            mLanguageTable.remove(id);
        }
        updateLanguage();
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        synchronized (mLanguageTable) {
            mLanguageTable.clear();
        }
        mContext = null;
    }

    // 현재 설정된 언어를 시스템에 적용(Locale)
    public void updateLanguage() {
        // Only a system-uid process applies the locale; others return without effect. The locale
        // is read again on every call, so removing the last id restores the default.
        if (!ExternalUtils.isSystemUid(mContext)) {
            return;
        }
        try {
            Resources resources = mContext.getResources();
            Configuration configuration = resources.getConfiguration();
            Locale locale = getCurrentLocale();
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateLanguage locale: " + locale);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);
            } else {
                configuration.locale = locale;
            }
            // Changes the Resources configuration in place, so it affects everyone sharing those
            // resources.
            resources.updateConfiguration(configuration, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    // 현재 설정된 언어를 시스템에 적용(Locale)
    public void updateLanguage(Context context) {
        if (!ExternalUtils.isSystemUid(context)) {
            return;
        }
        try {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            Locale locale = getCurrentLocale();
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateLanguage locale: " + locale + ", context: " + context);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);
            } else {
                configuration.locale = locale;
            }
            resources.updateConfiguration(configuration, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    // 현재 설정된 언어를 시스템에 적용(Locale)
    public void updateLanguage(Activity activity) {
        if (activity == null) {
            CLog.e(TAG, "updateLanguage invalid parameter");
            return;
        }
        if (!ExternalUtils.isSystemUid(activity)) {
            return;
        }
        try {
            Resources resources = activity.getResources();
            Configuration configuration = resources.getConfiguration();
            Locale locale = getCurrentLocale();
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateLanguage locale: " + locale + ", activity: " + activity);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);
            } else {
                configuration.locale = locale;
            }
            resources.updateConfiguration(configuration, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
