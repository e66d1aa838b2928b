package com.lge.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Compile-time switches and path helpers shared by the common package.
 */
public class CConfig
{
    static public class Log
    {
        static public final boolean debug = true;
        static public final boolean info = true;
        static public final boolean warn = true;
        static public final boolean error = true;
        static public final boolean verbose = true;
        static public final boolean stack = true;
        /**
         * Only hidden logging is off by default.
         */
        static public final boolean hidden = false;
    }

    public static class Path
    {
        public static final String DIR_TEMP = "temp";

        /**
         * Returns null when external storage is unavailable and getExternalCacheDir yields null.
         */
        public static final String GET_EXTERNAL_CACHE_PATH(Context context)
        {
            String cachePath = null;
            File externalCache = context.getExternalCacheDir();
            if (externalCache != null)
            {
                cachePath = externalCache.getAbsolutePath();
            }

            return cachePath;
        }

        public static final String GET_EXTERNAL_STORAGE_ROOT_PATH()
        {
            // The returned root path always ends with a trailing slash.
            return Environment.getExternalStorageDirectory().getPath() + '/';
        }
    }
}
