package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/** How long after the first startup ("first-startup-time", see MixpanelMetrics) the first reload came. */
public class FirstReloadUtil {

  public static Map<String, String> createPropertiesForReloadMessage(MetricsStatistics statistics, Preferences preferences) {
    return createProperties(statistics, preferences);
  }

  public static Map<String, String> createPropertiesForStatsMessage(MetricsStatistics statistics, Preferences preferences) {
    return createProperties(statistics, preferences);
  }

  private static Map<String, String> createProperties(MetricsStatistics statistics, Preferences preferences) {
    Map<String, String> map = new HashMap<String, String>();
    String firstStartup = preferences.get("first-startup-time");
    long firstReload = statistics.getFirstSavedRedeploy();
    if (firstStartup != null && firstReload > 0L) {
      map.put("reload.first-after-startup-seconds", String.valueOf(Math.max(0L, firstReload - Long.parseLong(firstStartup)) / 1000));
    }
    return map;
  }
}
