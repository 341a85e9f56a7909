package org.zeroturnaround.javarebel.preferences;

import java.io.File;

public class PreferencesFactory {

  /** @return the preferences kept in <code>jrebel.prefs</code> of the given folder */
  public static Preferences getInstance(File dir) {
    return new PreferencesBridge(dir);
  }
}
