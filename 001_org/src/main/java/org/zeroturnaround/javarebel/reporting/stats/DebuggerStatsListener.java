package org.zeroturnaround.javarebel.reporting.stats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;

/**
 * Adds up the debugger counters the agent reports (keys {@code debugger.*}) in the preferences,
 * until {@link DebuggerUtil} has sent them with the stats.
 */
public class DebuggerStatsListener implements StatisticsCollector.ItemAddedListener {

  private static final Logger log = LoggerFactory.getLogger("Metrics-Debugger");

  private final Preferences prefs;

  public DebuggerStatsListener(Preferences prefs) {
    this.prefs = prefs;
  }

  public void itemAdded(String key, String value) {
    if (!key.startsWith(DebuggerUtil.PREFIX)) {
      log.error("Invalid key in DebuggerStatsListener: " + key + " with value: " + value);
      return;
    }
    prefs.put(key, Integer.toString(Integer.parseInt(prefs.get(key, "0")) + Integer.parseInt(value)));
  }

  public String getType() {
    return "debugger-metrics";
  }
}
