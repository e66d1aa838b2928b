package com.misalor.nuts.repository;

import android.content.SharedPreferences;

import com.misalor.nuts.utils.ServerType;

/**
 * Which servers the app talks to: the run level, backend and LIME modes chosen in the hidden menu,
 * and the address of each server (a setting; nothing is called while it is unset).
 */
public class ServerModeRepository {
    private static final String RUN_LEVEL = "serverMode.runLevel";
    private static final String BACKEND_MODE = "serverMode.backendMode";
    private static final String LIME_MODE = "serverMode.limeMode";
    private static final String DEBUG_MODE = "serverMode.debugMode";
    private static final String SERVER_URL = "serverUrl.";

    public static class ServerMode {
        public final String runLevel;
        public final String backendMode;
        public final String limeMode;
        public final boolean debugMode;

        public ServerMode(String runLevel, String backendMode, String limeMode, boolean debugMode) {
            this.runLevel = runLevel;
            this.backendMode = backendMode;
            this.limeMode = limeMode;
            this.debugMode = debugMode;
        }
    }

    private final SharedPreferences preferences;

    public ServerModeRepository(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public ServerMode getServerMode() {
        // Unset values default to run level "PRD", both modes "OP" and debug off.
        return new ServerMode(preferences.getString(RUN_LEVEL, "PRD"), preferences.getString(BACKEND_MODE, "OP"),
                preferences.getString(LIME_MODE, "OP"), preferences.getBoolean(DEBUG_MODE, false));
    }

    public void setServerMode(String runLevel, String backendMode, String limeMode, boolean debugMode) {
        // One edit, so the four values change together.
        preferences.edit().putString(RUN_LEVEL, runLevel).putString(BACKEND_MODE, backendMode)
                .putString(LIME_MODE, limeMode).putBoolean(DEBUG_MODE, debugMode).apply();
    }

    /** Address of the server of this type for the current backend mode, e.g. "https://host:8443/"; null while unset. */
    public String getServerUrl(ServerType type) {
        // Each backend mode keeps its own address. Example: type value "a" in mode "OP" reads
        // "serverUrl.a.OP", so switching mode switches the whole set of addresses.
        return preferences.getString(SERVER_URL + type.getValue() + "." + getServerMode().backendMode, null);
    }

    public void setServerUrl(ServerType type, String backendMode, String url) {
        // Takes the mode explicitly, so addresses for a mode not in use can be set in advance.
        preferences.edit().putString(SERVER_URL + type.getValue() + "." + backendMode, url).apply();
    }
}
