package com.lge.common;

import java.util.Locale;

/**
 * The common CString functions class.
 */
public class CString {

    /**
     * Lowercases everything after the first character, so "hELLO" becomes "Hello"; an empty string
     * throws inside and is returned as is.
     */
    public static String capitalize(String str) {
        String result = null;
        if (str == null) {
            return result;
        }
        try {
            result = str;
            result = result.toLowerCase();
            return result.substring(0, 1).toUpperCase() + result.substring(1, result.length());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (result == null) ? str : result;
    }

    public static String format(String format, Object... args) {
        try {
            return String.format(Locale.US, format, args);
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        }
    }

    public static String formatDefaultLocale(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        }
    }

    /**
     * Delimiters are a regular expression, not a character set; a negative position throws.
     */
    public static String getToken(String line, String delimiters, int position) {
        if (line != null) {
            String[] tokens = line.split(delimiters);
            if (tokens != null && position < tokens.length) {
                return tokens[position];
            }
        }
        return null;
    }

    public static String parseHex(byte[] array) {
        if (array == null || array.length == 0) {
            return null;
        }
        StringBuffer result = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; i++) {
            // Integer.toHexString sign-extends negative bytes, e.g. -1 gives "ffffffff"; keeping
            // the last two characters yields "ff", and a leading "0" pads small values like 5 to
            // "05".
            String hexString = "0" + Integer.toHexString(array[i]);
            result.append(hexString.substring(hexString.length() - 2));
        }
        return result.toString();
    }

    /**
     * -1 marks null, the text "null" or bad input, so a real -1 cannot be told apart.
     */
    public static int parseInt(String value) {
        if (value == null || value.equals("null")) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            // fall through might happen if the string is not a valid integer
            CLog.exception(TAG, e);
            return -1;
        }
    }

    public static long parseLong(String value) {
        long result = -1;
        if (value == null || value.equals("null")) {
            return result;
        }
        try {
            result = Long.parseLong(value);
        } catch (Exception e) {
            // fall through might happen if the string is not a valid integer
        }
        return result;
    }

    /**
     * Returns the text between the last "(" and the last ")"; if ")" is missing or comes before
     * "(", substring throws and the input is returned unchanged.
     */
    public static String subStr(String format) {
        String result = null;
        if (format == null) {
            return result;
        }
        try {
            result = format;
            if (result.contains("(")) {
                int startIndex = result.lastIndexOf("(");
                int endIndex = result.lastIndexOf(")");
                result = result.substring(startIndex + 1, endIndex);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (result == null) ? format : result;
    }

    public static String trim(String str, String trimStr) {
        if (str == null || str.isEmpty() || trimStr == null || trimStr.isEmpty())
            return str;

        String temp = new String(str);

        // Removes at most one occurrence from each end; when str equals trimStr the result is
        // empty after the first step.
        if (temp.startsWith(trimStr)) {
            temp = temp.substring(trimStr.length());
        }
        if (temp.endsWith(trimStr)) {
            temp = temp.substring(0, temp.length() - trimStr.length());
        }

        return temp;
    }

    public static String format(Locale locale, String format, Object... args) {
        try {
            return String.format(locale, format, args);
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        }
    }

    private static final String TAG = CString.class.getSimpleName();
}
