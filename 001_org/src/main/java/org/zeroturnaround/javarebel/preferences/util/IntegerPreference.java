package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class IntegerPreference extends PreferencesAdapter<Integer> {

  public IntegerPreference(Preferences prefs, String key, Integer defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  protected Integer parse(String text) {
    try {
      return Integer.valueOf(text);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public void setValue(int value) {
    setValue(Integer.valueOf(value));
  }

  /** Adds one to the value (the default, or 0 without one). */
  public void increment() {
    Integer value = getValue();
    setValue(value == null ? 1 : value + 1);
  }
}
