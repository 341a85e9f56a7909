/*
 * Keeps two IDE startup preferences: the startup scenario the user picked, and a timestamp for the
 * first time those settings were visited while the license status was valid. Both are read and
 * written through the PreferencesWrapper singleton. Saving a scenario also tries to record that
 * timestamp, and hasVisitedIdeStartupSettingsWhileActivated only checks whether the timestamp
 * exists.
 */
package org.zeroturnaround.jrebel.client.preferences;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class PreferencesHelper {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PreferencesHelper.class);

  private static final String IDE_STARTUP_SCENARIO_TIMESTAMP = "ide.startup-scenario.visited-timestamp";

  public static enum StartupScenario {
    IDE("ide"),
    CLI("cli"),
    REMOTE("remote");

    /**
     * Lowercase text that is stored in the preference, rather than the enum constant's name.
     */
    final String name;

    private StartupScenario(String name) {
      this.name = name;
    }
  }

  public static void saveIdeStartupScenario(@NotNull final StartupScenario scenario) {
    StringPreference pref = PreferencesWrapper.getInstance().getStringPref("ide.startup-scenario", null);
    String currentValue = pref.getValue();
    // Calling equals on the scenario side works even when no value is stored yet (currentValue is
    // null), and an unchanged value is not written again.
    if (!scenario.name.equals(currentValue)) {
      log.trace("Old value of startup scenario is {}, setting it to {}", currentValue, scenario.name);
      pref.setValue(scenario.name);
    }
    // Runs even when the scenario did not change, so a later visit made after activation can still
    // record the timestamp.
    saveIdeStartupSettingsVisitedWhileActivated();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    LongPreference pref = PreferencesWrapper.getInstance().getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, null);
    // The timestamp is written at most once, so the first activated visit is the one kept.
    if (!pref.isPresent()) {
      LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
      // If no licensing status has been recorded yet (null), or it is not valid, the key stays
      // absent and a later call can still set it.
      if (licenseStatus != null && licenseStatus.isValid()) {
        log.debug("Storing fact that we've visited startup settings while activated");
        pref.setValue(System.currentTimeMillis());
      }
    }
  }

  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    // Only the key's presence counts; the stored time itself is never read.
    boolean result = PreferencesWrapper.getInstance().getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, null).isPresent();
    log.trace("Has visited startup settings: {}", result);
    return result;
  }


}
