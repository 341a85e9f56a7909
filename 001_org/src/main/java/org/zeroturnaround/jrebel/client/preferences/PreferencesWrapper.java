/*
 * Gives the shared preference adapter factory a single Preferences store, opened from the user's
 * home directory.
 */
package org.zeroturnaround.jrebel.client.preferences;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class PreferencesWrapper extends PreferenceAdapterFactory {

  private static PreferencesWrapper instance;
  /**
   * Created once when the class initializes and returned to the single instance.
   */
  private static Preferences prefs = PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());


  /**
   * Lazily creates the singleton; synchronized so concurrent first calls cannot create two
   * instances.
   */
  public static synchronized PreferencesWrapper getInstance() {
    if (instance == null)
      instance = new PreferencesWrapper();
    return instance;
  }

  @Override
  public Preferences getPrefs() {
    return prefs;
  }
}
