/*
 * Formats Date values as text in fixed patterns and checks a date's calendar fields; format
 * creates a new SimpleDateFormat on each call, in the default time zone, and returns null for a
 * null date, while the other formatters pass their pattern constant to it.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateFormats {

  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String DATE_TIME_MINUTES_FORMAT = "yyyy-MM-dd HH:mm";

  private static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private static String formatDateTimeMinutes(Date date) {
    return format(date, DATE_TIME_MINUTES_FORMAT);
  }

  public static String formatDate(Date date) {
    return format(date, DATE_FORMAT);
  }

  public static String format(Date date, String format) {
    if (date != null) {
      SimpleDateFormat f = new SimpleDateFormat(format);
      return f.format(date);
    }
    return null;
  }

  private static boolean isSameDay(Date date, int year, int monthOfYear, int dayOfMonth) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // The month is zero-based, as Calendar.MONTH is, so January must be passed as 0.
    if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == monthOfYear && cal.get(Calendar.DATE) == dayOfMonth) {
      return true;
    }
    return false;
  }

}
