package com.talnolio.javarebel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Utility class for miscellaneous calendar date and time operations.
 *
 */
public final class CalendarUtils {

  /**
   * Formats datetime
   */
  public static String formatDateTime(Calendar date) {
    if (date == null) {
      return null;
    } else {
      return DateFormats.format(date.getTime(), "yyyy-MM-dd HH:mm:ss");
    }
  }

  /**
   * Formats date
   */
  public static String formatDate(Calendar date) {
    if (date == null) {
      return null;
    } else {
      return DateFormats.format(date.getTime(), "yyyy-MM-dd");
    }
  }

  private static long differenceMillis(Calendar after, Calendar before) {
    long afterL = after.getTimeInMillis();
    long beforeL = before.getTimeInMillis();
    return afterL - beforeL;
  }

  /**
   * Difference between two calendars in whole days.
   */
  private static int differenceDays(Calendar after, Calendar before) {
    // Integer division truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1.
    // Spans beyond the int range wrap when cast.
    return (int) (differenceMillis(after, before) / (24 * 60 * 60 * 1000));
  }

  /**
   * Parses datetime in "yyyy-MM-dd HH:mm:ss" format, read as GMT.
   *
   * @param s
   *          Datetime string
   * @return Calendar object, or null if the string cannot be parsed
   */
  private static Calendar parseDateTime(String s) {
    if (s == null) {
      return null;
    }

    Calendar result = null;

    try {
      result = Calendar.getInstance();
      // Appending " GMT" lets the "z" pattern read the string as GMT rather than in the default
      // time zone.
      DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
      s += " GMT";
      result.setTime(f.parse(s));
    } catch (ParseException e) {
      // Unparsable input yields null instead of an exception.
      return null;
    }

    return result;
  }

  public static Calendar calendarFromMillis(long d) {
    // The result uses the default time zone and locale.
    Calendar result = Calendar.getInstance();
    result.setTimeInMillis(d);
    return result;
  }

  public static Calendar calendarFromMillis(Long d) {
    if (d == null) {
      return null;
    }
    return calendarFromMillis(d.longValue());
  }
}
