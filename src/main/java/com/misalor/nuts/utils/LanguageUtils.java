package com.misalor.nuts.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Languages of the app.
 */
public final class LanguageUtils {
    /**
     * Both "he" and "iw" are listed because Locale.getLanguage can report Hebrew by the older
     * "iw".
     */
    private static final List<String> RTL_LANGUAGES = Arrays.asList("ar", "fa", "he", "iw", "ur", "ku", "ps", "yi", "dv", "sd");

    private LanguageUtils() {
    }

    /** Written right to left (Arabic, Hebrew, Persian, Urdu ...). */
    public static boolean isRTLLanguage(String language) {
        // Only a bare language code matches, so "ar-EG" is not found. Case is ignored.
        return language != null && RTL_LANGUAGES.contains(language.toLowerCase(Locale.ROOT));
    }

    /** "ko-KR" of a locale, or the language alone when it has no country. */
    public static String toLanguageTag(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Locale("ko", "KR") gives "ko-KR" and Locale("ko") gives "ko". Script and variant are
        // dropped.
        return country.isEmpty() ? language : language + "-" + country;
    }
}
