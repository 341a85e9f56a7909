package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/** The XRebel values ({@code xrebel.*} preferences) that go with the stats. */
public class XRebelUtil {

  public static Map<String, String> getXRebelStats(Preferences preferences) {
    return PreferencesReaderUtil.getValuesWithPrefix(preferences, "xrebel.");
  }
}
