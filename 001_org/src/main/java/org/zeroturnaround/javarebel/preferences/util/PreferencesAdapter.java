package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * A typed view of one preference, stored as text under its key.
 */
public abstract class PreferencesAdapter<T> {

  protected final Preferences prefs;
  private final String key;
  private final T defaultValue;

  protected PreferencesAdapter(Preferences prefs, String key, T defaultValue) {
    this.prefs = prefs;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  /** @return the value of the stored text, or null if it is not one */
  protected abstract T parse(String text);

  public String getKey() {
    return key;
  }

  public boolean isPresent() {
    return prefs.get(key) != null;
  }

  /** @return the stored value, else the default */
  public T getValue() {
    String text = prefs.get(key);
    T value = text == null ? null : parse(text.trim());
    return value == null ? defaultValue : value;
  }

  public void setValue(T value) {
    prefs.put(key, value == null ? null : String.valueOf(value));
  }

  @Override
  public String toString() {
    return key + "=" + getValue();
  }
}
