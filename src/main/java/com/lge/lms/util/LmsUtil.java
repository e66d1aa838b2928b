package com.lge.lms.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.lge.common.CLog;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers for package state, device settings, caller identity and intents. Most methods
 * catch every exception and return a fallback value instead of throwing.
 */
public class LmsUtil {
    public static final String TAG = LmsUtil.class.getSimpleName();

    private static final String LMS_SERVICES_PACKAGE = "com.lge.lms";
    private static final String LMS2_SERVICES_PACKAGE = "com.lge.lms2";
    private static final String LMS_SERVICE_NAME = "com.lge.lms.LmsService";
    public static final String SERVICE_PACKAGE = LMS2_SERVICES_PACKAGE;
    public static final String SOLNOLIA_PACKAGE = "com.misalor.nuts";
    public static final String IUC_PACKAGE = "com.lge.iuc";
    public static final String QVOICE_PACKAGE = "com.lge.qvoice";
    public static final String SYSTEMUI_PACKAGE = "com.android.systemui";

    public static final int CHECK_PACKAGE_NONE = 0;
    public static final int CHECK_PACKAGE_ENABLED = 1;
    public static final int CHECK_PACKAGE_DISABLED = 2;

    public static final long DAY = 24 * 60 * 60 * 1000L;
    public static final long WEEK = 7 * 24 * 60 * 60 * 1000L;

    public interface ISetEnabledResponse {
        public void onResponse(boolean isOk, Object... results);
    }

    /**
     * Returns the lms2 package while it is installed and enabled. Otherwise it returns this app's
     * own package, whether or not it declares the LmsService.
     */
    public static String getProviderAuthPrefix(Context context) {
        String defaultPackage =  context.getPackageName();
        if (checkPackage(context, LMS2_SERVICES_PACKAGE) == CHECK_PACKAGE_ENABLED) {
            return LMS2_SERVICES_PACKAGE;
        } else if (hasService(context, defaultPackage, LMS_SERVICE_NAME)) {
            return defaultPackage;
        } else {
            return defaultPackage;
        }
    }

    /**
     * Any nonzero AIRPLANE_MODE_ON value counts as on. A null context or a failed read gives
     * false.
     */
    public static boolean isAirPlaneMode(Context context) {
        if (context == null) {
            return false;
        }
        boolean isAirPlaneMode = false;
        try {
            if (Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                isAirPlaneMode = true;
            }
        } catch (Exception ex) {
            CLog.h(TAG, ex);
        }
        
        return isAirPlaneMode;
    }

    public static boolean isVirtualApk(Context context) {
        return false;
    }

    public static boolean isVirtualApk(String className) {
        return false;
    }

    /**
     * Maps the package state to one of the three CHECK_PACKAGE values. NONE means a null argument,
     * a package that is not installed, or a failed lookup. DEFAULT counts as enabled, because the
     * package then uses its manifest state.
     */
    public static int checkPackage(Context context, String packageName) {
        try {
            if (context == null || packageName == null) {
                return CHECK_PACKAGE_NONE;
            }
    
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                int setting = context.getPackageManager().getApplicationEnabledSetting(packageName);
                switch (setting) {
                    case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                        return CHECK_PACKAGE_ENABLED;
    
                    case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                    // Any other setting, such as disabled-until-used, is treated as disabled.
                    default:
                        return CHECK_PACKAGE_DISABLED;
                }
            }
        } catch (Exception ex) {
            CLog.h(TAG, ex);
        }

        return CHECK_PACKAGE_NONE;
    }

    /**
     * Compares the fully qualified service class name exactly. A lookup failure gives false.
     */
    public static boolean hasService(Context context, String packageName, String name) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    if (name.equals(service.name)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            CLog.exception(TAG, ex);
        }
        return false;
    }

    public static String getAppName(Context context, String packageName) {
        if (context == null || packageName == null) {
            return null;
        }

        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                CharSequence label = context.getPackageManager().getApplicationLabel(
                        packageInfo.applicationInfo);
                if (label != null) {
                    return label.toString();
                }
            }
        } catch(Exception ex) {
            CLog.h(TAG, ex);
        }

        return null;
    }

    /**
     * Returns -1 for a null context or a package that is not installed. This uses the int
     * versionCode, not the long version code.
     */
    public static int getVersionCode(Context context, String packageName) {
        if (context == null) {
            return -1;
        }

        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch(Exception ex) {
            CLog.h(TAG, ex);
        }

        return -1;
    }

    /**
     * Exact, case-sensitive match. A null array or a null finder gives false.
     */
    public static boolean hasPackageName(String[] packageNames, String finder) {
        if (packageNames == null || finder == null) {
            return false;
        }
        for(String pkg : packageNames) {
            if (finder.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    // -	FLAG_ACTIVITY_NEW_TASK = 0x10000000
    // o	FLAG_ACTIVITY_SINGLE_TOP = 0x20000000
    // -	FLAG_ACTIVITY_CLEAR_TOP = 0x04000000
    public static Intent getOpenApplicationIntent(Context context,
            String pkgName, String action, String packageName, String label) {
        if (context == null) {
            return null;
        }

        Intent intent = null;
        int checkResult = checkPackage(context, pkgName);
        if (checkResult == CHECK_PACKAGE_ENABLED) {
            // With neither an action nor a component, the package's launcher activity is used.
            // That can be null if the package has none.
            if (action == null && packageName == null) {
                intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            } else {
                intent = new Intent();
                if (action != null) {
                    intent.setAction(action);
                }
                if (packageName != null) {
                    ComponentName comp = new ComponentName(pkgName, packageName);
                    intent.setComponent(comp); 
                }
            }
        } else if (checkResult == CHECK_PACKAGE_DISABLED) {
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", pkgName, null));
        } else {
            // The label is appended without URL encoding, so spaces or '&' in it change the query.
            if (label != null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=" + label + "&c=apps"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + pkgName));
            }
        }
        if (intent != null) {
            // setFlags replaces any flags already on the intent, including those from
            // getLaunchIntentForPackage.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP 
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    public static boolean hasNfc(Context context) {
        if (context == null) {
            CLog.w(TAG, "hasNfc context is null");
            return false;
        }

        boolean hasNfc = false;
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (nfcManager == null) {
            hasNfc = false;
        } else {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter == null) {
                hasNfc = false;
            } else {
                hasNfc = true;
            }
        }
        return hasNfc;
    }

    /**
     * Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK on the intent. A start
     * failure, such as no matching activity, is logged and dropped.
     */
    public static void openApplication(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "openApplication packageName: " + intent.getAction() + "/" + intent.getPackage());
        }

        try {
            context.startActivity(intent);
        } catch(Exception ex) {
            CLog.h(TAG, ex);
        }
    }

    /**
     * Only public fields, including inherited ones, are found, since getField is used. A missing
     * class or field gives false.
     */
    public static boolean hasField(String className, String fieldName) {
        try {
            Class<?> clazz = Class.forName(className);
            clazz.getField(fieldName);
            return true;
        } catch (Exception ex) {
            CLog.exception(TAG, ex);
        }
        return false;
    }

    /**
     * Reports enabled if either GPS or network location is on. A failure to query returns true,
     * not false.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager locationManager = 
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return isGps || isNetwork;
        } catch(Exception ex) {
            CLog.exception(TAG, ex);
        }
        return true;
    }

    /**
     * Returns every package running in the process with this pid, or null if none is found. On
     * newer platform versions getRunningAppProcesses lists only the caller's own processes.
     */
    public static String[] getPackageNames(Context context, int pid) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
            if (apps == null || apps.size() <= 0) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo app : apps) {
                if (app.pid == pid) {
                    return app.pkgList;
                }
            }
        } catch (Exception ex) {
            CLog.h(TAG, ex);
        }
        return null;
    }

    /**
     * Meaningful only while handling a binder call, since it uses the calling pid. When a shared
     * process hosts several packages, the known packages win in this fixed order: IUC, SolnoLia,
     * SystemUI, QVoice. Otherwise the first listed package is used.
     */
    public static String getCallerPackage(Context context) {
        String[] packages = getPackageNames(context, Binder.getCallingPid());
        if (packages != null) {
            if (hasPackageName(packages, IUC_PACKAGE)) {
                return IUC_PACKAGE;
            } else if (hasPackageName(packages, SOLNOLIA_PACKAGE)) {
                return SOLNOLIA_PACKAGE;
            } else if (hasPackageName(packages, SYSTEMUI_PACKAGE)) {
                return SYSTEMUI_PACKAGE;
            } else if (hasPackageName(packages, QVOICE_PACKAGE)) {
                return QVOICE_PACKAGE;
            } else {
                return packages[0];
            }
        }

        return null;
    }

    /**
     * Calls the hidden IWindowManager.dismissKeyguard through reflection, because its signature
     * differs by platform level. The levels are below 26, then 26 to 27, then 28 and up. Any
     * reflection or permission failure only prints a stack trace.
     */
    public static void dismissKeyguard() {
        try {
            int currentVersion = Build.VERSION.SDK_INT;

            Object windowManagerGlobal = null;

            Class<?> windowManagerGlobalClass = null;
            Class<?> callback = null;

            // static public IWindowManager getWindowManagerService();
            windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            Method getWindowManagerService = windowManagerGlobalClass.getMethod("getWindowManagerService");
            // The method is static, so the object passed to invoke is ignored.
            windowManagerGlobal = getWindowManagerService.invoke(windowManagerGlobalClass);

            if(windowManagerGlobal != null) {
                Class<?> windowManager = null;

                windowManager = Class.forName("android.view.IWindowManager");
                if(currentVersion < 26){ //android.os.Build.VERSION_CODES.O
                     //~7.x : dismissKeyguard()
                    Method dismissKeyguard = windowManager.getMethod("dismissKeyguard");
                    dismissKeyguard.invoke(windowManagerGlobal);
                }else if(currentVersion < 28){ //android.os.Build.VERSION_CODES.P
                    //8.x : dismissKeyguard(IKeyguardDismissCallback)
                    callback = Class.forName("com.android.internal.policy.IKeyguardDismissCallback");
                    Method dismissKeyguard = windowManager.getMethod("dismissKeyguard", callback);;
                    // A null callback means no result is reported back.
                    dismissKeyguard.invoke(windowManagerGlobal, (Object)null);
                }else{
                    //9.0~ : dismissKeyguard(IKeyguardDismissCallback, CharSequence)
                    callback = Class.forName("com.android.internal.policy.IKeyguardDismissCallback");
                    Method dismissKeyguard = windowManager.getMethod("dismissKeyguard", callback, CharSequence.class);;
                    dismissKeyguard.invoke(windowManagerGlobal, (Object)null, (CharSequence)null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only MODE_IN_COMMUNICATION counts as a VoIP call. A regular phone call, which is
     * MODE_IN_CALL, gives false.
     */
    public static boolean isVoipCall(Context context) {
        if (context == null) {
            return false;
        }

        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am.getMode() == AudioManager.MODE_IN_COMMUNICATION ? true : false;
        } catch (Exception ex) {
            CLog.exception(TAG, ex);
        }

        return false;
    }

    /**
     * A configured SolnoLia timezone takes precedence. Otherwise the device offset is formatted as
     * RFC 822, for example "+0900" for UTC+9.
     */
    public static String getTimeZoneOffsetStr() {
        String solnoliaTimezone = ConfigManager.getInstance().getConfig().solnoliaTimezone;
        if (solnoliaTimezone == null) {
            DateFormat format = new SimpleDateFormat("Z");
            format.setTimeZone(TimeZone.getDefault());
            solnoliaTimezone = format.format(new Date());
        }
        return solnoliaTimezone;
    }
}
