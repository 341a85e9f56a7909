package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * The evaluation period of an evaluation licence on this machine: it starts when such a licence is first
 * used here (the start is kept in the preference store) and lasts {@link #EVALUATION_DAYS} days.
 */
public final class EvaluationPeriod {

  public static final int EVALUATION_DAYS = 14;

  /** @return the start, recorded now if this machine has none */
  public static Calendar getStartDate() {
    Object data = LicenseStore.getEvaluationData();
    if (data == null) {
      data = String.valueOf(System.currentTimeMillis());
      LicenseStore.setEvaluationData((String) data);
    }
    return CalendarUtils.calendarFromMillis(Long.parseLong(data.toString()));
  }

  /** @return the end, or null if no evaluation started here */
  public static Calendar getEndDate() {
    Object data = LicenseStore.getEvaluationData();
    if (data == null) {
      return null;
    }
    Calendar end = CalendarUtils.calendarFromMillis(Long.parseLong(data.toString()));
    end.add(Calendar.DAY_OF_MONTH, EVALUATION_DAYS);
    return end;
  }
}
