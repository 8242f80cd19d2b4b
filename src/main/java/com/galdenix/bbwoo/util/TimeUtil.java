/*
 * Text becomes a Date through the private parse, and a Date becomes text through getFormatTime.
 * Both lock the format object itself, so other code using the public formats has to lock that same
 * object. A failed parse gives null, which each caller turns into the input text, an empty string
 * or false.
 */
package com.galdenix.bbwoo.util;

import android.content.Context;

import com.galdenix.bbwoo.BBWooApp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formats of the app. Every format here uses the device's time zone; times from the servers
 * are epoch values or GMT text and are converted on the way in. Stored message times are in
 * stdFullSdf. The shared formats are locked while used here, since the IM threads use them too.
 */
public class TimeUtil {
    /** Birthdays written with slashes. */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /** Dates: birthdays, the date picker and per-day keys. */
    public static final SimpleDateFormat stdSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /** Message and match times as stored. */
    public static final SimpleDateFormat stdFullSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Moment, comment and notification times as shown. */
    public static final SimpleDateFormat stdPartSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /** The day sent with friend and block checks. */
    public static final SimpleDateFormat stdSimple = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /** Chat time of a message sent today. */
    public static final SimpleDateFormat msgTimeSdf = new SimpleDateFormat("HH:mm", Locale.US);
    /** Chat time of an older message. */
    public static final SimpleDateFormat msgTimeFullSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /** The IM server's history times: stdFullSdf's pattern, in GMT. */
    private static final SimpleDateFormat gmtSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        // The static block runs when the class loads, before any method can reach gmtSdf. The zone
        // is set on this private instance only; stdFullSdf stays in the device zone.
        gmtSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static String getFormatTime(Date date, SimpleDateFormat format) {
        synchronized (format) {
            return format.format(date);
        }
    }

    public static String fromTimestamp(long millis, SimpleDateFormat format) {
        return getFormatTime(new Date(millis), format);
    }

    /**
     * The servers' epoch times count from UTC, so they are shown like any other time.
     */
    public static String utcTimeFormat(long millis, SimpleDateFormat format) {
        return fromTimestamp(millis, format);
    }

    /**
     * A GMT time text from the IM server in stdFullSdf; the text itself if it does not parse.
     */
    public static String formatGMTTime(String gmtTime) {
        // The parsed instant is rewritten in the device zone: 12:00:00 GMT becomes 14:00:00 on a
        // device two hours ahead, and the date can move near midnight.
        Date date = parse(gmtTime, gmtSdf);
        return date == null ? gmtTime : getFormatTime(date, stdFullSdf);
    }

    /**
     * Epoch milliseconds from the IM server in stdFullSdf.
     */
    public static String formatGMTTime(long millis) {
        return fromTimestamp(millis, stdFullSdf);
    }

    /**
     * Rewrites time from one format to another; the text itself if it does not parse.
     */
    public static String timeFormat(String time, SimpleDateFormat from, SimpleDateFormat to) {
        Date date = parse(time, from);
        return date == null ? time : getFormatTime(date, to);
    }

    /**
     * A stored time for the contact list: the time of day for today, otherwise the date, both in
     * the user's own style. Empty when the time does not parse.
     */
    public static String getSimpleTime(Context context, String time) {
        Date date = parseTimeString(time);
        if (date == null) {
            return "";
        }
        // getTimeFormat follows the user's 12- or 24-hour setting and getDateFormat the locale's
        // short date order. "Today" is judged by isSameDate against the current moment.
        DateFormat format = isSameDate(new Date(), date) ? android.text.format.DateFormat.getTimeFormat(context)
                : android.text.format.DateFormat.getDateFormat(context);
        return format.format(date);
    }

    /**
     * Voice length in whole seconds, rounded up, as sent in voice_length.
     */
    public static String calcVoiceLength(long millis) {
        // Adding 999 before the integer division rounds any partial second up: 1 ms and 1000 ms
        // both give "1", 1001 ms gives "2", and 0 gives "0".
        return String.valueOf((millis + 999) / 1000);
    }

    /**
     * Parses a stored stdFullSdf time; null when it is null or does not parse.
     */
    public static Date parseTimeString(String time) {
        return parse(time, stdFullSdf);
    }

    public static boolean isSameDate(Date date1, Date date2) {
        // Both calendars use the default zone, so the comparison is by local day. YEAR is compared
        // along with DAY_OF_YEAR, so the same day number in two different years does not match.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when both stored times parse and lie less than intervalMillis apart.
     */
    public static boolean isInTimeInterval(String time1, String time2, int intervalMillis) {
        Date d1 = parseTimeString(time1);
        Date d2 = parseTimeString(time2);
        // The bound is strict: two times exactly intervalMillis apart give false. The absolute
        // value makes the argument order irrelevant.
        return d1 != null && d2 != null && Math.abs(d1.getTime() - d2.getTime()) < intervalMillis;
    }

    /**
     * True when at least the given number of days passed since the notification tip was last
     * shown (flags/show_notification_tip), or it never was.
     */
    public static boolean isMoreDays(int days) {
        long shown = BBWooApp.getSharedPrefUtil().getLongData("flags", "show_notification_tip");
        // A missing key reads as 0L, so the elapsed time is the whole epoch and the result is
        // true. The 24L makes the product long: 30 days is 2,592,000,000 ms, more than an int
        // holds.
        return System.currentTimeMillis() - shown >= days * 24L * 60 * 60 * 1000;
    }

    /**
     * December 24 to 26.
     */
    public static boolean isChristmas() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from zero, so the DECEMBER constant is compared rather than a
        // month number.
        return now.get(Calendar.MONTH) == Calendar.DECEMBER && day >= 24 && day <= 26;
    }

    private static Date parse(String time, SimpleDateFormat format) {
        if (time == null) {
            return null;
        }
        try {
            // The lock sits inside the try, so a ParseException releases it before it becomes
            // null. DateFormat.parse(String) reads from the start and need not consume the whole
            // text.
            synchronized (format) {
                return format.parse(time);
            }
        } catch (ParseException e) {
            return null;
        }
    }
}
