package com.lge.common;

import android.os.Build;

/** What the device is built as. */
public class CBuild {
    /**
     * The manufacturer or brand matches "LGE" in any letter case.
     */
    public static boolean isLGE() {
        return "LGE".equalsIgnoreCase(Build.MANUFACTURER) || "LGE".equalsIgnoreCase(Build.BRAND)
                || "lge".equalsIgnoreCase(Build.BRAND);
    }
}
