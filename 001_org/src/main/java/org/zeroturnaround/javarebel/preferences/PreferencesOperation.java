package org.zeroturnaround.javarebel.preferences;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * A change of several preferences at once. Override either shape of <code>execute</code>: the raw bytes
 * or the text view of the values.
 */
public abstract class PreferencesOperation {

  public void execute(Map<String, byte[]> currentMap) {
    execute(new PreferencesMap(currentMap));
  }

  public void execute(PreferencesMap currentMap) {
  }

  /** The values as text. */
  public static class PreferencesMap {

    private static final Charset ENCODING = Charset.forName(FileStore.STORE_ENCODING);

    private final Map<String, byte[]> map;

    PreferencesMap(Map<String, byte[]> map) {
      this.map = map;
    }

    public String get(String key) {
      byte[] value = map.get(key);
      return value == null ? null : new String(value, ENCODING);
    }

    public void put(String key, String value) {
      map.put(key, value == null ? null : value.getBytes(ENCODING));
    }
  }
}
