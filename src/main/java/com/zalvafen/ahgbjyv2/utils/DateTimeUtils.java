/*
 * Static helpers that parse and format dates and durations. Every method builds a new
 * SimpleDateFormat, so no formatter state is shared between threads, and parsing uses the device's
 * default time zone. The private parse tries the full date-time pattern first, then the date-only
 * one, and serves both compareNow and formatdt.
 */
package com.zalvafen.ahgbjyv2.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具：日期比较、秒数与"HH:mm:ss"互转
 */
public class DateTimeUtils {

    /**
     * true when time is after begin.
     */
    public static boolean belongCalendar(Date time, Date begin) {
        return time.after(begin);
    }

    /**
     * true when time lies strictly between begin and end.
     */
    public static boolean belongCalendar(Date time, Date begin, Date end) {
        // Both ends are exclusive: a time equal to begin or to end gives false.
        return time.after(begin) && time.before(end);
    }

    /**
     * true when the date ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") is still in the future.
     */
    public static boolean compareNow(String date) {
        Date d = parse(date);
        return d != null && d.after(new Date());
    }

    //秒 -> "x分x秒"
    public static String tozhTime(int second) {
        if (second >= 3600) {
            // Example: 3725 gives "1时2分5秒"; below 3600, 125 gives "2分5秒".
            return second / 3600 + "时" + second % 3600 / 60 + "分" + second % 60 + "秒";
        }
        return second / 60 + "分" + second % 60 + "秒";
    }

    /**
     * Seconds as text, e.g. "3725", become "01:02:05". Text that is not a number is returned as
     * it is, null as "".
     */
    public static String formattime(String seconds) {
        if (seconds == null) return "";
        try {
            // The fraction is dropped, so "3725.9" also gives "01:02:05".
            return totime((long) Double.parseDouble(seconds.trim()));
        } catch (NumberFormatException e) {
            return seconds;
        }
    }

    //秒 -> "HH:mm:ss"
    public static String totime(long second) {
        // Hours are not wrapped at 24: 360000 seconds gives "100:00:00".
        return String.format("%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
    }

    //"HH:mm:ss" / "mm:ss" / "ss" -> 秒
    public static int tosecond(String time) {
        int sec = 0;
        for (String part : time.trim().split(":")) {
            // Each part shifts the running total up by 60, so "01:02:05" gives (1*60+2)*60+5 =
            // 3725; a part that is not a number throws NumberFormatException.
            sec = sec * 60 + Integer.parseInt(part.trim());
        }
        return sec;
    }

    /**
     * Reformats a date string ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or epoch milliseconds) with
     * pattern. Anything else is returned unchanged.
     */
    public static String formatdt(String date, String pattern) {
        if (date == null) return "";
        Date d;
        // Ten or more digits are read as epoch milliseconds; shorter digit strings go through
        // parse, fail both patterns and come back unchanged.
        if (date.matches("\\d{10,}")) {
            d = new Date(Long.parseLong(date));
        } else {
            d = parse(date);
        }
        return d == null ? date : new SimpleDateFormat(pattern).format(d);
    }

    public static String parseDateTime(String dateString, String originalFormat, String outputFormat) {
        try {
            Date date = new SimpleDateFormat(originalFormat).parse(dateString);
            return new SimpleDateFormat(outputFormat).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // A format mismatch returns the input unchanged; a malformed pattern is not caught and
            // throws IllegalArgumentException.
            return dateString;
        }
    }

    private static Date parse(String date) {
        if (date == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(date);
            } catch (ParseException e1) {
                return null;
            }
        }
    }
}
