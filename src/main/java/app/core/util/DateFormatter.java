/*
 * Formats dates for lists using the device's locale and 12/24-hour setting: a time for today, a
 * date otherwise, and elapsed times as clock text.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Compared in the device's default time zone, whatever zone the formatters use.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // A null zone leaves the formatter on its default zone.
        if (timeZone != null)
            format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        if (timeZone != null)
            format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** Today's dates as a time, others as a date. */
    public static String format(Context context, Date date, TimeZone timeZone) {
        if (date == null)
            return "";
        return isSameDay(date, new Date()) ? formatTime(context, date, timeZone) : formatDate(context, date, timeZone);
    }

    public static String formatDuration(long durationMs) {
        // Milliseconds are truncated to whole seconds: 65000 gives 01:05, and 3723000 gives
        // 1:02:03.
        return DateUtils.formatElapsedTime(durationMs / 1000);
    }
}
