/*
 * Decides whether to schedule a one-time info notification that points users to the support
 * dialog, and tracks how often it has been shown. show() builds a fresh instance whose integer and
 * long preference handles hold the show count and the last-shown time. shouldSuppressNotification
 * checks these together with two boolean preferences, once before scheduling and again through the
 * notification's condition. A SHOWN event increments the count and records the time, and
 * recordSupportDialogOpened sets a flag that makes later checks suppress.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class SupportDialogOnboardingNotifier {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);

  public static final String PREF_IDE_SUPPORT_DIALOG_OPENED = "ide-support.dialog-opened";
  public static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED = "ide-support.onboarding-notification-clicked";
  static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN = "ide-support.onboarding-notification-nr-times-shown";
  static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN = "ide-support.onboarding-notification-last-time-shown";

  /**
   * The onboarding notification is shown at most twice, at least 14 days
   * apart.
   */
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN = 2;
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW = 14;

  /**
   * Number of times the notification has been shown, 0 by default; shouldSuppressNotification
   * compares it against the maximum of 2.
   */
  private final IntegerPreference nrTimesSupportDialogNotificationShownPref = PreferencesWrapper.getInstance().getIntegerPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN, 0);
  /**
   * Epoch milliseconds of the last show. The default of 0 lets the first elapsed-time check pass,
   * since that gap is far more than 14 days.
   */
  private final LongPreference lastTimeSupportDialogNotificationShownPref = PreferencesWrapper.getInstance().getLongPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN, 0);

  SupportDialogOnboardingNotifier() {
  }

  public static void show() {
    new SupportDialogOnboardingNotifier().showSupportDialogOnboardingNotification();
  }

  private void showSupportDialogOnboardingNotification() {
    if (shouldSuppressNotification()) {
      return;
    }
    // Boolean.getBoolean reads a system property, so setting
    // rebel.ide.test.fast_support_notification to true cuts the delay from one hour to five
    // seconds.
    long showDelay = TimeUnit.HOURS.toMillis(1); // 1 hour
    if (Boolean.getBoolean("rebel.ide.test.fast_support_notification")) {
      showDelay = TimeUnit.SECONDS.toMillis(5); // 5 seconds
    }
    String title = "Need help with JRebel?";
    String body = "Issues with JRebel? Get in touch using <b>Help > JRebel > Submit a Support Ticket</b>."
      + "<br><br><a href=\"openSupportDialog\">Open the dialog now</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"dismissSupportDialogOnboarding\">Stop bothering me</a>";
    UserNotifications.getInstance()
      .startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
      .setDelayBeforeFirstShow(showDelay)
      .setMessage(new HtmlMessageProducer(title, body))
      .addStateListener(new UserNotificationEventListener() {
        @Override
        public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
          // Counting happens on the SHOWN event rather than at send time, so a notification
          // dropped by its condition is not counted toward the two shows.
          if (NotificationEvent.SHOWN.equals(event)) {
            nrTimesSupportDialogNotificationShownPref.increment();
            lastTimeSupportDialogNotificationShownPref.setValue(System.currentTimeMillis());
          }
        }
      })
      .setCondition(new UserNotificationCondition() {
        @Override
        public boolean isNotificationValid(UserNotifications source, Notification notification) {
          // Running the full suppression check again at validity time picks up a click or an
          // opened dialog recorded after scheduling.
          return !shouldSuppressNotification();
        }
      }).send();
  }

  //@formatter:off
  boolean shouldSuppressNotification() {
    final BooleanPreference hasClickedSupportDialogNotificationPref = PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED, false);
    final BooleanPreference hasOpenedSupportDialogPref = PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_DIALOG_OPENED, false);

    // Checks run in order (clicked, show count, time since last show, dialog opened), and the
    // first that holds suppresses. Example: a single show 10 days ago gives 10 < 14 and
    // suppresses; at 15 days the check passes.
    if (hasClickedSupportDialogNotificationPref.getValue()) {
      log.trace("The onboarding notification has been clicked already, skipping...");
      return true;
    }
    if (nrTimesSupportDialogNotificationShownPref.getValue() >= IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN) {
      log.trace("The onboarding notification has been shown twice already, skipping...");
      return true;
    }
    if ((System.currentTimeMillis() - lastTimeSupportDialogNotificationShownPref.getValue()) < TimeUnit.DAYS.toMillis(IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW)) {
      log.trace("Showed the onboarding notification less than 2 weeks ago, skipping...");
      return true;
    }
    if (hasOpenedSupportDialogPref.getValue()) {
      log.trace("The Support Dialog has been opened already, skipping...");
      return true;
    }

    log.trace("Scheduling onboarding notification.");
    return false;
  }
  //@formatter:on

  public static void recordSupportDialogOpened() {
    log.trace("Support Dialog opened, must not show onboarding notification anymore...");
    // From now on the last check in shouldSuppressNotification returns true.
    PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_DIALOG_OPENED, false).setValue(true);
  }

}
