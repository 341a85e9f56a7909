/*
 * STAND-IN (stubs/): JDeveloper's IDE preferences, kept in <ide.user.dir>/preferences.properties (default ~/.jdeveloper);
 * the stand-in host saves them when the Preferences dialog is closed with OK.
 */
package oracle.ide.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

public class Preferences implements PropertyStorage {

  private static Preferences preferences;

  private final Properties values = new Properties();

  public static synchronized Preferences getPreferences() {
    if (preferences == null) {
      preferences = new Preferences();
      if (file().isFile()) {
        try (InputStream in = new FileInputStream(file())) {
          preferences.values.load(in);
        }
        catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return preferences;
  }

  private static File file() {
    return new File(System.getProperty("ide.user.dir", System.getProperty("user.home") + "/.jdeveloper"), "preferences.properties");
  }

  @Override
  public HashStructure getProperties() {
    return new HashStructure(values, "");
  }

  public void save() throws IOException {
    file().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file())) {
      values.store(out, "JDeveloper stand-in preferences");
    }
  }
}
