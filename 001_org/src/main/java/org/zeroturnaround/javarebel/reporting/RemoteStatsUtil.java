/*
 * Gathers stored NPS survey and IDE-support preferences into a key-to-value map for a statistics
 * report, and clears them once the report is sent. In getStats, the NPS shown flag gates every NPS
 * entry, and a stored submission time also gates the score and showing details. The IDE-support
 * keys are each added on their own. notifyStatsSentSuccessfully then removes these keys, except
 * the total usage count, which stays stored.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferencesAdapter;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class RemoteStatsUtil {

  public static Map<String, Object> getStats(PreferenceAdapterFactory preferenceAdapter) {
    Map<String, Object> map = new HashMap<String, Object>();
    // The flag is put in the map only when it is true, so a false or missing flag adds no key.
    boolean isShown = preferenceAdapter.getBooleanPref("nps.notification.shown", false).getValue();
    if (isShown) {
      addValue(map, "nps.notification.shown", isShown);
      LongPreference timeSubmitted = preferenceAdapter.getLongPref("nps.time-submitted", 0L);
      if (timeSubmitted.isPresent()) {
        // The stored long is sent as a UTC time string rather than as a raw number.
        addValue(map, "nps.time-submitted", StatisticsMessage.toUtcTimeString(timeSubmitted.getValue()));
        addIfPresent(map, preferenceAdapter.getIntegerPref("nps.score", -1));
        addIfPresent(map, preferenceAdapter.getIntegerPref("nps.showing-time", -1));
        addIfPresent(map, preferenceAdapter.getIntegerPref("nps.showing-count", -1));
      }
    }

    addIfPresent(map, preferenceAdapter.getStringPref("ide-support.send-time", null));
    addIfPresent(map, preferenceAdapter.getBooleanPref("ide-support.send-result", null));
    addIfPresent(map, preferenceAdapter.getStringPref("ide-support.issue", null));
    addIfPresent(map, preferenceAdapter.getIntegerPref("ide-support.zip-size-kb", null));
    addIfPresent(map, preferenceAdapter.getIntegerPref("ide-support.total-usage-count", null));

    return map;
  }

  public static void notifyStatsSentSuccessfully(Preferences preferences) {
    preferences.remove("nps.showing-count");
    preferences.remove("nps.time-submitted");
    preferences.remove("nps.notification.shown");
    preferences.remove("nps.score");
    preferences.remove("nps.showing-time");

    preferences.remove("ide-support.send-time");
    preferences.remove("ide-support.send-result");
    preferences.remove("ide-support.issue");
    preferences.remove("ide-support.zip-size-kb");
  }

  /**
   * Adds the adapter's key and value only when the adapter reports the preference present, so an
   * absent one leaves no entry.
   */
  private static void addIfPresent(Map<String, Object> map, PreferencesAdapter<?> pref) {
    if (pref.isPresent()) {
      addValue(map, pref.getKey(), pref.getValue());
    }
  }

  private static void addValue(Map<String, Object> map, String key, Object value) {
    map.put(key, value);
  }
}
