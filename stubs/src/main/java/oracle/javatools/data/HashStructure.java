/*
 * STAND-IN (stubs/): JDeveloper's settings tree, here a view on flat properties under a key prefix ("dataKey/name").
 */
package oracle.javatools.data;

import java.util.Properties;

public class HashStructure {

  private final Properties values;
  private final String prefix;

  public HashStructure(Properties values, String prefix) {
    this.values = values;
    this.prefix = prefix;
  }

  HashStructure child(String key) {
    return new HashStructure(values, prefix + key + "/");
  }

  public String getString(String key, String defaultValue) {
    return values.getProperty(prefix + key, defaultValue);
  }

  public void putString(String key, String value) {
    values.setProperty(prefix + key, value);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
  }

  public void putBoolean(String key, boolean value) {
    putString(key, String.valueOf(value));
  }
}
