package com.misalor.nuts.plugin.validator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Checks that a downloaded plugin was built against the plugin library of this app: the
 * "lib_version" of its info file ("<major>.<minor>") must have the host's major version and no
 * newer minor version.
 */
public class LibVersionValidator {
    public static final int HOST_LIB_MAJOR = 1;
    public static final int HOST_LIB_MINOR = 0;

    public static boolean isValidate(String pluginInfoJson) {
        try {
            JsonObject info = JsonParser.parseString(pluginInfoJson).getAsJsonObject();
            String[] version = info.get("lib_version").getAsString().split("\\.");
            int major = Integer.parseInt(version[0]);
            // A version without a minor, e.g. "1", counts as 1.0.
            int minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
            // With host 1.0, "1.0" passes, while "1.1" and "2.0" fail.
            return major == HOST_LIB_MAJOR && minor <= HOST_LIB_MINOR;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
