package org.zeroturnaround.jrebel.ide.common.utils;

public final class PrettyPrint {

  /** A duration for the log, e.g. "2d 3h 4m 5s" ("-" in front of a negative one). */
  public static String duration(long millis) {
    StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
    long seconds = Math.abs(millis) / 1000;
    long days = seconds / 86400;
    if (days > 0) {
      sb.append(days).append("d ");
    }
    if (seconds >= 3600) {
      sb.append(seconds / 3600 % 24).append("h ");
    }
    if (seconds >= 60) {
      sb.append(seconds / 60 % 60).append("m ");
    }
    return sb.append(seconds % 60).append("s").toString();
  }
}
