/*
 * Turns license status changes and finished activations into IDE licensing notifications. The init
 * overloads create one shared instance and register it with Watcher, ahead of any extra listeners,
 * and with JRebelLicensing. licenseStatusChanged picks one message by testing the status cases in
 * a fixed order, while onActivationFinished compares the new status with the last one seen.
 * Invalid-license messages recur, and each gets a fresh condition that switches off the one before
 * it; other messages are shown once. Every message passes through schedule, which sends it at once
 * or, while suspended, keeps only the latest until resume.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Watcher for license status changes.
 * <p>
 * Schedules licensing notifications after license status updates and finished activations.
 * Each new invalid-license notification dismisses the previous one, so they never stack visually.
 */
public class LicenseNotifier implements Watcher.Listener, JRebelLicensing.ActivationFinishedListener {

  /**
   * Holds the single registered notifier; it is null before init and after dispose.
   */
  private static final AtomicReference<LicenseNotifier> instance = new AtomicReference<>();
  /**
   * Last status passed to licenseStatusChanged, including loading ones, used by
   * onActivationFinished as the baseline for LicenseChangeTracker.
   */
  private LicensingStatus previousLicenseStatus;
  /**
   * Condition attached to the most recent recurring invalid-license notification; it is replaced
   * on each new one.
   */
  private InvalidLicenseNotificationCondition invalidLicenseNotificationCondition;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseNotifier.class);

  private final IDEContextType ideContextType;
  private final UserNotifications userNotifications;
  /**
   * Static and volatile, so suspend and resume take effect for whichever instance schedules next.
   */
  private static volatile boolean shouldSuspendNewNotifications = false;
  /**
   * Only one builder is held; a later schedule call while suspended overwrites the earlier one.
   */
  private static Notification.Builder suspendedNotificationBuilder;

  private LicenseNotifier(IDEContextType ideContextType, UserNotifications userNotifications) {
    this.ideContextType = ideContextType;
    this.userNotifications = userNotifications;
  }

  /**
   * Public entry point that also hands extra status listeners to Watcher, such as those from
   * CommonStartup.getLicenseChangeListeners.
   */
  public static void init(@NotNull final IDEContextType ideContextType, @NotNull final LicensingGetter licensingGetter, @NotNull List<Watcher.Listener> listeners) {
    init(ideContextType, licensingGetter, UserNotifications.getInstance(), listeners);
  }

  public static void init(@NotNull final IDEContextType ideContextType, @NotNull final LicensingGetter licensingGetter) {
    init(ideContextType, licensingGetter, UserNotifications.getInstance(), new ArrayList<>());
  }

  private static void init(@NotNull final LicenseNotifier licenseNotifierInstance,
                           @NotNull final LicensingGetter licensingGetter,
                           @NotNull final List<Watcher.Listener> listeners) {
    // The compareAndSet makes sure only one caller registers, even under a race. Later init calls
    // are ignored together with their listeners.
    if (instance.get() == null) {
      if (instance.compareAndSet(null, licenseNotifierInstance)) {
        List<Watcher.Listener> licenseChangeListeners = new ArrayList<Watcher.Listener>();
        licenseChangeListeners.add(licenseNotifierInstance);
        licenseChangeListeners.addAll(listeners);
        Watcher.init(licensingGetter, licenseChangeListeners);
        JRebelLicensing.addActivationFinishedListener(licenseNotifierInstance);
      }
    }
  }

  /**
   * Package-private variant that lets callers supply their own UserNotifications.
   */
  static void init(@NotNull final IDEContextType ideContextType, @NotNull final LicensingGetter licensingGetter,
                   @NotNull final UserNotifications userNotifications, @NotNull final List<Watcher.Listener> listeners) {
    init(new LicenseNotifier(ideContextType, userNotifications), licensingGetter, listeners);
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("LicenseNotifier.licenseStatusChanged");
    // The preferred license value is only logged here; showErrorToUser reads it again for its own
    // decision.
    Integer _preferredLicense = JRebelConfiguration.getDefault().preferredLicense().getValue();
    log.trace("preferred license: " + _preferredLicense);
    LicenseUtils.traceLog(newStatus);

    // Recorded before the loading check, so a later activation is compared against even a loading
    // status.
    previousLicenseStatus = newStatus;

    if (newStatus.isLoading()) {
      log.trace("Ignoring status change");
      return;
    } else if (LicenseUtils.isExpiredTrial(newStatus)) {
      // An expired trial and an expired paid license get different recurring warnings. The link
      // target openLicenseActivationEnterLicense is passed as a plain href value inside the HTML.
      scheduleInvalidLicenseNotification(Level.WARNING, "JRebel Trial has ended", new StringBuilder().
          append("Oh man, your redeploys have returned. <br> <a href=\"").
          append(WebLink.getJrebelExtendTrialLink(newStatus)).append("\">").
          append("Contact us").
          append("</a> or <a href=\"").append("openLicenseActivationEnterLicense").
          append("\">enter a license.</a>").toString());
    } else if (LicenseUtils.isExpiredNonTrial(newStatus)) {
      scheduleInvalidLicenseNotification(Level.WARNING, "JRebel license has expired", new StringBuilder().
          append("<a href=\"").append(WebLink.JREBEL_RENEW_LICENSE).
          append("\">Renew</a> or <a href=\"").append("openLicenseActivationEnterLicense").
          append("\">enter license.</a>").toString());
    } else if (newStatus.hasActivationStatus()) {
      // Any status that carries an activation status shows that status's own message.
      ActivationStatus as = newStatus.getActivationStatus();
      String message = as.getMessage();
      if (as.isTimeout()) {
        message += " <br><a href=\"openLicenseActivationEnterLicense\">Open activation dialog.</a>";
      }
      // Level is ERROR for a timeout or a failed confirmation email and INFO otherwise. For
      // example, a timeout gives ERROR, and its message also gets the activation-dialog link.
      scheduleInvalidLicenseNotification((as.isTimeout() || as.isConfirmationEmailFailed()) ? Level.ERROR : Level.INFO, "JRebel", message);
    } else if (LicenseUtils.isLicenseServerConnectionFailure(newStatus)) {
      // A connection failure is a one-time error, not a recurring one, so it does not dismiss the
      // current invalid-license notification.
      createSingleNotification(Level.ERROR, "Can't connect to JRebel License Server", "Tip: You can <a href=\"" +
          WebLink.getOfflineLicenseServerLink(ideContextType) + "\">acquire an offline license.</a>");
    } else if (showErrorToUser(newStatus)) {
      // license server license invalid
      createSingleNotification(Level.ERROR, "JRebel License Server license failure", newStatus.error);
    } else if (LicenseUtils.isMissing(newStatus)) {
      // Only Eclipse gets the extra video link; every other context gets the single activation
      // link.
      String message = IDEContextType.ECLIPSE.equals(ideContextType) ?
          new StringBuilder().append("<a href=\"").append(WebLink.JREBEL_DEMO_VIDEO_ECLIPSE).
              append("\">Watch a JRebel video</a> or <a href=\"").append("openLicenseActivation").
              append("\">Activate your Trial.</a>").toString() :
          "<a href=\"openLicenseActivation\">Activate your JRebel Trial.</a>";
      scheduleInvalidLicenseNotification(Level.INFO, "Get started with JRebel", message);
    }
  }

  @Override
  public void onActivationFinished(LicensingStatus licensingStatus) {
    // A null baseline is logged but not rejected, and is passed to LicenseChangeTracker as it is.
    if (previousLicenseStatus == null) {
      log.info("Activation finished before previous state has been determined");
    }
    LicenseChangeTracker licenseTracker = new LicenseChangeTracker(previousLicenseStatus);
    licenseTracker.compareToInitialLicenseStatus(licensingStatus);

    // The tracker comparison above still runs for standalone; only the notification is skipped.
    if (IDEContextType.STANDALONE.equals(ideContextType)) {
      // no activation notifications for standalone
      return;
    }

    // In NetBeans, IDEA and Eclipse, a valid license always leads to the startup-settings prompt.
    // The trial and renewal messages below are reached only in other contexts or for statuses that
    // are not valid.
    if ((IDEContextType.NETBEANS.equals(ideContextType) || IDEContextType.IDEA.equals(ideContextType) || IDEContextType.ECLIPSE.equals(ideContextType)) && licensingStatus.isValid()) {
      sendVerifyStartupSettingsNotification();
      return;
    }

    if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
      // did user activate trial or just entered a license?
      getInstance().scheduleSuccessfulActivationNotification("Next: <a href=\"" + WebLink.getWhatNextLink(ideContextType) + "\">Run application server with JRebel agent.</a>");

    } else if (licenseTracker.isLicenseRenewed()) {
      // license was just renewed?
      getInstance().scheduleSuccessfulActivationNotification("Thanks for being our customer. You rock!");
    }
  }

  /**
   * Static, but it schedules through getInstance(), so init must have run first. Whether the
   * notification appears is decided later by the condition built here.
   */
  public static void sendVerifyStartupSettingsNotification() {
    String message = "Next: Verify your <a href=\"#options\">JRebel startup settings.</a>";

    UserNotificationCondition condition = new UserNotificationCondition() {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isNotificationValid(UserNotifications source, Notification notification) {
        // Once settings were visited while activated, the prompt is never shown again.
        if (PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
          return false;
        }

        LicensingStatus lastLicensingStatus = Watcher.getLastLicensingStatus();
        // The prompt is suppressed unless Watcher's latest status exists and is valid.
        if (lastLicensingStatus == null || !lastLicensingStatus.isValid()) {
          log.warn("Can't show VerifyStartupSettings as license is not valid");
          return false;
        }

        try {
          // A nonzero remote sync count, or any recorded redeploy below, means the user is already
          // using the product. It is then stored as visited, so later checks stop at the first
          // test.
          IntegerPreference remoteSyncCount = PreferencesWrapper.getInstance().getIntegerPref("ide.remote.sync-count-total", 0);
          if (remoteSyncCount.getValue() > 0) {
            PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
            return false;
          }
          MetricsStatisticsImpl statistics = new MetricsStatisticsImpl(JRebelCommon.getUserHomeDir(), false);
          if (statistics.getTotalRedeployCount() > 0) { // redeploys already recorded
            PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
            return false;
          }
        } catch (Exception e) {
          // If the stats lookup fails, the condition keeps the notification rather than hiding it.
          log.error("Failed to look up existing stats", e);
          return true; // show the notification anyway
        }

        return true;
      }
    };

    getInstance().scheduleSuccessfulActivationNotification(message, condition);
  }

  /**
   * Activation messages are one-shot INFO notifications titled "JRebel activated", with no
   * condition.
   */
  private void scheduleSuccessfulActivationNotification(String message) {
    scheduleSuccessfulActivationNotification(message, null);
  }

  private void scheduleSuccessfulActivationNotification(String message, UserNotificationCondition condition) {
    createSingleNotification(Level.INFO, "JRebel activated", message, condition);
  }

  private boolean showErrorToUser(LicensingStatus newStatus) {
    Integer _preferredLicense = JRebelConfiguration.getDefault().preferredLicense().getValue();
    // True only when the preferred license setting is exactly 1; a null setting yields false.
    boolean isLSLicense = _preferredLicense != null && _preferredLicense.equals(1);
    return newStatus.hasError() && isLSLicense;
  }

  /**
   * Temporarily hold back new notifications; the latest one is kept until notifications are resumed.
   */
  public static void suspendNewNotifications() {
    log.info("suspendNewNotifications");
    // Nothing is cancelled here; the flag only makes schedule hold builders instead of sending
    // them.
    shouldSuspendNewNotifications = true;
  }

  /**
   * Takes the held builder, clears it and lifts suspension together, so resume sends it exactly
   * once.
   */
  private static synchronized Notification.Builder stopAndPopSuspendedNotification() {
    Notification.Builder suspendedBuilder = suspendedNotificationBuilder;
    suspendedNotificationBuilder = null;
    shouldSuspendNewNotifications = false;
    return suspendedBuilder;
  }

  /**
   * Re-enable the creation of new notifications and send the one held back while suspended, if any.
   */
  public static void resumeNewNotifications() {
    log.info("resumeNewNotifications");
    // Example: suspend, then three notifications are scheduled; only the third is sent here, and
    // the first two are lost.
    Notification.Builder suspendedBuilder = stopAndPopSuspendedNotification();
    if (suspendedBuilder != null) {
      suspendedBuilder.send();
    }
  }

  /**
   * Serializable condition with a per-notification kill switch.
   */
  private static class InvalidLicenseNotificationCondition implements UserNotificationCondition {
    private static final long serialVersionUID = 3803160389862771513L;

    /**
     * Volatile so that clearing it in dismissPreviousNotification is seen by threads that evaluate
     * the condition.
     */
    volatile boolean keepNotification = true;

    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      // The notification stays valid only while it has not been superseded and the current license
      // is still not valid. Becoming valid therefore ends it as well.
      return keepNotification && !JRebelLicensing.getInstance().getLicensingStatus().isValid();
    }

  }

  /**
   * The first call just creates a condition. Each later call switches off the previous condition
   * and installs a new one for the notification being built.
   */
  private void dismissPreviousNotification() {
    if (invalidLicenseNotificationCondition == null) {
      invalidLicenseNotificationCondition = new InvalidLicenseNotificationCondition();
    } else {
      InvalidLicenseNotificationCondition nextCondition = new InvalidLicenseNotificationCondition();
      // From here on, the previous notification's isNotificationValid returns false.
      invalidLicenseNotificationCondition.keepNotification = false;
      invalidLicenseNotificationCondition = nextCondition;
    }
  }

  /**
   * Synchronized so that swapping the condition and scheduling the builder happen as one step per
   * instance.
   */
  private synchronized void scheduleInvalidLicenseNotification(Level level, String title, String message) {
    log.trace("scheduleInvalidLicenseNotification: " + title + " | " + message);
    dismissPreviousNotification();

    // The intervals are converted to milliseconds: 3 hours is 10,800,000 before a repeat, 13
    // minutes (780,000) of showing, and 3 minutes (180,000) before fade-off starts.
    Notification.Builder notificationBuilder = userNotifications.startNotification(Repeat.RECURRING, Area.LICENSING, level)
                                                                .setMessage(new HtmlMessageProducer(title, message))
                                                                .immediate()
                                                                .setDelayBeforeRecurringShow(TimeAmount.hours(3).toMilliseconds())
                                                                .setTimeToShowInMilliseconds(TimeAmount.minutes(13).toMilliseconds())
                                                                .setTimeToStartFadeoff(TimeAmount.minutes(3).toMilliseconds())
                                                                .setCondition(invalidLicenseNotificationCondition);
    schedule(notificationBuilder);
  }

  // Note: if you want to display a recurring notification in 3 hours period, then use scheduleInvalidLicenseNotification() instead.
  private synchronized void createSingleNotification(Level level, String title, String message) {
    createSingleNotification(level, title, message, null);
  }

  /**
   * A null condition leaves the builder without one. Callers pass null unless they need a validity
   * check, as the startup-settings prompt does.
   */
  private synchronized void createSingleNotification(Level level, String title, String message, UserNotificationCondition condition) {
    log.trace("createSingleNotification: " + title + " | " + message);
    Notification.Builder notificationBuilder = userNotifications.startNotification(Repeat.ONCE, Area.LICENSING, level)
                                                                .setMessage(new HtmlMessageProducer(title, message)).immediate();
    if (condition != null)
      notificationBuilder.setCondition(condition);
    schedule(notificationBuilder);
  }

  /**
   * The single point where a builder is either sent or held back.
   */
  private synchronized void schedule(Notification.Builder notificationBuilder) {
    log.trace("schedule notificationBuilder. shouldSuspendNewNotifications=" + shouldSuspendNewNotifications);
    // While suspended, the builder replaces any earlier held one instead of being sent.
    if (shouldSuspendNewNotifications) {
      suspendedNotificationBuilder = notificationBuilder;
    } else {
      notificationBuilder.send();
    }
  }

  /**
   * Returns null before init or after dispose.
   */
  protected static LicenseNotifier getInstance() {
    return instance.get();
  }

  /**
   * After this, init can register a new instance. A suspended builder is dropped without being
   * sent.
   */
  public static synchronized void dispose() {
    JRebelLicensing.removeActivationFinishedListener(instance.get());
    instance.getAndSet(null);
    suspendedNotificationBuilder = null;
    shouldSuspendNewNotifications = false;
  }

}
