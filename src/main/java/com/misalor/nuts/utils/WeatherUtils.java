package com.misalor.nuts.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The place whose weather is shown: "userLocation" of the private preferences, "latitude,longitude".
 */
public final class WeatherUtils {
    public static final String USER_LOCATION = "userLocation";

    private WeatherUtils() {
    }

    public static boolean isUserLocationExist(SharedPreferences preferences) {
        return parseLocation(preferences.getString(USER_LOCATION, "")) != null;
    }

    /** {latitude, longitude} of "lat,lng"; null when the text holds no such pair. */
    public static String[] parseLocation(String latLng) {
        // Covers both null and empty text.
        if (TextUtils.isEmpty(latLng)) {
            return null;
        }
        // " 37.5, 127.0 " gives {"37.5", "127.0"}; "37.5", "1,2,3" and "1," give null, since split
        // drops the trailing empty part. Only the number format is checked, not the range.
        String[] parts = latLng.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            Double.parseDouble(parts[0].trim());
            Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The trimmed text is returned, not the parsed number.
        return new String[]{parts[0].trim(), parts[1].trim()};
    }
}
