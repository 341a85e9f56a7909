/*
 * Decides once per process, after the license status has settled, whether to ask the injected
 * NPSShower to display the NPS notification, and keeps show, close and count data in persistent
 * preferences. init needs Watcher to be initialized first and registers a license listener. The
 * first non-loading status removes that listener and runs initNPS, which checks the license and
 * then hands off to rescheduleShowing. rescheduleShowing checks the installation guid, the
 * never-again flag and NPSSender's timing rules before calling showNotification with a delay. The
 * UI reports back through onNotificationDisplayed, onNotificationClosed and onSubmit, which update
 * the values that later checks read.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.common.util.Clock;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.utils.PrettyPrint;

public final class NPSStartup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSStartup.class);

  private static final boolean usingTestStorage = RebelConf.useTestStorage();

  private static Watcher.Listener listener;

  private static NPSShower shower;

  /**
   * Makes init take effect only on its first call, so the shower and listener are set up once.
   */
  private static boolean initialized = false;

  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();

  /**
   * Not final and package-visible, so it can be replaced; every time stamp and period calculation
   * in this class reads from it.
   */
  static Clock CLOCK = new SystemClock();

  private static final LongPreference PREF_LAST_CLOSE_TIME =
      prefs.getLongPref("ide.nps.last-close-time", 0L);

  private static final LongPreference PREF_LAST_SHOW_TIME =
      prefs.getLongPref("ide.nps.last-show-time", 0L);

  private static final IntegerPreference PREF_SHOW_COUNT =
      prefs.getIntegerPref("ide.nps.show-count", 0);

  /**
   * Holds the period start, from NPSSender.getCurrentPeriodStart, at the time of the last count
   * increment; a mismatch with the current period means the stored count is stale.
   */
  private static final LongPreference PREF_SHOW_COUNT_PERIOD =
      prefs.getLongPref("ide.nps.show-count-period", 0L);

  public static final BooleanPreference PREF_NEVER_AGAIN_CLICKED =
      prefs.getBooleanPref("ide.nps.never-show-again-clicked", false);

  public interface NPSShower {
    void showNotification(long delay);
  }

  /**
   * NPSShower.showNotification(long delay) can be called
   * from this method if all requirements are met.
   */
  public static synchronized void init(NPSShower shower) {
    if (!Watcher.isInitialized()) {
      throw new IllegalStateException("Watcher is not yet initialized");
    }

    if (initialized) {
      log.debug("already initialized");
      return;
    }

    log.trace("init - using test storage: {}", usingTestStorage);

    NPSStartup.shower = shower;
    initialized = true;

    listener = new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus status) {
        log.debug("licenseStatusChanged() " + status);
        onLicenseStatusChanged(status);
      }
    };

    Watcher.listenForLicenseChange(listener);

    // Replays the status Watcher already knows, so a license that has already settled is handled
    // without waiting for a further change.
    LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
    if (lastKnownStatus != null) {
      listener.licenseStatusChanged(lastKnownStatus);
    }
  }

  public static synchronized void onNotificationDisplayed() {
    log.debug("onNotificationDisplayed");
    // These counters are only ever raised here, unlike PREF_SHOW_COUNT, which is cleared per
    // period, on close and on submit.
    prefs.getIntegerPref("nps.showing-count", 0).increment();
    prefs.getBooleanPref("nps.notification.shown", false).setValue(true);
    // The reset must come before the increment. For example, with a stored count of 2 from an
    // earlier period, a display now resets it to 0 and then raises it to 1, stamping the current
    // period.
    resetShowCountIfNotForCurrentPeriod();
    incrementShowCount();
    PREF_LAST_SHOW_TIME.setValue(CLOCK.currentTimeMillis());
    log.debug("show_count {}", PREF_SHOW_COUNT.getValue());
  }

  private static void resetShowCountIfNotForCurrentPeriod() {
    long now = CLOCK.currentTimeMillis();
    if (PREF_SHOW_COUNT_PERIOD.getValue() != NPSSender.getCurrentPeriodStart(now)) {
      PREF_SHOW_COUNT.setValue(0);
    }
  }

  private static void saveShowCountPeriod() {
    PREF_SHOW_COUNT_PERIOD.setValue(NPSSender.getCurrentPeriodStart(CLOCK.currentTimeMillis()));
  }

  private static void incrementShowCount() {
    PREF_SHOW_COUNT.increment();
    saveShowCountPeriod();
  }

  public static synchronized void onNotificationClosed() {
    int count = PREF_SHOW_COUNT.getValue();
    log.debug("onNotificationClosed. show_count {}", count);
    // Only after at least two displays in the period, and without the never-again flag, does a
    // close record the close time and zero the count; NPSSender.shouldShowForGuid later receives
    // that close time.
    if (count >= 2 && !PREF_NEVER_AGAIN_CLICKED.getValue()) {
      // user didn't respond, stop showing for next 6 months
      PREF_LAST_CLOSE_TIME.setValue(CLOCK.currentTimeMillis());
      PREF_SHOW_COUNT.setValue(0);
      log.debug("user doesn't respond, stop showing for 6 months");
    }
  }

  private static synchronized void onLicenseStatusChanged(LicensingStatus status) {
    if (status == null || status.isLoading()) {
      log.debug("Ignoring license status change");
      return;
    }
    // The listener is nulled after the first final status, so repeated callbacks do nothing and
    // initNPS runs at most once through this path.
    if (listener != null) {
      // next time not need to check for each status
      Watcher.removeLicenseChangeListener(listener);
      // final status is here
      initNPS(status);
      listener = null;
    }
  }

  private static boolean isDemoFlag() {
    return Boolean.getBoolean("rebel.nps.reschedule");
  }

  protected static boolean initNPS(LicensingStatus status) {
    // Unless the rebel.nps.reschedule system property is true, this requires a valid license
    // activated more than 24 hours ago; an age of exactly 24 hours is rejected.
    if (!isDemoFlag() && 
       (status == null || !status.isValid() || NPSSender.timeFromActivation(status) <= TimeAmount.hours(24).toMilliseconds())) {
      log.debug("not showing NPS because of license: " + status);
      return false;
    }
    return rescheduleShowing();
  }

  private static boolean rescheduleShowing() {
    log.debug("rescheduleShowing() ");
    String guid = prefs.getStringPref("jr_installation_guid", null).getValue();
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }

    if (PREF_NEVER_AGAIN_CLICKED.getValue()) {
      log.debug("Never show NPS notification has been clicked, so won't show. ");
      return false;
    }

    // The demo flag skips this timing check as well; otherwise the durations below are logged to
    // explain the refusal.
    if (!isDemoFlag() && !NPSSender.shouldShowForGuid(guid, PREF_LAST_CLOSE_TIME.getValue(), PREF_LAST_SHOW_TIME.getValue())) {
      log.debug("time since last show " + PrettyPrint.duration(CLOCK.currentTimeMillis() - PREF_LAST_SHOW_TIME.getValue()));
      log.debug("time since last close " + PrettyPrint.duration(CLOCK.currentTimeMillis() - PREF_LAST_CLOSE_TIME.getValue()));
      log.debug("time since last submit " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getLastSubmitTime()));

      return false;
    }

    // The delay depends on the subgroup NPSSender derives from the guid, and the demo flag
    // replaces it with zero.
    long rescheduleDelay = NPSSender.getRescheduleDelay(NPSSender.getSubGroup(guid));
    if (isDemoFlag()) {
      rescheduleDelay = 0L;
    }
    log.debug("scheduled notification after {}ms", rescheduleDelay);
    shower.showNotification(rescheduleDelay);
    return true;
  }

  private static long getLastSubmitTime() {
    return prefs.getLongPref("nps.time-submitted", 0L).getValue().longValue();
  }

  /**
   * Unlike onNotificationClosed, this records the close time and clears the count unconditionally,
   * so the same later timing check applies after a submission.
   */
  protected static void onSubmit() {
    PREF_LAST_CLOSE_TIME.setValue(CLOCK.currentTimeMillis());
    PREF_SHOW_COUNT.setValue(0);
  }

  protected static boolean isUsingTestStorage() {
    return usingTestStorage;
  }

}
