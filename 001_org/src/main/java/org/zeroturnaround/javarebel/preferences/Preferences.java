package org.zeroturnaround.javarebel.preferences;

/**
 * JRebel preferences: a key-value store shared by the JRebel processes of a user.
 */
public interface Preferences {

  void put(String key, String value);

  void putBytes(String key, byte[] value);

  void remove(String key);

  /** While writing is disabled, every change is ignored. */
  void setWritingEnabled(boolean isEnabled);

  String get(String key);

  String get(String key, String defaultValue);

  byte[] getBytes(String key);

  byte[] getBytes(String key, byte[] defaultValue);

  void clear();

  /** Runs the operation on the current values, which it may change, under the store's lock. */
  void run(PreferencesOperation operation);
}
