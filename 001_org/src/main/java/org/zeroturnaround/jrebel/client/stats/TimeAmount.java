package org.zeroturnaround.jrebel.client.stats;

import java.util.concurrent.TimeUnit;

/**
 * An amount of time.
 */
public class TimeAmount {

  private final long milliseconds;

  private TimeAmount(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  public static TimeAmount days(long days) {
    return new TimeAmount(TimeUnit.DAYS.toMillis(days));
  }

  public static TimeAmount hours(int hours) {
    return new TimeAmount(TimeUnit.HOURS.toMillis(hours));
  }

  public static TimeAmount minutes(int minutes) {
    return new TimeAmount(TimeUnit.MINUTES.toMillis(minutes));
  }

  public static TimeAmount seconds(int seconds) {
    return new TimeAmount(TimeUnit.SECONDS.toMillis(seconds));
  }

  public static TimeAmount milliseconds(long milliseconds) {
    return new TimeAmount(milliseconds);
  }

  public long toMilliseconds() {
    return milliseconds;
  }

  public long toDays() {
    return TimeUnit.MILLISECONDS.toDays(milliseconds);
  }
}
