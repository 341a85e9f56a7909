package org.zeroturnaround.javarebel.reporting;

import java.util.Locale;

public class StatisticsNormalizationUtil {

  /** The major Java version: "1.8.0_292" gives "8", "17.0.2" gives "17". */
  public static String normalizeJavaMajor(String javaVersion) {
    if (javaVersion == null) {
      return null;
    }
    String[] parts = javaVersion.split("[._\\-+]");
    return "1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0];
  }

  public static String normalizeIdeName(String ide) {
    return ide == null ? null : ide.trim().toLowerCase(Locale.US);
  }
}
