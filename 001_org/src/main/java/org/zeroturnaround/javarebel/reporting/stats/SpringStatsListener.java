/*
 * Records Spring bean statistics in a Preferences store as they arrive through the collector's
 * item-added callback. Each incoming value is parsed as an integer, merged with the stored value
 * for the same key, and written back as a string. clearValues and getSpringStats work on the same
 * six counter keys.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class SpringStatsListener implements StatisticsCollector.ItemAddedListener {

  private static final String SINGLETON_COUNT_KEY = "frameworks.spring-beans.count-singleton";
  private static final String SINGLETON_RELOAD_KEY = "frameworks.spring-beans.count-singleton-reloaded";
  private static final String SINGLETON_RECONFIGURED_KEY = "frameworks.spring-beans.count-singleton-reconfigured";

  private static final String NON_SINGLETON_COUNT_KEY = "frameworks.spring-beans.count-non-singleton";
  private static final String NON_SINGLETON_RELOAD_KEY = "frameworks.spring-beans.count-non-singleton-reloaded";
  private static final String NON_SINGLETON_RECONFIGURED_KEY = "frameworks.spring-beans.count-non-singleton-reconfigured";

  private static final Logger log = LoggerFactory.getLogger("Metrics-Spring");


  private final Preferences prefs;

  public SpringStatsListener(Preferences prefs) {
    this.prefs = prefs;
  }

  public void itemAdded(String key, String value) {
    // Keys outside this prefix are logged and dropped without touching prefs. Any key under the
    // prefix is accepted, including ones not among the six constants, which are summed but not
    // read back or removed.
    if (!key.startsWith("frameworks.spring-beans.")) {
      log.error("Invalid key in SpringStatsListener: " + key + " with value: " + value);
      return;
    }

    // A non-numeric value throws NumberFormatException here, before anything is written.
    int newValue = Integer.parseInt(value);
    int old = getOldValue(key);

    // Singleton and non-singleton counts keep the highest value seen;
    // reloaded and reconfigured counts are accumulated.
    if (key.equals(SINGLETON_COUNT_KEY) || key.equals(NON_SINGLETON_COUNT_KEY)) {
      // With 12 stored, an incoming 9 returns without writing, while an incoming 15 stores 15.
      if (old > newValue) return;
    } else {
      // With 3 reloads stored, an incoming 2 stores 5.
      newValue += old;
    }
    prefs.put(key, Integer.toString(newValue));
  }

  private int getOldValue(String key) {
    String value = prefs.get(key);
    // A missing key counts as 0, so under both rules the first value for a key is stored
    // unchanged.
    if (value == null)
      return 0;

    return Integer.parseInt(value);
  }

  public String getType() {
    return "spring-metrics";
  }

  /**
   * After this, the next itemAdded for each counter starts from 0.
   */
  public static void clearValues(Preferences preferences) {
    preferences.remove(SINGLETON_COUNT_KEY);
    preferences.remove(SINGLETON_RECONFIGURED_KEY);
    preferences.remove(SINGLETON_RELOAD_KEY);
    preferences.remove(NON_SINGLETON_COUNT_KEY);
    preferences.remove(NON_SINGLETON_RECONFIGURED_KEY);
    preferences.remove(NON_SINGLETON_RELOAD_KEY);
  }

  /**
   * Builds a new map on each call from the same six keys, via PreferencesReaderUtil.
   */
  public static Map<String, String> getSpringStats(Preferences preferences) {
    Map<String, String> map = new HashMap<String, String>();
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, SINGLETON_COUNT_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, SINGLETON_RELOAD_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, SINGLETON_RECONFIGURED_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, NON_SINGLETON_COUNT_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, NON_SINGLETON_RELOAD_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, NON_SINGLETON_RECONFIGURED_KEY);
    return map;
  }

}
