package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;

public class PreferencesReaderUtil {

  public static void fillMapIfPresent(Map<String, String> map, Preferences preferences, String key) {
    String value = preferences.get(key);
    if (value != null) {
      map.put(key, value);
    }
  }

  /** The preferences whose keys start with the prefix. */
  static Map<String, String> getValuesWithPrefix(Preferences preferences, final String prefix) {
    final List<String> keys = new ArrayList<String>();
    preferences.run(new PreferencesOperation() {
      @Override
      public void execute(Map<String, byte[]> currentMap) {
        for (String key : currentMap.keySet()) {
          if (key.startsWith(prefix)) {
            keys.add(key);
          }
        }
      }
    });
    Map<String, String> map = new HashMap<String, String>();
    for (String key : keys) {
      fillMapIfPresent(map, preferences, key);
    }
    return map;
  }
}
