package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class BooleanPreference extends PreferencesAdapter<Boolean> {

  public BooleanPreference(Preferences prefs, String key, Boolean defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  protected Boolean parse(String text) {
    return Boolean.valueOf(text);
  }

  public void setValue(boolean value) {
    setValue(Boolean.valueOf(value));
  }
}
