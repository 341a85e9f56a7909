package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/** The debugger counters (written by {@code DebuggerStatsListener}) that go with the stats. */
public class DebuggerUtil {

  public static final String PREFIX = "debugger.";

  public static Map<String, String> getDebuggerStats(Preferences preferences) {
    return PreferencesReaderUtil.getValuesWithPrefix(preferences, PREFIX);
  }

  public static void notifyStatsSentSuccessfully(Preferences preferences) {
    for (String key : getDebuggerStats(preferences).keySet()) {
      preferences.remove(key);
    }
  }
}
