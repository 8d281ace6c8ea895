/*
 * Converts and formats times. Tick counts become Unix milliseconds and are printed in UTC with
 * patterns taken from string resources. The other helpers compare instants to the second, format
 * millisecond times in the device zone, format durations and add a stored clock drift to the
 * device time.
 */
package com.peltatix.android.proxycloud.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateFormatter {


    /**
     * Compares two times in UTC to second accuracy.
     *
     * @param millis1 the first time to compare
     * @param millis2 the second time to compare
     * @return true only if both times have the same year, month, day, hour, minute, and second
     */
    public static boolean isSameSecond(long millis1, long millis2) {
        // Both calendars use UTC, so the result does not depend on the device zone; 1000 and 1999
        // ms match, while 999 and 1000 ms do not.
        Calendar cal1 = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar cal2 = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal1.setTimeInMillis(millis1);
        cal2.setTimeInMillis(millis2);

        int year1 = cal1.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH) + 1; // zero indexed
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);
        int hour1 = cal1.get(Calendar.HOUR_OF_DAY);
        int minute1 = cal1.get(Calendar.MINUTE);
        int second1 = cal1.get(Calendar.SECOND);

        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH) + 1; // zero indexed
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);
        int hour2 = cal2.get(Calendar.HOUR_OF_DAY);
        int minute2 = cal2.get(Calendar.MINUTE);
        int second2 = cal2.get(Calendar.SECOND);

        return year1 == year2 && month1 == month2 && day1 == day2 && hour1 == hour2 && minute1 == minute2 && second1 == second2;
    }

    private static long ticksToMillis(long ticks) {
        // Subtracts a fixed offset, then divides by 10000, so 10000 ticks make one millisecond;
        // offset plus 25000 ticks gives 2 ms, because integer division drops the remainder.
        return (ticks - 621355968000000000L) / 10000L;
    }

    public static String formatDateLong(Context context, long timeTicks) {
        Resources r = context.getResources();
        // The instant is built from milliseconds and then moved to UTC, so the text does not
        // follow the device zone; the three formatters below differ only in the pattern resource
        // they use.
        return new DateTime(ticksToMillis(timeTicks)).withZone(DateTimeZone.UTC).toString(r.getString(R.string.date_format_2));
    }

    public static String formatDateMedium(Context context, long timeTicks) {
        Resources r = context.getResources();
        return new DateTime(ticksToMillis(timeTicks)).withZone(DateTimeZone.UTC).toString(r.getString(R.string.date_format_3));
    }

    public static String formatDate(Context context, long timeTicks) {
        Resources r = context.getResources();
        return new DateTime(ticksToMillis(timeTicks)).withZone(DateTimeZone.UTC).toString(r.getString(R.string.date_format));
    }

    public static String formatTime(Context context, long timeTicks) {
        Resources r = context.getResources();
        return new DateTime(ticksToMillis(timeTicks)).withZone(DateTimeZone.UTC).toString(r.getString(R.string.time_format));
    }

    private static String formatFull(Date date) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared, since
        // the class is not thread-safe; it uses the default locale and the default zone.
        SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy HH:mm:ss");
        return format.format(date);
    }

    public static int minutesBetween(long start, long end) {
        // Truncates toward zero, so 119999 ms gives 1; an end before the start gives a negative
        // count.
        return (int) TimeUnit.MILLISECONDS.toMinutes(end - start);
    }

    public static String formatDateTime(long timeMillis) {
        // Uses the device's default zone, unlike the tick formatters above, which print UTC.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return formatFull(calendar.getTime());
    }

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long millis) {
        // Hours do not wrap at 24 and minutes are padded to two digits: 93784000 ms (26 h 3 min 4
        // s) gives 26 hours and 1563 % 60 = 3 minutes, printed as "26:03".
        return String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % 60);
    }

    public static Date getServerTime(Context context) {
        // Adds the stored drift to the device clock, so a positive drift gives a later time.
        return new Date(System.currentTimeMillis() + PreferenceStore.getDriftTime(context));
    }
}
