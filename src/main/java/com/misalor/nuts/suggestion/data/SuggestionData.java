package com.misalor.nuts.suggestion.data;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps placeholder names used in suggestion text to constants; unknown names resolve to
 * SUGGESTION_UNKNOWN.
 */
public enum SuggestionData {

    /* Member */
    SUGGESTION_USER_NAME("SUGGESTION_USER_NAME"),
    SUGGESTION_HOME_NAME("SUGGESTION_HOME_NAME"),
    SUGGESTION_USER_PROFILE("SUGGESTION_USER_PROFILE"),

    /* Invite Member */
    SUGGESTION_INVITE_NAME("SUGGESTION_INVITE_NAME"),
    SUGGESTION_INVITE_HOME("SUGGESTION_INVITE_HOME"),
    SUGGESTION_INVITE_PROFILE("SUGGESTION_INVITE_PROFILE"),

    SUGGESTION_UNKNOWN("SUGGESTION_UNKNOWN");

    private static final Map<String, SuggestionData> ENUM_MAP;
    private final String data;

    static {
        // Filled once at class load and made read-only; each data string must stay unique or later
        // constants overwrite earlier ones.
        Map<String, SuggestionData> initMap = new ConcurrentHashMap<>();

        for (SuggestionData data : SuggestionData.values()) {
            initMap.put(data.getDataString(), data);
        }
        ENUM_MAP = Collections.unmodifiableMap(initMap);
    }

    SuggestionData(String data) {
        this.data = data;
    }

    /**
     * Null input throws from the backing map rather than returning SUGGESTION_UNKNOWN.
     */
    public static SuggestionData getSuggestionData(String dataString) {
        if (!ENUM_MAP.containsKey(dataString)) {
            return SUGGESTION_UNKNOWN;
        } else {
            return ENUM_MAP.get(dataString);
        }
    }

    public String getDataString() {
        return data;
    }
}
