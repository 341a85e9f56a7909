package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class LongPreference extends PreferencesAdapter<Long> {

  public LongPreference(Preferences prefs, String key, Long defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  protected Long parse(String text) {
    try {
      return Long.valueOf(text);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public void setValue(long value) {
    setValue(Long.valueOf(value));
  }
}
