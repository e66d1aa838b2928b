package com.misalor.nuts.thingstv.epg;

import android.content.Context;
import android.text.format.DateFormat;

import com.lge.lms.things.model.ThingsFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Time frame and sizes of the programme guide. The guide shows TABLE_HOURS hours from the start of
 * the hour in which it was opened; a programme is as wide as its share of hourWidth per hour.
 */
public class EPGUtils {
    public static final int TABLE_HOURS = 24;
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * 0 means the time frame has not been set; getTableStartTime then starts it from now.
     */
    private static long tableStartTime;

    /** Starts the guide's time frame at the hour that holds now. */
    public static void initTableTime(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // For example, 14:37:12.500 becomes 14:00:00.000 in the device's time zone.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        tableStartTime = calendar.getTimeInMillis();
    }

    public static long getTableStartTime() {
        if (tableStartTime == 0) {
            initTableTime(System.currentTimeMillis());
        }
        return tableStartTime;
    }

    public static long getTableEndTime() {
        // 24 hours after the start, which is 86400000 ms.
        return getTableStartTime() + TABLE_HOURS * HOUR;
    }

    public static int calculateProgramWidth(long duration, int hourWidth) {
        // The product is taken in long before dividing, and the result is cut down to whole
        // pixels. For example, 90 minutes at 300 px per hour is 5400000 * 300 / 3600000 = 450.
        return (int) (duration * hourWidth / HOUR);
    }

    /** The time of day in the user's 12 or 24 hour format, as the guide's time line shows it. */
    public static String makeStringToTime(Context context, Calendar calendar) {
        Locale locale = context.getResources().getConfiguration().locale;
        String pattern = DateFormat.is24HourFormat(context) ? EPGTimeLineXItem.TIME_PATTERN_24 : EPGTimeLineXItem.TIME_PATTERN_12;
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, pattern), locale).format(calendar.getTime());
    }

    /**
     * Digital channels (DTV, HDTV) first, then analogue and others, then radio; the TV's order is
     * kept within each group. A null list gives an empty one.
     */
    public static List<ThingsFeature.ChannelValue> sortChannelByType(List<ThingsFeature.ChannelValue> channels) {
        List<ThingsFeature.ChannelValue> sorted = new ArrayList<>();
        if (channels != null) {
            sorted.addAll(channels);
        }
        // Collections.sort is stable, which is what keeps the TV's order within each group.
        Collections.sort(sorted, (a, b) -> Integer.compare(typeRank(a.getChannelType()), typeRank(b.getChannelType())));
        return sorted;
    }

    private static int typeRank(String type) {
        if ("DTV".equals(type) || "HDTV".equals(type)) {
            return 0;
        }
        if ("Radio".equals(type)) {
            return 2;
        }
        // Any other type, null included, ranks between digital and radio.
        return 1;
    }
}
