package com.lge.lms.external.util;

import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.lge.common.CLog;

import java.lang.reflect.Method;

public class LGBluetoothLeScanner {

    public static final String TAG = LGBluetoothLeScanner.class.getSimpleName();

    /**
     * Cached lookup result for enforceScanFilterLGE: -1 unknown, 0 absent, 1 present.
     */
    private static int sHasSetEnforceScanFilterLGE = -1;
    /**
     * Reports whether ScanSettings.Builder offers enforceScanFilterLGE(boolean). The reflection
     * lookup runs once and its result is cached.
     */
    public static boolean hasSetEnforceScanFilterLGE() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "hasSetEnforceScanFilterLGE not supported sdk: " + Build.VERSION.SDK_INT);
            return false;
        }

        if (sHasSetEnforceScanFilterLGE < 0) {
            // Set to absent before the lookup so that a failing lookup is cached as absent and not
            // retried.
            sHasSetEnforceScanFilterLGE = 0;
            try {
                Class[] params = new Class[]{boolean.class};
                Method m = ScanSettings.Builder.class.getMethod("enforceScanFilterLGE", params);
                if (m != null) {
                    sHasSetEnforceScanFilterLGE = 1;
                }
            } catch (Error e) {
                CLog.h(TAG, e);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "hasSetEnforceScanFilterLGE sHasSetEnforceScanFilterLGE: " + sHasSetEnforceScanFilterLGE);
        return (sHasSetEnforceScanFilterLGE == 1);
    }

    /**
     * Calls enforceScanFilterLGE on the builder by reflection. A null builder or a missing method
     * leaves it unchanged.
     */
    public static void setEnforceScanFilterLGE(ScanSettings.Builder builder, boolean enforceScanFilterLGE) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "setEnforceScanFilterLGE not supported sdk: " + Build.VERSION.SDK_INT);
            return;
        }

        if (builder == null) {
            return;
        }

        try {
            Class[] params = new Class[]{boolean.class};
            // Looked up again on each call instead of using the cached result, so this works
            // without calling hasSetEnforceScanFilterLGE first.
            Method m = ScanSettings.Builder.class.getMethod("enforceScanFilterLGE", params);
            m.invoke(builder, enforceScanFilterLGE);
        } catch (NoSuchMethodException e) {
            // ignore
        } catch (Error e) {
            CLog.h(TAG, e);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
