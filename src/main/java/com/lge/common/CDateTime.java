package com.lge.common;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The common CDateTime functions class.
 */
public class CDateTime {

    /**
     * Builds a time-of-day string from cleared fields, so the date part is the epoch day in the
     * default zone. HOUR is the 12-hour field, so with "HH" an hour of 13 prints as 13 and 12
     * prints as 00.
     */
    public static String formatTime(String patternString, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(patternString, Locale.US);
        calendar.clear();
        calendar.set(Calendar.HOUR, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        String result = dateFormat.format(calendar.getTime());
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "formatTime result: " + result);
        }
        return result;
    }

    /**
     * Despite the name, the argument is milliseconds since the epoch; 86400000 gives "1970-01-02"
     * in UTC.
     */
    public static String getDateStringBySecs(long msecs) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(msecs);
    }

    /**
     * Formats as UTC with a literal Z, e.g. 0 gives "1970-01-01T00:00:00Z".
     */
    public static String getDetailDateStringByMs(long msecs) {
        final String dateFormatStr = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        DateFormat sdf = new SimpleDateFormat(dateFormatStr, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(msecs);
    }

    /**
     * Shifts the instant by the zone's offset in effect at that instant, including DST only when
     * it applies, then prints it as UTC, so the trailing Z labels local wall time.
     */
    public static String getDetailDateStringByMsWithTimeZone(long msecs, TimeZone tz) {
        msecs = msecs + tz.getOffset(msecs);
        final String dateFormatStr = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        DateFormat sdf = new SimpleDateFormat(dateFormatStr, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(msecs);
    }

    /**
     * Expects "H:M:S" with optional fractional seconds, truncated; "01:02:03.9" gives 3723. Null,
     * "NOT_IMPLEMENTED" or any malformed input yields 0.
     */
    public static long getSeconds(String timeString) {
        long result = 0;
        if (timeString == null || timeString.equals("NOT_IMPLEMENTED")) {
            return result;
        }

        try {
            String[] output = timeString.split("[:]");
            if (output == null || output.length != 3)
                throw new Throwable("Unexpected string format");
            long hours = Long.parseLong(output[0]);
            long minutes = Long.parseLong(output[1]);
            long seconds = (long) Float.parseFloat(output[2]);
            result = (hours * 3600) + (minutes * 60) + seconds;
        } catch (Throwable e) {
            CLog.w(TAG, "Error: " + e.toString() + " while parsing " + timeString);
        }

        return result;
    }

    public static String getSimpleDateStringByMs(long msecs) {
        final String dateFormatStr = "yyyyMMddHHmm";
        DateFormat sdf = new SimpleDateFormat(dateFormatStr, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(msecs);
    }

    /**
     * Tries each candidate pattern in order and returns the first successful parse as epoch
     * milliseconds in UTC; null or no match yields 0, which is indistinguishable from the epoch
     * itself.
     */
    public static long getTime(String time) {
        if (time == null) {
            return 0;
        }

        String[] patterns;

        // The T/Z checks only pick a pattern family; order matters because SimpleDateFormat.parse
        // accepts a leading match and ignores trailing text, so longer patterns come first.
        if (time.contains("T") && time.contains("Z")) {
            patterns = new String[] {
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd'T'HHmmss.SSS'Z'",
                    "yyyyMMdd'T'HH:mm:ss.SSS'Z'",
                    "yyyyMMdd'T'HHmmss.SSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HHmmss'Z'",
                    "yyyyMMdd'T'HH:mm:ss'Z'",
                    "yyyyMMdd'T'HHmmss'Z'"
            };
        } else if (time.contains("T")) {
            patterns = new String[] {
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyy-MM-dd'T'HHmmss",
                    "yyyyMMdd'T'HH:mm:ss",
                    "yyyyMMdd'T'HHmmss",
                    "yyyy-MM-dd'T'HH:mm",
                    "yyyy-MM-dd'T'HHmm",
                    "yyyyMMdd'T'HH:mm",
                    "yyyyMMdd'T'HHmm"
            };

        } else if (time.contains("Z")) {
            patterns = new String[] {
                    "yyyy-MM-dd HH:mm:ss.SSS'Z'",
                    "yyyy.MM.dd HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd HH:mm:ss'ZZ'",
                    "yyyy-MM-dd HH:mm:ss'Z'",
                    "yyyy.MM.dd HH:mm:ss'Z'"
            };
        } else {
            patterns = new String[] {
                    "yyyy,MM,dd,HH,mm,ss",
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy.MM.dd HH:mm:ss",
                    "yyyy.MM.dd HH:mm",
                    "yyyyMMddHHmm",
                    "yyyy-MM-dd"
            };
        }

        // A new formatter per pattern avoids sharing SimpleDateFormat, which is not thread-safe.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = format.parse(time);

                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException e) {
                continue;
            }
        }

        return 0;
    }

    /**
     * Hours are not wrapped at 24, so 90061 gives "25:01:01"; negative input yields negative
     * fields.
     */
    public static String getTimeStringBySecs(long secs) {
        long minutes = secs / 60;
        long hours = minutes / 60;
        minutes = minutes % 60;
        long seconds = secs % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    // Caches one instance per pattern
    public static SimpleDateFormat newSimpleDateFormatUSLocale(String pattern) {
        SimpleDateFormat simpleDateFormat = null;
        synchronized (sSimpleDateFormatTable) {
            simpleDateFormat = sSimpleDateFormatTable.get(pattern);
            if (simpleDateFormat == null) {
                simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                sSimpleDateFormatTable.put(pattern, simpleDateFormat);
            }
        }
        return simpleDateFormat;
    }

    public static String systemFormatTime(Context context, long msecs) {
        try {
            // Zero is treated as "no time" and reported as a failure, so the epoch itself can
            // never be formatted here; the result is then null.
            if (context == null || msecs == 0) {
                throw new Exception("systemFormatTime failed");
            }

            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

            if (dateFormat == null || timeFormat == null) {
                throw new Exception("time format error");
            }

            return new StringBuilder().append(dateFormat.format(msecs)).append(" ")
                    .append(timeFormat.format(msecs)).toString();
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        }
    }

    /**
     * An unparsable string becomes 0 and is formatted as the epoch rather than returned unchanged;
     * the original string comes back only when formatting throws.
     */
    public static String systemFormatTime(Context context, String timeString) {
        try {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

            long msecs = getTime(timeString);

            return new StringBuilder().append(dateFormat.format(msecs)).append(" ")
                    .append(timeFormat.format(msecs)).toString();
        } catch (Exception e) {
            CLog.h(TAG, e);
            return timeString;
        }
    }

    private static final String TAG = CDateTime.class.getSimpleName();
    public static Hashtable<String, SimpleDateFormat> sSimpleDateFormatTable = new Hashtable<String, SimpleDateFormat>();
}
