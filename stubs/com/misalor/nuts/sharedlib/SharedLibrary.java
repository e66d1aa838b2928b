package com.misalor.nuts.sharedlib;

import android.content.Context;

import com.misalor.nuts.sharedlib.secureValue.SecurityStringEnum;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the app's native store of secured values (a native library).
 * It holds none of them: a value is whatever was set at run time, null until then.
 */
public final class SharedLibrary {
    private static SharedLibrary instance;

    private final Map<SecurityStringEnum, String> values = new EnumMap<>(SecurityStringEnum.class);

    private SharedLibrary() {
    }

    public static synchronized SharedLibrary getInstance(Context context) {
        if (instance == null) {
            instance = new SharedLibrary();
        }
        return instance;
    }

    public synchronized String get(SecurityStringEnum key) {
        return values.get(key);
    }

    public synchronized void set(SecurityStringEnum key, String value) {
        values.put(key, value);
    }
}
