package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class StringPreference extends PreferencesAdapter<String> {

  public StringPreference(Preferences prefs, String key, String defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  protected String parse(String text) {
    return text;
  }
}
